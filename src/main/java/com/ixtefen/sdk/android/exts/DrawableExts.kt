package com.ixtefen.sdk.android.exts

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.drawable.toBitmap as drawableToBitmap

/**
 * The drawable drawn at its own size; null when it has none.
 */
fun Drawable.toBitmap(): Bitmap? =
    if (intrinsicWidth > 0 && intrinsicHeight > 0) drawableToBitmap() else null

/**
 * An oval of the colour.
 */
fun ColorDrawable.toCircular(): Drawable =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

/**
 * A rectangle of the colour with corners of [radius] px.
 */
fun ColorDrawable.toRoundedCorner(radius: Float): Drawable =
    GradientDrawable().apply {
        cornerRadius = radius
        setColor(color)
    }
