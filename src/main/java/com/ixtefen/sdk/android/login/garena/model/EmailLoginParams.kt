/*
 * Carries the parcelable settings for email web login, always with platform type 13: an optional
 * web title, an optional page title and the caller's region, which is resolved against the device
 * locale on each read.
 */
package com.ixtefen.sdk.android.login.garena.model

import android.os.Parcel
import android.os.Parcelable

import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.LocaleUtils

class EmailLoginParams(
    val webTitle: String? = null,
    override val pageTitle: String? = null,
    private val userRegion: String,
) : WebLoginParams(pageTitle, PlatformType.EMAIL) {

    // Falls back to the device locale's country when no region was given
    internal val region: String
        get() = userRegion.ifBlank { null } ?: LocaleUtils.locale.country

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes in the same order that createFromParcel reads. userRegion is never null here,
        // which lets the reader use !! on the third string.
        dest.writeString(webTitle)
        dest.writeString(pageTitle)
        dest.writeString(userRegion)
    }

    companion object CREATOR : Parcelable.Creator<EmailLoginParams> {
        override fun createFromParcel(parcel: Parcel): EmailLoginParams {
            return EmailLoginParams(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<EmailLoginParams?> = arrayOfNulls(size)
    }
}
