package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.view.View
import android.view.Window

/**
 * Hides a window's status and navigation bars (sticky immersive, the bars come back on a swipe
 * for a moment) and gives back the window's earlier look on [exit].
 */
@Suppress("DEPRECATION")
open class WindowImmersiveMode(private val window: Window) {

    constructor(activity: Activity) : this(activity.window)

    private var previousVisibility: Int? = null

    open fun enter() {
        val decorView = window.decorView
        if (previousVisibility == null) previousVisibility = decorView.systemUiVisibility
        decorView.systemUiVisibility = IMMERSIVE_FLAGS
    }

    open fun exit() {
        previousVisibility?.let { window.decorView.systemUiVisibility = it }
        previousVisibility = null
    }

    companion object {
        private const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN

        /**
         * Whether the window hides its navigation bar, as an immersive window does.
         */
        fun isImmersive(window: Window): Boolean =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
    }
}
