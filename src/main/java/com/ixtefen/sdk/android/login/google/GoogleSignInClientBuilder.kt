/*
 * Builds the Google Sign-In client that asks for an ID token for the app's Google client id. It
 * fails when the manifest sets no client id, and Google login then falls back to the web.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class GoogleSignInClientBuilder(private val activity: Activity) {

    fun build(): Result<GoogleSignInClient> {
        return runCatchingErrorBlocking {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(MetaDataProvider.getGoogleClientId())
                .requestEmail()
                .build()
            GoogleSignIn.getClient(activity, options)
        }
    }
}
