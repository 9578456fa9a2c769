/*
 * A guest account's credentials.
 */
package com.ixtefen.sdk.android.login.model

class GuestAccount(val uid: String, val password: String)
