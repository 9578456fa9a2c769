/*
 * Holds the shared MSDKError instances used across the SDK, each pairing a fixed code with a
 * message. UNKNOWN_ERROR is -1, and the others run from 1000 to 1015 in order of declaration.
 * DataResponse.getCommonError returns these exact objects, so a result from it can be compared by
 * reference against these fields.
 */
package com.ixtefen.sdk.android.model

object CommonError {

    /**
     * Unknown error occurred
     */
    @JvmField
    val UNKNOWN_ERROR: MSDKError = MSDKError(-1, "Unknown error occurred")

    /**
     * Application is not installed
     */
    @JvmField
    val APP_NOT_INSTALLED: MSDKError = MSDKError(1000, "The application is not installed")

    /**
     * Unsupported operation
     */
    @JvmField
    val UNSUPPORTED_OPERATION: MSDKError = MSDKError(1001, "Unsupported operation")

    /**
     * User cancelled the request
     */
    @JvmField
    val USER_CANCELLED: MSDKError = MSDKError(1002, "The user canceled the request")

    /**
     * User denied the request
     */
    @JvmField
    val USER_DENIED_REQUEST: MSDKError = MSDKError(1003, "The user denied the request")

    /**
     * Network error
     */
    @JvmField
    val NETWORK_EXCEPTION: MSDKError = MSDKError(1004, "Network error")

    /**
     * Misc server error
     */
    @JvmField
    val SERVER_ERROR: MSDKError = MSDKError(1005, "Server error")

    /**
     * Invalid parameters
     */
    @JvmField
    val INVALID_PARAMETERS: MSDKError = MSDKError(1006, "The parameter is invalid")

    /**
     * MD5 encrypt error
     */
    @JvmField
    val MD5_ERROR: MSDKError = MSDKError(1007, "MD5 encrypt error")

    /**
     * File not found
     */
    @JvmField
    val FILE_NOT_FOUND: MSDKError = MSDKError(1008, "The file is not found")

    /**
     * JavaScript error
     */
    @JvmField
    val JAVASCRIPT_ERROR: MSDKError = MSDKError(1009, "Javascript execution error")

    /**
     * Request exceeds limit
     */
    @JvmField
    val REQUEST_EXCEEDS_LIMIT: MSDKError = MSDKError(1010, "Request exceeds limit")

    /**
     * No authorization to request
     */
    @JvmField
    val NO_AUTH_TO_REQUEST: MSDKError = MSDKError(1011, "Not authorized to request")

    /**
     * Invalid signature
     */
    @JvmField
    val INVALID_SIGNATURE: MSDKError = MSDKError(1012, "Invalid signature")

    /**
     * User rejected privacy policy
     */
    @JvmField
    val PRIVACY_POLICY_REJECTED: MSDKError =
        MSDKError(1013, "The user rejected the privacy policy")

    /**
     * Unsupported region
     */
    @JvmField
    val UNSUPPORTED_REGION: MSDKError = MSDKError(1014, "Unsupported region")

    /**
     * Unusual ip
     */
    @JvmField
    val UNUSUAL_IP: MSDKError = MSDKError(1015, "Unusual ip")
}
