/*
 * Carries a Facebook friends request, made of the game request, a ShareToFriendsType value and the
 * target friend ids, as a Parcelable ShareToFriendsContent. Builder collects the parts.
 * writeToParcel and Creator serialize them in the fixed order request, type, id list.
 */
package com.ixtefen.sdk.android.share.facebook.model

import android.os.Parcel
import android.os.Parcelable

import com.ixtefen.sdk.android.share.model.ShareToFriendsContent

class FacebookShareToFriendsContent private constructor(
    val request: FacebookGameRequest,
    val type: Int,
    val friendUidList: List<String>
) : ShareToFriendsContent {

    class Builder {
        /**
         * Because this is lateinit, calling build() before request() throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var request: FacebookGameRequest
        @ShareToFriendsType
        private var type: Int = ShareToFriendsType.SHARE_TO_FRIENDS
        private var friendUidList: List<String> = emptyList()

        fun request(request: FacebookGameRequest): Builder {
            this.request = request
            return this
        }

        fun type(@ShareToFriendsType type: Int): Builder {
            this.type = type
            return this
        }

        /**
         * Each call replaces the list rather than adding to it, so a second call drops the earlier
         * ids. A call with no arguments gives an empty list.
         */
        fun friendUids(vararg friendUid: String): Builder {
            this.friendUidList = friendUid.toList()
            return this
        }

        fun build(): FacebookShareToFriendsContent {
            return FacebookShareToFriendsContent(request, type, friendUidList)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The request's fields are written inline with no marker. Creator must therefore read them
        // first, through FacebookGameRequest.CREATOR, before the type and the list.
        request.writeToParcel(dest, flags)
        dest.writeInt(type)
        dest.writeStringList(friendUidList)
    }

    class Creator : Parcelable.Creator<FacebookShareToFriendsContent> {
        override fun createFromParcel(parcel: Parcel): FacebookShareToFriendsContent {
            return FacebookShareToFriendsContent(
                FacebookGameRequest.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<FacebookShareToFriendsContent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookShareToFriendsContent> = Creator()
    }
}
