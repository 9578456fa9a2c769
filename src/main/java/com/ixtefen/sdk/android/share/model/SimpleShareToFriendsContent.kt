/*
 * Empty friends content, returned when no platform builder handles a friends request.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

internal class SimpleShareToFriendsContent : ShareToFriendsContent {

    companion object CREATOR : Parcelable.Creator<SimpleShareToFriendsContent> {

        override fun createFromParcel(parcel: Parcel): SimpleShareToFriendsContent {
            // Consumes the single int that writeToParcel writes, which keeps the parcel position
            // aligned.
            parcel.readInt()
            return SimpleShareToFriendsContent()
        }

        override fun newArray(size: Int): Array<SimpleShareToFriendsContent?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Must stay paired with the readInt in createFromParcel.
        dest.writeInt(1)
    }
}
