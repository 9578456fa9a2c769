/*
 * Clears all cookies, then revokes third-party platform authorizations through handlers from
 * LoginHandlersFactory, returning true only if every handler succeeds.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import java.util.concurrent.CancellationException

internal class ThirdPartyUnAuthHandler(private val activity: Activity) {

    /**
     * unAuthorize third-party tokens
     * @param platformType 0 for all third parties, valid platformType for a specific third party
     */
    suspend fun unAuthorize(platformType: Int = 0): Boolean {
        CookieManagerCompat.removeAllCookies()
        // If the factory throws, no handler runs and false is returned, though cookies are already
        // cleared.
        val handlers = runCatching {
            val handler = if (platformType != 0) LoginHandlersFactory.getUnAuthHandler(
                activity,
                platformType
            ) else null
            // A nonzero platformType with no matching handler falls back to every handler, the
            // same as 0.
            handler?.let { listOf(it) } ?: LoginHandlersFactory.getUnAuthHandlers(activity).toList()
        }.getOrNull() ?: return false

        // map calls every handler before all checks, so one failure does not skip the rest; an
        // empty list gives true.
        val result = handlers.map { unAuthSafely(it) }.all { it }
        Logger.i("unAuthorize result: $result")
        return result
    }

    private suspend fun unAuthSafely(handler: LoginUnAuthHandler): Boolean {
        return runCatching {
            handler.unAuthorize()
        }.getOrElse {
            // Rethrown so coroutine cancellation still propagates; other errors are logged and
            // count as failure.
            if (it is CancellationException) throw it
            Logger.e(it)
            false
        }
    }
}
