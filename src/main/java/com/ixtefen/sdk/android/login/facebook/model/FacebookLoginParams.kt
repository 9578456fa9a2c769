/*
 * Facebook login settings: platform type 3 and the read permissions to ask for.
 */
package com.ixtefen.sdk.android.login.facebook.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * The parcel holds only the permission names. The platform type is not written, because the
 * constructor always fixes it to FACEBOOK when the object is read back.
 */
class FacebookLoginParams(
    val permissions: List<FacebookPermission>,
) : LoginParams(PlatformType.FACEBOOK) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This writes the enum names, such as "USER_FRIENDS", not the Facebook values, because
        // createFromParcel maps the names back with enumValueOf.
        dest.writeStringList(permissions.map { it.name })
    }

    companion object CREATOR : Parcelable.Creator<FacebookLoginParams> {
        /**
         * A null list reads back as no permissions. A name that matches no FacebookPermission
         * makes enumValueOf throw.
         */
        override fun createFromParcel(parcel: Parcel) =
            FacebookLoginParams(parcel.createStringArrayList().orEmpty().map { enumValueOf<FacebookPermission>(it) })

        override fun newArray(size: Int): Array<FacebookLoginParams?> = arrayOfNulls(size)
    }
}
