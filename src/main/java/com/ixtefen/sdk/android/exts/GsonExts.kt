/*
 * Wraps Gson parsing and serialising so that null or empty input, and any thrown exception, give
 * null or a caller default instead of propagating.
 */
package com.ixtefen.sdk.android.exts

import com.google.gson.Gson

public inline fun <reified T : Any> Gson.fromJsonOrNull(json: String?): T? {
    if (json.isNullOrEmpty()) return null
    return try {
        // T::class.java carries no generic arguments, so parameterised targets lose their type
        // arguments.
        fromJson(json, T::class.java)
    } catch (ignore: Exception) {
        null
    }
}

public inline fun <reified T : Any> Gson.fromJsonOrElse(json: String?, default: T): T {
    if (json.isNullOrEmpty()) return default
    return try {
        fromJson(json, T::class.java)
    } catch (ignore: Exception) {
        default
    }
}

public fun Gson.toJsonOrEmpty(obj: Any?): String = toJsonOrElse(obj, "")

public fun Gson.toJsonOrElse(obj: Any?, default: String): String {
    if (obj == null) return default
    return try {
        toJson(obj)
    } catch (ignore: Exception) {
        default
    }
}
