/*
 * Reports whether Google Play services are available for MSDK.application by asking
 * GoogleApiAvailability and converting the answer into a Result.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.SystemServiceChecker
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object GooglePlayServiceChecker : SystemServiceChecker {
    override fun getServiceState(): Result<String> {
        val result = runCatchingErrorBlocking {
            val resultAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(MSDK.application)
            ConnectionResult(resultAvailable).isSuccess
        }
        // A non-Success result from the check and a false availability both end in the same
        // UNSUPPORTED_OPERATION failure.
        return if ((result as? Result.Success)?.data ?: false) {
            Result.SUCCESS
        } else {
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Google Play Service is unavailable")
            )
        }
    }

    /**
     * This checker applies only to the GOOGLE and GOOGLE_PLAY_GAMES platform types.
     */
    override fun match(platformType: Int): Boolean =
        platformType == PlatformType.GOOGLE || platformType == PlatformType.GOOGLE_PLAY_GAMES
}
