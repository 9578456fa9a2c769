/*
 * Suspends a coroutine until a Play services Task finishes and turns its outcome into a Result.
 * Success resumes with the task's value, and failure maps ApiException status codes to SDK errors.
 * Cancellation becomes a failure built from defaultError or USER_CANCELLED. Every listener checks
 * isActive and swallows IllegalStateException, so an already cancelled or resumed continuation
 * doesn't throw from the task callback.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <R> Task<R>.await(defaultError: MSDKError? = null): Result<R> =
    suspendCancellableCoroutine { continuation ->
        addOnSuccessListener {
            if (continuation.isActive) {
                try {
                    continuation.resume(Result.Success(it))
                } catch (e: IllegalStateException) {
                    // do nothing here
                }
            }
        }.addOnFailureListener {
            // map Google API status codes to SDK errors
            val result = Result.Failure(
                when ((it as? ApiException)?.statusCode) {
                    // A failure that isn't an ApiException has a null status and reaches the else
                    // branch, which yields defaultError or UNSUPPORTED_OPERATION.
                    CommonStatusCodes.SIGN_IN_REQUIRED -> LoginError.INVALID_LOGIN_STATUS
                    CommonStatusCodes.INVALID_ACCOUNT -> CommonError.INVALID_PARAMETERS
                    CommonStatusCodes.NETWORK_ERROR,
                    CommonStatusCodes.CONNECTION_SUSPENDED_DURING_CALL,
                    CommonStatusCodes.RECONNECTION_TIMED_OUT_DURING_UPDATE,
                    CommonStatusCodes.RECONNECTION_TIMED_OUT,
                    CommonStatusCodes.TIMEOUT -> CommonError.NETWORK_EXCEPTION
                    CommonStatusCodes.CANCELED -> CommonError.USER_CANCELLED
                    CommonStatusCodes.API_NOT_CONNECTED -> CommonError.UNSUPPORTED_OPERATION
                    else -> defaultError ?: CommonError.UNSUPPORTED_OPERATION
                }.withCauseMessage(it.message)
            )
            if (continuation.isActive) {
                try {
                    continuation.resume(result)
                } catch (e: IllegalStateException) {
                    // do nothing here
                }
            }
        }.addOnCanceledListener {
            // Unlike the failure path, cancellation prefers defaultError when one is given, so
            // USER_CANCELLED is reported only without it.
            val result = Result.Failure(
                (defaultError ?: CommonError.USER_CANCELLED).withCauseMessage("task cancelled")
            )
            if (continuation.isActive) {
                try {
                    continuation.resume(result)
                } catch (e: IllegalStateException) {
                    // do nothing here.
                }
            }
        }
    }
