package com.ixtefen.sdk.android.exts

import android.app.Activity
import androidx.activity.result.ActivityResult
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

/**
 * RESULT_OK gives Success([success]); any other code Failure([error], or USER_CANCELLED).
 */
fun <T> ActivityResult.mapToResult(success: T, error: MSDKError?): Result<T> =
    if (resultCode == Activity.RESULT_OK) Result.Success(success)
    else Result.Failure(error ?: CommonError.USER_CANCELLED)
