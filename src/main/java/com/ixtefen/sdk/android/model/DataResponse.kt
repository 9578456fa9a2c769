/*
 * Gson model for a server reply that carries a payload, a result code, an error key and an error
 * detail. getCommonError turns the error key into one of the shared CommonError values and ignores
 * code and errorDetail. errorDetail is open so subclasses can override it.
 */
package com.ixtefen.sdk.android.model

import com.google.gson.annotations.SerializedName

/**
 * Generic data model for response
 */
open class DataResponse<T> {

    @SerializedName("data")
    var data: T? = null

    /**
     * The result code of the event
     */
    @SerializedName("code")
    var code: Int = -1

    /**
     * An info of the error
     */
    @SerializedName("error")
    @ResponseError
    var error: String = ""

    /**
     * The error detail of the event
     */
    @SerializedName("error_detail")
    open var errorDetail: String = ""

    /**
     * Gets generic error from this response
     */
    fun getCommonError(): MSDKError {
        // Several keys share a result: "error_param", "error_params" and "error_open_id" all give
        // INVALID_PARAMETERS. Any key not listed falls back to SERVER_ERROR, just as
        // "error_server" does, so this method never returns UNKNOWN_ERROR.
        return when (error) {
            "error_server" -> CommonError.SERVER_ERROR
            "error_param" -> CommonError.INVALID_PARAMETERS
            "error_params" -> CommonError.INVALID_PARAMETERS
            "error_open_id" -> CommonError.INVALID_PARAMETERS
            "error_unusual_ip" -> CommonError.UNUSUAL_IP
            "error_resource_exhausted" -> CommonError.REQUEST_EXCEEDS_LIMIT
            "cpf_limit_reached" -> CommonError.REQUEST_EXCEEDS_LIMIT
            "error_permission_denied" -> CommonError.UNSUPPORTED_OPERATION
            "error_invalid_cfg" -> CommonError.UNSUPPORTED_OPERATION
            "error_not_found" -> CommonError.UNSUPPORTED_OPERATION
            "error_no_policy_region" -> CommonError.UNSUPPORTED_REGION
            else -> CommonError.SERVER_ERROR
        }
    }
}
