/*
 * Implements the channel compliance flow for the "cn" policy region. It fetches the user's
 * verification info, answers real-name queries from it, and opens a registration form when the
 * user is not yet identified. A single RegistrationFormHandler is created lazily and shared by
 * every call, so both the verification lookup and the form go through it. verifyRealName also
 * starts an anti-addiction lookup, whose only effect is to forward a time-limit event. Every
 * outcome reaches the caller as a Result through the given callbacks.
 */
package com.ixtefen.sdk.android.registration.form.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.ChannelComplianceHandler
import com.ixtefen.sdk.android.login.listener.VerifyRealNameCallback
import com.ixtefen.sdk.android.login.model.RealNameInfo
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse

internal class ChinaComplianceHandler : ChannelComplianceHandler {

    /**
     * Set only by getHandler. Read it through that method, because it stays uninitialized until
     * the first call.
     */
    private lateinit var registrationFormHandler: RegistrationFormHandler

    /**
     * Builds and initializes the handler on first use with that call's activity. Later calls
     * return the same instance and ignore their activity argument, so the handler stays bound to
     * the first activity.
     */
    private fun getHandler(activity: Activity): RegistrationFormHandler {
        if (!::registrationFormHandler.isInitialized) {
            val handler = RegistrationFormHandler()
            handler.initialize(activity)
            registrationFormHandler = handler
        }
        return registrationFormHandler
    }

    override fun verifyRealName(
        activity: Activity,
        callback: VerifyRealNameCallback,
    ) {
        val handler: RegistrationFormHandler = getHandler(activity)
        // A failed lookup is forwarded unchanged, and then neither the anti-addiction check nor
        // the form is started.
        handler.getUserVerificationInfo("cn") { result ->
            when (result) {
                is Result.Failure -> callback.onResult(result)

                is Result.Success -> {
                    val userVerificationInfo = result.data

                    // A new AntiAddictionHandler is made on each call and its result is discarded;
                    // only onTimeLimitReached reaches the caller. The decision below does not wait
                    // for this lookup to finish.
                    val antiAddictionHandler = AntiAddictionHandler(activity)
                    antiAddictionHandler.getAntiAddictionInfo(
                        "cn",
                        userVerificationInfo,
                        object : AntiAddictionCallback() {
                            override fun onTimeLimitReached() {
                                callback.onTimeLimitReached()
                            }

                            override fun onResult(result: Result<AntiAddictionInfo>) {}
                        },
                    )

                    val hasIdentified = userVerificationInfo.hasIdentified
                    // Users who are already identified succeed at once; otherwise the form's
                    // outcome decides the result.
                    if (hasIdentified) {
                        callback.onResult(Result.SUCCESS)
                    } else {
                        requestVerifyRealName(activity, userVerificationInfo, callback)
                    }
                }
            }
        }
    }

    private fun requestVerifyRealName(
        activity: Activity,
        userVerificationInfo: UserVerificationInfoResponse,
        callback: VerifyRealNameCallback,
    ) {
        val params = UserIdentificationParams(region = "cn")
        getHandler(activity).openForm(
            params,
            userVerificationInfo,
            object : RegistrationFormCallback {
                override fun onDialogShown() {}

                override fun onDialogClosed() {}

                override fun onResult(result: Result<RegistrationFormResult>) {
                    val callbackResult =
                        when (result) {
                            is Result.Success -> {
                                val registrationFormResult = result.data
                                // The checks run in order, so a result with both hasUserIdentified
                                // and hasUserSkipped true counts as success. Skipping maps to
                                // USER_CANCELLED, and any other outcome maps to
                                // USER_DENIED_REQUEST. Failures from the form pass through
                                // unchanged.
                                when {
                                    registrationFormResult.hasUserIdentified ->
                                        Result.SUCCESS

                                    registrationFormResult.hasUserSkipped ->
                                        Result.Failure(
                                            CommonError.USER_CANCELLED,
                                        )

                                    else ->
                                        Result.Failure(
                                            CommonError.USER_DENIED_REQUEST,
                                        )
                                }
                            }

                            is Result.Failure -> result
                        }

                    callback.onResult(callbackResult)
                }
            },
        )
    }

    override fun getRealNameInfo(
        activity: Activity,
        callback: Callback<RealNameInfo>,
    ) {
        getHandler(activity).getUserVerificationInfo("cn") { result ->
            val output =
                when (result) {
                    is Result.Success -> {
                        val userVerificationInfo = result.data
                        // isVerified mirrors hasIdentified and age is always -1; only ageGroup is
                        // copied from the response.
                        val realNameInfo =
                            RealNameInfo(
                                isVerified = userVerificationInfo.hasIdentified,
                                age = -1,
                                ageGroup = userVerificationInfo.ageGroup,
                            )
                        Result.Success(realNameInfo)
                    }

                    is Result.Failure -> result
                }
            callback.onResult(output)
        }
    }

    // Platform types handled by the China compliance flow.
    override fun match(platformType: Int): Boolean {
        // True for exactly these four values and false for any other.
        return platformType == PlatformType.MOBILE_NUMBER ||
            platformType == PlatformType.HAO_YOU_KUAI_BAO ||
            platformType == PlatformType.TAPTAP ||
            platformType == PlatformType.USERNAME_PASSWORD
    }
}
