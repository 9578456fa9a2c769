package com.ixtefen.sdk.android.model

/**
 * A place on screen, in dp: left [x], top [y], [width] and [height].
 */
open class DisplayRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)

/**
 * A [DisplayRect] of the given size centred on screen.
 */
class CenterDisplayRect(width: Float, height: Float) : DisplayRect(0f, 0f, width, height)
