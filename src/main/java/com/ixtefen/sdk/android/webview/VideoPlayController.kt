/*
 * Shows a page's fullscreen video view inside the container around the WebView and restores the
 * page when the view is hidden. The chrome client calls onShowCustomView and onHideCustomView.
 * Hiding is also triggered by back press (on a ComponentActivity), by VideoView completion, or by
 * a JavaScript 'ended' listener injected into the page that calls back through the
 * "WebViewVideoPlayHandler" interface. fullScreenView and customViewCallback are set on show and
 * cleared on hide. Immersive mode and the back-press callback toggle alongside them, and the
 * play-video listener hears each fullscreen enter and exit.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.ixtefen.sdk.android.activity.WindowImmersiveMode
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutines launched here run in the activity's lifecycleScope.
 */
internal class VideoPlayController(private val activity: Activity, private val webView: WebViewCore) : InternalWebChromeClient.OnCustomViewListener, CoroutineScope by activity.lifecycleScope {

    private var fullScreenView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var webViewContainer: ViewGroup? = null
    private var onPlayVideoListener: OnPlayVideoListener? = null
    private var onBackPressedCallback: OnBackPressedCallback? = null

    private val fullscreenMode = FullscreenMode()

    init {
        // This name must match the object the injected script calls.
        webView.addJavascriptInterface(VideoPlayHandler(), "WebViewVideoPlayHandler")
        // The callback is created disabled and enabled only while a custom view is shown, so at
        // other times back presses get the activity's normal handling.
        onBackPressedCallback = if (activity is ComponentActivity) {
            activity.onBackPressed(false) {
                onHideCustomView()
            }
        } else null
    }

    fun setWebViewContainer(container: ViewGroup?) {
        webViewContainer = container
    }

    fun setOnPlayVideoListener(listener: OnPlayVideoListener) {
        onPlayVideoListener = listener
    }

    /**
     * An explicitly set container wins. Otherwise the WebView's parent is used if it is a
     * ViewGroup. When both are absent, the fullscreen view is never added.
     */
    private fun getWebViewContainer(): ViewGroup? = webViewContainer ?: webView.parent as? ViewGroup

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // If the WebView is not visible on screen, nothing is stored and fullscreen is not
        // entered.
        if (!webView.isShown) return
        fullScreenView = view
        customViewCallback = callback
        onBackPressedCallback?.isEnabled = true
        getWebViewContainer()?.also { container ->
            container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            container.visibility = View.VISIBLE
        }

        // A VideoView focused child gets a native completion listener. Any other child, including
        // a null focusedChild, falls back to the injected JavaScript listener.
        if (view is FrameLayout) {
            view.focusedChild.also {
                if (it is VideoView) {
                    it.setOnCompletionListener(VideoViewListener())
                } else {
                    webView.evaluateJavascript(addPlayVideoCompletedListener(), null)
                }
            }
        }
        fullscreenMode.enter()
    }

    /**
     * window.lastVideoElement records the element already hooked, so repeated shows with the same
     * video element do not add duplicate 'ended' listeners.
     */
    private fun addPlayVideoCompletedListener() = """
        if (typeof window.lastVideoElement === 'undefined') {
            window.lastVideoElement = null;
        }
        var currentVideoElement = document.querySelector('video');
        
        if (currentVideoElement && currentVideoElement !== window.lastVideoElement) {
            window.lastVideoElement = currentVideoElement;
            
            function onPlayVideoCompleted() {
                console.log("Video ended event triggered");
            
                // Must match Javascript interface name and method
                WebViewVideoPlayHandler.onPlayVideoCompleted();
            }
            
            currentVideoElement.addEventListener('ended', onPlayVideoCompleted);
            
            // Store the handler function for later removal
            currentVideoElement.onPlayVideoCompleted = onPlayVideoCompleted;
            
            console.log("Add video ended listener");
        }
    """

    override fun onHideCustomView() {
        fullScreenView?.also {
            // Clearing the reference here means a second hide call skips the view removal.
            getWebViewContainer()?.removeView(it)
            fullScreenView = null
        }
        // The script runs on every hide. It does nothing when the first video element has no
        // stored handler.
        webView.evaluateJavascript(removePlayVideoCompletedListener(), null)
        customViewCallback?.apply {
            // Callbacks whose class name contains ".chromium." are not told the view was hidden.
            // The reference is still cleared either way.
            if (!javaClass.name.contains(".chromium.")) {
                onCustomViewHidden()
            }
            customViewCallback = null
        }
        fullscreenMode.exit()
        onBackPressedCallback?.isEnabled = false
    }

    /**
     * Uses the function stored on the element, so removeEventListener receives the same reference
     * that was added.
     */
    private fun removePlayVideoCompletedListener() = """
        var currentVideoElement = document.querySelector('video');
        
        if (currentVideoElement && currentVideoElement.onPlayVideoCompleted) {
            currentVideoElement.removeEventListener('ended', currentVideoElement.onPlayVideoCompleted);
            
            // Clean up the stored reference
            delete currentVideoElement.onPlayVideoCompleted;
            
            console.log("Remove video ended listener");
        }
    """

    inner class VideoPlayHandler {

        @JavascriptInterface
        fun onPlayVideoCompleted() {
            // JavaScript interface methods run on a WebView background thread, so the hide, which
            // touches views, is dispatched to Main.
            launch(context = Dispatchers.Main) {
                this@VideoPlayController.onHideCustomView()
            }
        }
    }

    private inner class VideoViewListener : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer) {
            // Fires when native VideoView playback ends and leaves fullscreen the same way a back
            // press does.
            onHideCustomView()
        }
    }

    /**
     * The listener is notified after the immersive mode change has been applied.
     */
    private inner class FullscreenMode : WindowImmersiveMode(activity) {

        override fun enter() {
            super.enter()
            onPlayVideoListener?.onEnterFullscreen()
        }

        override fun exit() {
            super.exit()
            onPlayVideoListener?.onExitFullscreen()
        }
    }

    companion object {
        private const val FUNCTION_ON_PLAY_VIDEO_COMPLETED = "onPlayVideoCompleted"
    }
}
