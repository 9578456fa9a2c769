/*
 * The token of the active login session, read as a property.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.login.model.AuthToken

val activeToken: AuthToken?
    get() = getActiveToken()
