/*
 * Holds the four text fields of a Facebook game request as an immutable Parcelable value.
 * Instances come only from Builder or from Creator, which rebuilds one from a Parcel.
 * writeToParcel and createFromParcel must keep the same field order: title, message, metaData,
 * objectId.
 */
package com.ixtefen.sdk.android.share.facebook.model

import android.os.Parcel
import android.os.Parcelable

class FacebookGameRequest private constructor(
    val title: String,
    val message: String,
    val metaData: String,
    val objectId: String
) : Parcelable {

    /**
     * Fields left unset stay empty strings, so build() never passes null and always succeeds.
     */
    class Builder {
        private var title = ""
        private var message = ""
        private var metaData = ""
        private var objectId = ""

        fun title(title: String): Builder {
            this.title = title
            return this
        }

        fun message(message: String): Builder {
            this.message = message
            return this
        }

        fun metaData(metaData: String): Builder {
            this.metaData = metaData
            return this
        }

        fun objectId(objectId: String): Builder {
            this.objectId = objectId
            return this
        }

        fun build(): FacebookGameRequest {
            return FacebookGameRequest(title, message, metaData, objectId)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the strings in declaration order. Creator reads them back by position, so reordering
     * either side swaps the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(metaData)
        dest.writeString(objectId)
    }

    class Creator : Parcelable.Creator<FacebookGameRequest> {
        /**
         * The !! assertions hold for parcels made by writeToParcel, which only writes non-null
         * strings. A parcel holding null at one of these positions throws.
         */
        override fun createFromParcel(parcel: Parcel): FacebookGameRequest {
            return FacebookGameRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FacebookGameRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookGameRequest> = Creator()
    }
}
