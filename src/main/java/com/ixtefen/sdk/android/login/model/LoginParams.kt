/*
 * What a login needs to start: the platform to log in with. Platforms that need more subclass it,
 * and WrappedLoginParams wraps another params; unwrap follows the wrapping down to the innermost.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable

open class LoginParams(@LoginPlatform open val platformType: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(platformType)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginParams> = object : Parcelable.Creator<LoginParams> {
            override fun createFromParcel(parcel: Parcel) = LoginParams(parcel.readInt())

            override fun newArray(size: Int): Array<LoginParams?> = arrayOfNulls(size)
        }
    }
}

fun LoginParams.unwrap(): LoginParams = (this as? WrappedLoginParams)?.loginParams?.unwrap() ?: this
