/*
 * Text share content for the system share path: a preview title, an optional preview image and the
 * text itself, plus a Builder that fills them in. writeToParcel and createFromParcel must keep the
 * same order of title, image, text, or the image would be read where a string is expected.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.StringRes

import com.ixtefen.sdk.android.MSDK

class SystemShareTextContent(val previewTitle: String,
                             val previewImage: ShareImageContent?,
                             val sharingContent: String) : ShareContent {
    companion object CREATOR : Parcelable.Creator<SystemShareTextContent> {

        override fun createFromParcel(parcel: Parcel): SystemShareTextContent {
            // Both strings are read with !!, which holds because writeToParcel writes only the
            // non-null title and text. previewImage may be null, and it is read with this class's
            // class loader.
            return SystemShareTextContent(
                parcel.readString()!!,
                parcel.readParcelable(SystemShareTextContent::class.java.classLoader),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SystemShareTextContent?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(previewTitle)
        dest.writeParcelable(previewImage, flags)
        dest.writeString(sharingContent)
    }

    internal class Builder {
        /**
         * With these defaults the title and text are empty and there is no image, so build() works
         * even when no setter was called.
         */
        private var previewTitle = ""
        private var previewImage: ShareImageContent? = null
        private var sharingContent = ""

        fun setContent(content: String): Builder {
            this.sharingContent = content
            return this
        }

        /**
         * The resource id is resolved at once through MSDK.application, so the stored text is a
         * plain string and does not follow later resource changes.
         */
        fun setContent(@StringRes id: Int): Builder {
            this.sharingContent = MSDK.application.getString(id)
            return this
        }

        fun previewTitle(title: String): Builder {
            this.previewTitle = title
            return this
        }

        fun previewTitle(@StringRes titleId: Int): Builder {
            this.previewTitle = MSDK.application.getString(titleId)
            return this
        }

        fun previewImage(previewImage: ShareImageContent): Builder {
            this.previewImage = previewImage
            return this
        }

        fun build(): SystemShareTextContent {
            return SystemShareTextContent(
                previewTitle = previewTitle,
                previewImage = previewImage,
                sharingContent = sharingContent)
        }

    }
}
