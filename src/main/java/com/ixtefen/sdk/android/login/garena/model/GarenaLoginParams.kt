/*
 * Garena web login settings: platform type 1 and an optional page title.
 */
package com.ixtefen.sdk.android.login.garena.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Only the page title is parcelled. The platform type is always set back to GARENA by the
 * constructor.
 */
class GarenaLoginParams(
    override val pageTitle: String? = null,
) : WebLoginParams(pageTitle, PlatformType.GARENA) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageTitle)
    }

    companion object CREATOR : Parcelable.Creator<GarenaLoginParams> {
        /**
         * A null title is written as null and read back as null, so the default page is kept after
         * a round trip.
         */
        override fun createFromParcel(parcel: Parcel) = GarenaLoginParams(parcel.readString())

        override fun newArray(size: Int): Array<GarenaLoginParams?> = arrayOfNulls(size)
    }
}
