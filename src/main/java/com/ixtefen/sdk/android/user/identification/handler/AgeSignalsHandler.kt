package com.ixtefen.sdk.android.user.identification.handler

import com.ixtefen.sdk.android.user.identification.model.AgeRangeResult

/**
 * Interface for Age Signals API handlers on Android platform.
 */
internal interface AgeSignalsHandler : UserIdentificationHandler {

    /**
     * Set a fake age range result.
     * 
     * @param result The age range result to return
     * @param accessStatus The access status to simulate
     */
    fun setFakeAgeRangeResult(result: AgeRangeResult, accessStatus: Int)
}
