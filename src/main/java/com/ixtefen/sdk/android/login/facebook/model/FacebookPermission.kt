/*
 * Facebook read permissions a login can ask for; value is the Facebook permission name.
 */
package com.ixtefen.sdk.android.login.facebook.model

enum class FacebookPermission(val value: String) {
    PUBLIC_PROFILE("public_profile"),
    EMAIL("email"),
    USER_FRIENDS("user_friends"),
}
