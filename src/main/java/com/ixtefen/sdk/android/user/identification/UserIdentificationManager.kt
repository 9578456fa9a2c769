/*
 * Routes identification, registration-form, verification-info, anti-addiction and age-signal
 * requests to handler components loaded through ComponentLoader and bound to one activity. Each
 * public method picks a handler from the shared handlers sequence, either by region support or as
 * the first of a given handler type, and forwards the call to it. When no handler qualifies, the
 * callback gets an UNSUPPORTED_OPERATION failure. Only requestIdentification runs in a coroutine;
 * the other methods run on the caller's thread.
 */
package com.ixtefen.sdk.android.user.identification

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.user.identification.handler.AgeSignalsHandler
import com.ixtefen.sdk.android.user.identification.handler.IRegistrationFormHandler
import com.ixtefen.sdk.android.user.identification.handler.UserIdentificationHandler
import com.ixtefen.sdk.android.user.identification.model.AgeRangeResult
import com.ixtefen.sdk.android.user.identification.model.AgeSignalsAccessStatus
import com.ixtefen.sdk.android.user.identification.model.GameRequirement
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entrance for user real name identification
 * @param activity is an activity context that this class dependent on
 */
internal class UserIdentificationManager internal constructor(private val activity: Activity) :
    CoroutineScope by activity.lifecycleScope {
    /**
     * Because this is a Sequence, onEach is lazy: initialize(activity) runs during each later find
     * or filterIsInstance traversal, for every handler that traversal reaches, not once at
     * construction.
     */
    private val handlers: Sequence<UserIdentificationHandler> =
        ComponentLoader.getComponents(UserIdentificationHandler::class)
            .onEach {
                it.initialize(activity)
            }

    /**
     * Set fake age signals result on the age signals handler, if one is loaded
     * @params result: the age range result to report
     * @params fakeAccessStatus: tells which access status to mock
     */
    fun setFakeAgeRangeResult(
        result: AgeRangeResult,
        fakeAccessStatus: Int = AgeSignalsAccessStatus.SHARED
    ) {
        // Does nothing when no loaded handler is an AgeSignalsHandler, and only the first one
        // found receives the fake result.
        handlers.filterIsInstance<AgeSignalsHandler>().firstOrNull()?.setFakeAgeRangeResult(
            result,
            fakeAccessStatus
        )
    }

    /**
     * Set fake age signals result on the age signals handler, if one is loaded,
     * with the default access status.
     * @params result: the age range result to report
     */
    fun setFakeAgeRangeResult(
        result: AgeRangeResult
    ) {
        // The two-argument form has no @JvmOverloads, so this overload gives Java callers a
        // one-argument form with the same access status SHARED as the Kotlin default.
        setFakeAgeRangeResult(result, AgeSignalsAccessStatus.SHARED)
    }


    /**
     * Performs real name identification
     * @param params identification parameters; their region selects the handler
     * @param callback A callback, after completion, will dispatch the result on [Callback] */
    fun requestIdentification(
        params: UserIdentificationParams,
        callback: UserIdentificationCallback
    ) {
        // Main.immediate runs the block at once when the caller is already on the main thread and
        // posts it there otherwise; the scope is the activity's lifecycleScope, delegated to this
        // manager.
        launch(Dispatchers.Main.immediate) {
            // The first handler whose isRegionSupport accepts params.region wins, so handler order
            // decides overlaps; if none does, the safe call yields null and the Elvis branch
            // reports an "Unsupported region" failure.
            handlers.find { it.isRegionSupport(params.region) }?.requestIdentification(
                params, callback
            ) ?: callback.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "Unsupported region"
                    )
                )
            )
        }
    }

    /**
     * Get the requirement setting that matches with given region for registration
     * @param region the region to look up
     * @param ipCountry the country of the user's IP
     * @param callback A callback, after completion, will dispatch the result on [Callback]
     */
    @JvmOverloads
    fun getIdentificationFormRequirement(
        region: String = "",
        ipCountry: String = "",
        callback: Callback<GameRequirement>
    ) {
        // Region plays no part in choosing the handler: the first IRegistrationFormHandler is
        // used, and region and ipCountry, both empty by default, are simply passed to it.
        val handler = handlers.filterIsInstance<IRegistrationFormHandler>().firstOrNull()
        handler?.getIdentificationFormRequirement(region, ipCountry, callback) ?: run {
            // Reached when no IRegistrationFormHandler is loaded; the failure carries a null cause
            // message.
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
        }
    }

    /*
    * Get the verification info of the user for the given region.
    * @param region the region to look up
    * @param callback A callback, after completion, will dispatch the result on [Callback]
    */
    @JvmOverloads
    fun getUserVerificationInfo(
        region: String = "",
        callback: Callback<UserVerificationInfo>
    ) {
        handlers.filterIsInstance<IRegistrationFormHandler>().firstOrNull()?.let {
            it.getUserVerificationInfo(region) { result ->
                val responseResult = when (result) {
                    is Result.Success -> {
                        // buildInfo turns the UserVerificationInfoResponse into the
                        // UserVerificationInfo the caller expects, while failures pass through
                        // unchanged.
                        Result.Success(result.data.buildInfo())
                    }
                    is Result.Failure -> result
                }
                callback.onResult(responseResult)
            }
        } ?: run {
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
        }
    }

    /**
     * Get the anti-addiction time limit info for the given region.
     *
     * @param region that user belongs to
     * @param callback A callback, after completion, will dispatch the result on [com.ixtefen.sdk.android.Callback].
     */
    fun getAntiAddictionInfo(
        region: String = "",
        callback: AntiAddictionCallback,
    ) {
        handlers.filterIsInstance<IRegistrationFormHandler>().firstOrNull()?.let {
           it.getAntiAddictionInfo(region, callback)
        } ?: run {
            // Unlike the other fallbacks, this is the bare UNSUPPORTED_OPERATION error with no
            // cause message attached.
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION))
        }
    }

    /**
     * Get the anti-addiction time limit info with an empty region.
     *
     * @param callback A callback, after completion, will dispatch the result on [com.ixtefen.sdk.android.Callback].
     */
    fun getAntiAddictionInfo(
        callback: AntiAddictionCallback
    ) {
        // Same as calling the two-argument form with an empty region.
        getAntiAddictionInfo("", callback)
    }
}
