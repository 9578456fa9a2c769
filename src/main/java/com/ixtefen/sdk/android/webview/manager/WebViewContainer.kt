/*
 * Full-size layer over the activity's content that holds the in-app web views at their own
 * positions. It is not clickable, so touches that hit none of its web views reach the views
 * beneath.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children

internal class WebViewContainer(activity: Activity) : FrameLayout(activity) {

    /**
     * Hides the container once none of its children is visible.
     */
    fun hideIfNeeded() {
        if (children.none { it.visibility == View.VISIBLE }) {
            visibility = View.GONE
        }
    }
}
