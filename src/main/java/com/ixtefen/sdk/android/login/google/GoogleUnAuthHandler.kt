/*
 * Signs out of Google Sign-In and revokes the app's access.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Holds the result of building the Sign-In client rather than the client itself, so that a failed
 * build can be carried until sign-out.
 */
internal class GoogleUnAuthHandler private constructor(
    private val client: Result<GoogleSignInClient>,
) : LoginUnAuthHandler {

    /**
     * When the client id is missing, the build fails and is kept as a Failure. unAuthorize then
     * returns false.
     */
    constructor(activity: Activity) : this(GoogleSignInClientBuilder(activity).build())

    constructor(client: GoogleSignInClient) : this(Result.Success(client))

    override suspend fun unAuthorize(): Boolean {
        // Without a client there is nothing to sign out of, so this returns false without waiting.
        val client = (client as? Result.Success)?.data ?: return false
        return suspendCancellableCoroutine { cont ->
            client.revokeAccess().addOnCompleteListener {
                // Sign-out runs after revokeAccess completes, whether or not the revoke worked.
                // The returned Boolean reflects only whether signOut succeeded.
                client.signOut().addOnCompleteListener { signOut -> cont.resume(signOut.isSuccessful) }
            }
        }
    }
}
