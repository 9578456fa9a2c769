/*
 * Base for login authorization handlers, which works out once, at construction, who receives the
 * login result.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import androidx.fragment.app.Fragment
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.activity.ProxyActivity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.ui.LoginProxyFragment

abstract class LoginAuthHandler(activity: Activity) : ILoginAuthHandler {

    interface LoginAuthOwner : Callback<AuthToken> {
        val loginParams: LoginParams?
    }

    /**
     * For a ProxyActivity, the last fragment in its manager that implements LoginAuthOwner wins.
     * Otherwise the activity itself is used if it implements the interface; failing both,
     * loginParams, ownerFragment and callback are all null.
     */
    private val owner: LoginAuthOwner? =
        (activity as? ProxyActivity)?.supportFragmentManager?.fragments?.lastOrNull { it is LoginAuthOwner } as? LoginAuthOwner
            ?: activity as? LoginAuthOwner

    protected val loginParams get() = owner?.loginParams
    
    protected val ownerFragment: Fragment? = owner as? LoginProxyFragment

    val callback: Callback<AuthToken>? = owner
}
