/*
 * Returns the topmost fragment of type T in a ProxyActivity, otherwise casts the activity itself
 * to T.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity

internal inline fun <reified T> Activity.findProxyOwner(): T {
  return (this as? ProxyActivity)
    ?.supportFragmentManager?.fragments
    ?.filterIsInstance<T>()
    ?.lastOrNull()
    ?: (this as T)
}
