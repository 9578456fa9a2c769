/*
 * Holds shared Gson instances: a compact one and one that pretty-prints.
 */
package com.ixtefen.sdk.android.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    val gson: Gson = Gson()

    val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()
}
