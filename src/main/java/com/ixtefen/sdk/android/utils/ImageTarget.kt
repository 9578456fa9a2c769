/*
 * Holds an image source as a nullable Uri plus display options, set through chained calls that
 * each return this same instance. Calling into passes the whole object to a LoadImageJob for the
 * given ImageView.
 */
package com.ixtefen.sdk.android.utils

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.FloatRange
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.image.LoadImageJob
import java.io.File

class ImageTarget {

    internal val uri: Uri?

    constructor(file: File) {
        this.uri = FileUtils.toUri(file)
    }

    constructor(url: String?) {
        this.uri = url?.let(Uri::parse)
    }

    constructor(uri: Uri) {
        this.uri = uri
    }

    internal var placeHolder: Drawable? = null
    internal var isCircular: Boolean = false
    internal var cornerRadius: Float = 0f

    fun placeholder(@DrawableRes res: Int) = apply {
        placeHolder = ContextCompat.getDrawable(MSDK.application, res)
    }

    fun placeholder(drawable: Drawable?) = apply { placeHolder = drawable }

    fun isCircular(flag: Boolean) = apply { isCircular = flag }

    fun cornerRadius(@FloatRange(from = 0.0) radius: Float) = apply { cornerRadius = radius }

    fun into(imageView: ImageView) {
        // When no placeholder was set, a gray color drawable is stored here. It stays on this
        // instance for any later into call.
        placeHolder = placeHolder
            ?: ColorDrawable(ContextCompat.getColor(MSDK.application, android.R.color.darker_gray))

        LoadImageJob(imageView).load(this)
    }
}
