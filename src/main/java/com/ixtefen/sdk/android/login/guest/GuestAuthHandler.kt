/*
 * Logs in as the device's guest. A device without a guest account registers one first, with a
 * new random password, and keeps it; the uid and password are then granted a token.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.guest.api.GuestApi
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.model.PlatformType
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs guest login in the activity's lifecycle scope, which the class also acts as, so it stops
 * when that scope is cancelled. grantGuestToken runs on the IO dispatcher. The Result then comes
 * back to the main thread for the callback.
 */
internal class GuestAuthHandler(
    activity: Activity,
) : LoginAuthHandler(activity), CoroutineScope by activity.getLifecycleScope() {

    override fun authorize(loginParams: LoginParams) {
        // With Main.immediate, the coroutine starts right away when authorize is already called on
        // the main thread.
        launch(Dispatchers.Main.immediate) {
            val result = withContext(MSDKDispatchers.IO) { grantGuestToken() }
            callback?.onResult(result)
        }
    }

    /**
     * Storage is read afresh on each login, so credentials saved by GuestAccountManager, including
     * ones found back from a backup, are used.
     */
    private suspend fun grantGuestToken(): Result<AuthToken> {
        val storage = GuestSharedPrefStorage()
        var uid = storage.getUID().orEmpty()
        var password = storage.getPassword().orEmpty()
        // A missing uid or a missing password leads to a new registration. A lone stored uid is
        // then replaced.
        if (uid.isEmpty() || password.isEmpty()) {
            // A random UUID without its four hyphens gives a 32-character hex password.
            password = UUID.randomUUID().toString().replace("-", "")
            when (val registered = GuestApi.registerGuest(password)) {
                is Result.Success -> uid = registered.data.uid
                is Result.Failure -> return Result.Failure(LoginError.GUEST_LOGIN_FAILED withCauseMessage registered.error.message)
            }
            // Credentials are saved only after registration succeeds, so a failed attempt stores
            // nothing, and the next login tries again with a new password.
            storage.save(uid, password)
        }
        // A failed grant is returned as it is. A successful one is converted with GUEST as the
        // platform and GUEST_LOGIN_FAILED as the error to report if conversion fails.
        return when (val granted = GuestApi.grantGuestToken(uid, password)) {
            is Result.Success -> granted.data.toAuthToken(PlatformType.GUEST, LoginError.GUEST_LOGIN_FAILED)
            is Result.Failure -> granted
        }
    }
}
