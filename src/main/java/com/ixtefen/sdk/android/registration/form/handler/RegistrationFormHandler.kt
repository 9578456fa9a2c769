/*
 * Shows the identification form and a guardian-email web dialog over an activity, but only after
 * the game-requirement API confirms that a form is needed for the region. Every entry point
 * launches on the activity's lifecycle scope with Dispatchers.Main.immediate. The API calls run on
 * MSDKDispatchers.IO, and callbacks and dialog work happen back on main. A companion-level
 * AtomicBoolean lets only one dialog exist at a time: showing a dialog sets it and onDismiss
 * clears it. initialize must come first, because activity is lateinit and the lazy anti-addiction
 * handler captures it.
 */
package com.ixtefen.sdk.android.registration.form.handler

import android.app.Activity
import android.app.Dialog
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.ui.BindGuardianEmailWebDialog
import com.ixtefen.sdk.android.registration.form.ui.RegistrationFormWebDialog
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.UserIdentificationCallback
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.handler.IRegistrationFormHandler
import com.ixtefen.sdk.android.user.identification.model.BindGuardianEmailParams
import com.ixtefen.sdk.android.user.identification.model.GameRequirement
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationResult
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import com.ixtefen.sdk.android.utils.NetworkUtils
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.widget.showDialogSafely
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RegistrationFormHandler : IRegistrationFormHandler {

    companion object {
        /**
         * This flag lives in the companion, so it is shared by every instance. A dialog opened
         * through one handler blocks openForm and bindGuardianEmail on all other handlers until it
         * is dismissed.
         */
        private val isDialogShowing = AtomicBoolean(false)

        private val DIALOG_SHOWING =
            CommonError.UNSUPPORTED_OPERATION.withCauseMessage("a registration form dialog is already showing")
        private val DIALOG_NOT_SHOWN =
            CommonError.UNSUPPORTED_OPERATION.withCauseMessage("the dialog cannot be shown")
    }

    /**
     * Keeps the current dialog so closeForm can dismiss it; onDismiss sets it back to null.
     */
    private var dialog: Dialog? = null
    private lateinit var activity: Activity

    /**
     * Built on first access with whatever activity is set at that moment, so a later initialize
     * with a different activity does not replace it.
     */
    private val antiAddictionHandler: AntiAddictionHandler by lazy {
        AntiAddictionHandler(activity)
    }

    /**
     * Must run before any other method, since reading the lateinit activity earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun initialize(activity: Activity) {
        this.activity = activity
    }

    override fun isRegionSupport(region: String) = LocaleRegion.isRegion(
        region,
        "vn",
        "kr",
        "cn",
        "tr"
    )

    override fun getUserVerificationInfo(
        region: String,
        callback: Callback<UserVerificationInfoResponse>
    ) {
        // Main.immediate starts without a redispatch when already on the main thread. Only the
        // fetch moves to IO, so callback is invoked on main.
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val result = fetchUserVerificationInfo(region = region)
            callback.onResult(result)
        }
    }

    override fun requestIdentification(
        params: UserIdentificationParams,
        callback: UserIdentificationCallback,
    ) {
        // Adapts form events to the identification callback. Shown and closed events pass through,
        // a successful RegistrationFormResult is wrapped in UserIdentificationResult, and a
        // failure keeps its original error.
        openForm(params = params, callback = object : RegistrationFormCallback {
            override fun onDialogShown() {
                callback.onFormShown()
            }

            override fun onDialogClosed() {
                callback.onFormClosed()
            }

            override fun onResult(result: Result<RegistrationFormResult>) {
                when (result) {
                    is Result.Success -> callback.onResult(
                        result = Result.Success(
                            successValue = UserIdentificationResult(result = result.data)
                        )
                    )

                    is Result.Failure -> callback.onResult(
                        result = Result.Failure(commonError = result.error)
                    )
                }
            }
        })
    }

    /**
     * The steps are: gate on an open dialog and on connectivity, fetch the game requirement, use
     * the supplied or fetched verification info, and skip the dialog when it is not needed.
     * Passing userVerificationInfo avoids the second network call.
     */
    fun openForm(
        params: UserIdentificationParams,
        userVerificationInfo: UserVerificationInfoResponse? = null,
        callback: RegistrationFormCallback
    ) {
        // A caller that arrives while a dialog is open gets a failure; the open dialog keeps its own
        // callback.
        if (isDialogShowing.get()) {
            callback.onResult(Result.Failure(commonError = DIALOG_SHOWING))
            return
        }
        if (!NetworkUtils.isNetworkConnected()) {
            callback.onResult(Result.Failure(commonError = CommonError.NETWORK_EXCEPTION))
            return
        }
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val gameRequirementResult = getGameRequirement(region = params.region, ipCountry = params.ipCountry)
            if (gameRequirementResult is Result.Failure) {
                callback.onResult(
                    result = Result.Failure(commonError = gameRequirementResult.error)
                )
                return@launch
            }

            // getGameRequirement yields only Success or Failure, so once the Failure branch has
            // returned this cast holds.
            val gameRequirement =
                (gameRequirementResult as Result.Success<GameRequirementResponse>).data

            // The fetch uses gameRequirement.policyRegion from the server, not params.region.
            val verificationInfoResult = userVerificationInfo?.let { Result.Success(it) }
                ?: fetchUserVerificationInfo(region = gameRequirement.policyRegion)

            if (verificationInfoResult is Result.Failure) {
                callback.onResult(
                    result = Result.Failure(commonError = verificationInfoResult.error)
                )
                return@launch
            }

            val verificationInfo =
                (verificationInfoResult as Result.Success<UserVerificationInfoResponse>).data
            // Example: with hasIdentified false, hasSkipped true and forceDisplay false, the built
            // result (with false) is reported and no dialog is shown. With forceDisplay true, the
            // same info continues on to the form.
            if (verificationInfo.hasIdentified || (!params.forceDisplay && verificationInfo.hasSkipped)) {
                callback.onResult(
                    result = Result.Success(
                        successValue = gameRequirement.buildResult(verificationInfo, false)
                    )
                )
                return@launch
            }

            // Checked again because the coroutine suspended during the network calls, and another
            // call may have opened a dialog in the meantime.
            if (isDialogShowing.get()) {
                callback.onResult(Result.Failure(commonError = DIALOG_SHOWING))
                return@launch
            }
            if (!WebViewCore.isAvailable()) {
                callback.onResult(
                    result = Result.Failure(commonError = CommonError.UNSUPPORTED_OPERATION)
                )
                return@launch
            }
            dialog = RegistrationFormWebDialog(
                activity = activity,
                gameRequirement = gameRequirement,
                callback = callback,
            ).apply {
                // Clears the shared flag and the dialog reference before telling the caller the
                // form closed, so a new openForm from inside onDialogClosed is not blocked.
                setOnDismissListener {
                    onDismiss()
                    callback.onDialogClosed()
                }
                setOnShowListener {
                    callback.onDialogShown()
                }
            }
            // The flag follows the outcome of showing. If showDialogSafely does not return true,
            // the flag is set to false, so later calls are not locked out, and the caller is told.
            isDialogShowing.set(dialog?.showDialogSafely() == true)
            if (!isDialogShowing.get()) callback.onResult(Result.Failure(commonError = DIALOG_NOT_SHOWN))
        }
    }

    /**
     * Uses the same gating as openForm without the verification-info step. The network-failure
     * error here also gets withCauseMessage with a null cause.
     */
    fun bindGuardianEmail(
        params: BindGuardianEmailParams,
        callback: Callback<String>,
    ) {
        if (isDialogShowing.get()) {
            callback.onResult(Result.Failure(commonError = DIALOG_SHOWING))
            return
        }
        if (!NetworkUtils.isNetworkConnected()) {
            callback.onResult(
                Result.Failure(
                    commonError = CommonError.NETWORK_EXCEPTION.withCauseMessage(cause = null)
                )
            )
            return
        }
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val result = getGameRequirement(region = params.region, ipCountry = params.ipCountry)
            if (result is Result.Failure) {
                callback.onResult(
                    Result.Failure(commonError = result.error)
                )
                return@launch
            }
            val requirementResponse = (result as Result.Success<GameRequirementResponse>).data
            if (isDialogShowing.get()) {
                callback.onResult(Result.Failure(commonError = DIALOG_SHOWING))
                return@launch
            }
            if (!WebViewCore.isAvailable()) {
                callback.onResult(
                    Result.Failure(commonError = CommonError.UNSUPPORTED_OPERATION)
                )
                return@launch
            }
            dialog = BindGuardianEmailWebDialog(
                activity = activity,
                gameRequirement = requirementResponse,
                callback = callback,
            ).apply {
                // Only resets the shared state. This dialog sends no separate closed notification;
                // its results go through the callback passed to BindGuardianEmailWebDialog.
                setOnDismissListener { onDismiss() }
            }
            isDialogShowing.set(dialog?.showDialogSafely() == true)
            if (!isDialogShowing.get()) callback.onResult(Result.Failure(commonError = DIALOG_NOT_SHOWN))
        }
    }

    /**
     * Runs the API call on MSDKDispatchers.IO; withContext then resumes on the caller's
     * dispatcher, which is main for every caller in this class.
     */
    private suspend fun fetchUserVerificationInfo(
        region: String,
    ): Result<UserVerificationInfoResponse> {
        return withContext(MSDKDispatchers.IO) {
            UserIdentificationApi.getUserVerificationInfo(region = region)
        }
    }

    private suspend fun fetchGameRequirement(
        region: String,
        ipCountry: String?,
    ): Result<GameRequirementResponse> {
        return withContext(MSDKDispatchers.IO) {
            UserIdentificationApi.getGameRequirement(
                region = region,
                ipCountry = ipCountry.orEmpty()
            )
        }
    }

    /**
     * Turns a successful response into a Failure when the form is not required
     * (UNSUPPORTED_OPERATION) or when webUrl is empty (INVALID_PARAMETERS). For example,
     * isRequired true with an empty webUrl yields INVALID_PARAMETERS. Fetch failures are returned
     * unchanged.
     */
    private suspend fun getGameRequirement(
        region: String,
        ipCountry: String?
    ): Result<GameRequirementResponse> {
        val result = fetchGameRequirement(region = region, ipCountry = ipCountry)
        if (result is Result.Success) {
            val gameRequirementResponse = result.data
            if (!gameRequirementResponse.isRequired) {
                return Result.Failure(
                    commonError = CommonError.UNSUPPORTED_OPERATION.withCauseMessage("registration form is not required")
                )
            }
            if (gameRequirementResponse.webUrl.isEmpty()) {
                return Result.Failure(
                    commonError = CommonError.INVALID_PARAMETERS.withCauseMessage(cause = "web url is empty")
                )
            }
            return Result.Success(successValue = gameRequirementResponse)
        }
        return result
    }

    /**
     * Called from both the dismiss listeners and closeForm; running it twice just repeats the same
     * reset.
     */
    private fun onDismiss() {
        isDialogShowing.set(false)
        dialog = null
    }

    fun closeForm() {
        // If the dialog was showing, dismiss fires its listener, which already runs onDismiss and,
        // for the form, onDialogClosed. The extra onDismiss also clears the flag and reference
        // when no dialog was showing.
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            dialog?.dismiss()
            onDismiss()
        }
    }

    /**
     * Fetches verification info and hands it, with the same region, to AntiAddictionHandler. A
     * fetch failure is passed to callback as is.
     */
    override fun getAntiAddictionInfo(region: String, callback: AntiAddictionCallback) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            when (val result = fetchUserVerificationInfo(region = region)) {
                is Result.Success -> {
                    antiAddictionHandler.getAntiAddictionInfo(
                        region = region,
                        userVerificationInfo = result.data,
                        callback = callback
                    )
                }

                is Result.Failure -> callback.onResult(result = result)
            }
        }
    }

    /**
     * Calls the API directly rather than through getGameRequirement, so a response with isRequired
     * false or an empty webUrl still succeeds and goes through buildRequirement.
     */
    override fun getIdentificationFormRequirement(
        region: String,
        ipCountry: String,
        callback: Callback<GameRequirement>
    ) {
        activity.getLifecycleScope()
            .launch(Dispatchers.Main.immediate) {
                when (val result = withContext(MSDKDispatchers.IO) {
                    UserIdentificationApi.getGameRequirement(region = region, ipCountry = ipCountry)
                }) {
                    is Result.Success -> {
                        callback.onResult(
                            Result.Success(successValue = result.data.buildRequirement())
                        )
                    }

                    is Result.Failure -> {
                        callback.onResult(
                            Result.Failure(commonError = result.error)
                        )
                    }
                }
            }
    }
}
