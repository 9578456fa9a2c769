/*
 * The web cookies of a guest's login session.
 */
package com.ixtefen.sdk.android.login.guest.storage

import com.ixtefen.sdk.android.utils.CookieManagerCompat

class GuestCookieStorage {
    fun clearCookies() {
        CookieManagerCompat.removeAllCookies()
    }
}
