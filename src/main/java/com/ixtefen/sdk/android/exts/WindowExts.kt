/*
 * Window and WindowManager extensions that keep content above the soft keyboard and measure the
 * usable window size. On Android 11 and above they use inset-based APIs, and below that they use
 * the legacy resize mode or the default display's size. screenWidth and screenHeight each call
 * getSize, so every read recomputes the size.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtefen.sdk.android.BuildEnv

fun Window.adjustInputResize(rootView: View) {
    if (BuildEnv.Version.isAndroid11orAbove()) {
        // Drawing edge to edge makes the listener below receive the IME insets, and the keyboard
        // space is handled there through padding.
        WindowCompat.setDecorFitsSystemWindows(this, false)
        // keep the original bottom padding so repeated inset dispatches don't accumulate
        val initialPaddingBottom = rootView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            val imeHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            rootView.setPaddingRelative(
                rootView.paddingStart,
                rootView.paddingTop,
                rootView.paddingEnd,
                initialPaddingBottom + imeHeight
            )
            // Zeroing the IME insets passed on to children stops them from also padding for the
            // keyboard, which would double the gap.
            WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build()
        }
    } else {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

val Context.windowManager: WindowManager?
    get() {
        // An Activity supplies its own window manager. Any other context falls back to the system
        // service, and the result is null if that service isn't a WindowManager.
        if (this is Activity) {
            return getWindowManager()
        }
        return getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    }

fun WindowManager?.getSize(): Point {
    // A null manager yields a 0x0 point instead of throwing.
    if (this == null) return Point()
    if (BuildEnv.Version.isAndroid11orAbove()) {
        val windowInsets = currentWindowMetrics.windowInsets
        var insets = Insets.toCompatInsets(windowInsets.getInsets(WindowInsets.Type.navigationBars()))
        windowInsets.displayCutout?.apply {
            // Each side keeps the larger of the navigation-bar and cutout insets. For example, a
            // 48 nav bottom with an 80 cutout top gives top 80 and bottom 48, so 128 is subtracted
            // from the height.
            insets = Insets.max(
                insets,
                Insets.of(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom)
            )
        }
        val insetsWidth = insets.right + insets.left
        val insetsHeight = insets.top + insets.bottom
        return Point(
            currentWindowMetrics.bounds.width() - insetsWidth,
            currentWindowMetrics.bounds.height() - insetsHeight
        )
    }
    val size = Point()
    defaultDisplay.getSize(size)
    return size
}

val WindowManager.screenWidth: Int
    get() = getSize().x

val WindowManager.screenHeight: Int
    get() = getSize().y
