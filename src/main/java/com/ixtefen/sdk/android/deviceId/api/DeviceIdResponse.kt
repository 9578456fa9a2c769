/*
 * Device id reply; keys missing from the JSON leave "" and 0 in place.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.google.gson.annotations.SerializedName

class DeviceIdResponse {
    @SerializedName("device_id")
    var deviceId: String = ""

    @SerializedName("next_refresh_time")
    var nextRefreshTimeInSeconds: Long = 0
}
