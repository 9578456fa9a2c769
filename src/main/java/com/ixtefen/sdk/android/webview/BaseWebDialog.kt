/*
 * Shows a web page in a full-screen, transparent dialog and covers it with a subclass-supplied
 * error layer when loading fails. The failure can come from the load callback or from the
 * front-end error callback. onCreate sets up the window and then builds the web view through
 * setupWebView. The lazy errorUI reads webView, so it must not be touched before setupWebView has
 * run. show and dismiss keep the dialog's immersive mode in step with the host activity's window.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.lifecycle.lifecycleScope

import com.ixtefen.sdk.android.activity.WindowImmersiveMode
import com.ixtefen.sdk.android.exts.adjustInputResize
import com.ixtefen.sdk.android.exts.setZoomByGesture
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.widget.LifecycleDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A base [LifecycleDialog] that wraps a full-screen [InternalWebView] and displays
 * an error UI when the web page fails to load.
 *
 * - Immersive mode: entered in [show] when the host activity's window is immersive
 *   according to [WindowImmersiveMode.isImmersive], and exited in [dismiss].
 */
abstract class BaseWebDialog(private val activity: Activity) :
    LifecycleDialog(activity), WebViewLoadCallback {
    /** Error UI interface that covers the full-screen area. */
    interface ErrorUI {
        fun isShowing(): Boolean
        fun show()
    }

    private var immersiveMode: WindowImmersiveMode? = null

    protected lateinit var webView: InternalWebView

    /**
     * Built on the first error rather than at construction, so createErrorUI receives the webView
     * already set up in onCreate.
     */
    private val errorUI: ErrorUI by lazy {
        createErrorUI(activity, webView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, so this runs before any content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window?.setDimAmount(0.6f)
        window?.setWindowAnimations(0)
        window?.setGravity(Gravity.CENTER)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setupWebView()

        val frameLayout = FrameLayout(activity).apply { addView(webView) }

        setContentView(frameLayout)
    }

    protected open fun setupWebView() {
        webView = InternalWebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setLifecycleScope(this@BaseWebDialog.lifecycleScope)
            // A close request from the page dismisses the dialog, which also exits immersive mode.
            setOnWindowCloseListener { dismiss() }
            setLoadCallback(this@BaseWebDialog)
            setOnFrontEndLoadErrorCallback {
                showErrorUI()
            }
        }.apply {
            setZoomByGesture(false)
            window?.adjustInputResize(this)
        }
    }

    /** Create the error UI to be displayed when the web page fails to load. */
    protected abstract fun createErrorUI(activity: Activity, webView: InternalWebView): ErrorUI

    override fun onReceiveError(
        webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        showErrorUI()
    }

    private fun showErrorUI() {
        // Both error paths end here. Main.immediate runs the work at once when already on the main
        // thread and posts it there otherwise. Tying it to the dialog's lifecycle scope drops the
        // work once that lifecycle is destroyed.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            // Repeated failures, such as a load error followed by a front-end error, show the
            // error layer only once.
            if (errorUI.isShowing()) return@launch
            errorUI.show()
        }
    }

    /**
     * Example: 40 becomes 50f on a tablet and 40f elsewhere.
     */
    protected fun Int.adjustSizeByDevice(): Float {
        // increase the size value if the device is tablet
        return if (DeviceUtils.isTablet()) this * 1.25f else this.toFloat()
    }

    override fun show() {
        super.show()

        // With no window, the layout and immersive steps are skipped.
        val window = window ?: return
        // Ensure dialog fills parent after show
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        // Follow the immersive state of the host activity's window.
        if (WindowImmersiveMode.isImmersive(activity.window)) {
            // On a repeated show, the existing immersive mode is kept rather than entered a second
            // time.
            if (immersiveMode == null) {
                immersiveMode = WindowImmersiveMode(window).also { it.enter() }
            }
        } else {
            immersiveMode?.exit()
            immersiveMode = null
        }
    }

    override fun dismiss() {
        // Exits and clears immersive mode before the base dismissal, so the next show starts
        // fresh.
        immersiveMode?.exit()
        immersiveMode = null

        super.dismiss()
    }
}
