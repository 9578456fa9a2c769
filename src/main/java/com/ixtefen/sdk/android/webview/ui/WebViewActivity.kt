/*
 * Shows a full-screen WebView with a configurable navigation bar and reports how the session ends
 * as an activity result. Callers use the companion's start, which checks network and WebView
 * availability, builds an intent carrying the target URL, optional redirect URL and display
 * params, and registers a result callback. onCreate reads those extras, loads the page and wires
 * up the bar and back handling. Load events arrive through the WebViewLoadCallback overrides,
 * which refresh button states and then forward to an optional Listener. Reaching the expected
 * redirect URL finishes with success, while closing or backing out finishes with USER_CANCELLED.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.CompatActivity
import com.ixtefen.sdk.android.exts.buildUrlWithParams
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.NetworkUtils
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebRedirectUriParser
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewUrlLoader
import com.ixtefen.sdk.android.webview.manager.WebViewFullscreenListener
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkActivityWebviewBinding
import com.ixtefen.sdk.android.webview.widget.BaseWebViewNavigationBar
import com.ixtefen.sdk.android.webview.widget.WebViewHorizontalNavigationBar
import com.ixtefen.sdk.android.webview.widget.WebViewVerticalNavigationBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WebView Activity with a navigation bar.
 *
 * Uses CompatActivity as base class.
 */
class WebViewActivity : CompatActivity(), WebViewLoadCallback {

    /**
     * Receives the navigation button events and every load callback after this activity has done
     * its own handling.
     */
    interface Listener : WebViewFullscreenListener, WebViewLoadCallback {
        /**
         * Called once in onCreate, after params and callbacks are applied to the WebView but
         * before loadUrl, so it is reached only if a listener is already set at that point.
         */
        fun onPreLoadUrl(
            intent: Intent,
            webView: InternalWebView
        )
    }

    /**
     * Lazy, so it is created only when a URL gets past both the redirect check and the listener in
     * shouldOverrideUrlLoading.
     */
    private val urlLoader: WebViewUrlLoader by lazy { WebViewUrlLoader() }

    /**
     * Assigned in onCreate after the target URL check, so it stays unset when that check finishes
     * the activity early.
     */
    private lateinit var navigationBar: BaseWebViewNavigationBar

    /**
     * An empty value means no redirect is expected: the target URL loads unchanged, and the value
     * is still passed to WebRedirectUriParser.isExpected.
     */
    private lateinit var redirectUrl: String
    private lateinit var targetUrl: String

    /**
     * Falls back to a default WebViewFullscreenParams when the extra is missing or has another
     * type.
     */
    private lateinit var params: WebViewFullscreenParams

    private var listener: Listener? = null
    private lateinit var binding: GarenaSdkActivityWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get WebView params, target URL and redirect URL from intent
        params = (if (BuildEnv.Version.isAndroid13orAbove()) {
            // The typed getParcelableExtra overload exists only from Android 13, so older versions
            // use the untyped call with a safe cast.
            intent.getParcelableExtra(KEY_PARAMS, WebViewFullscreenParams::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(KEY_PARAMS) as? WebViewFullscreenParams
        }) ?: WebViewFullscreenParams()
        // Missing extras become empty strings, so a missing target URL hits the same empty check
        // below.
        targetUrl = intent.getStringExtra(KEY_TARGET_URL) ?: ""
        redirectUrl = intent.getStringExtra(KEY_REDIRECT_URL) ?: ""

        // Finishes with INVALID_PARAMETERS before inflating the layout, and the early return
        // leaves binding and navigationBar unassigned.
        if (targetUrl.isEmpty()) {
            val error = CommonError.INVALID_PARAMETERS.withCauseMessage("The target URL cannot be null or empty")
            finishWithResult(Result.Failure(error))
            return
        }

        binding = GarenaSdkActivityWebviewBinding.inflate(layoutInflater)
        // Both bar variants receive the root view, and the choice depends only on
        // navigationBarConfig.isHorizontal.
        navigationBar = if (params.navigationBarConfig.isHorizontal) {
            WebViewHorizontalNavigationBar(this, binding.root)
        } else {
            WebViewVerticalNavigationBar(this, binding.root)
        }
        setContentView(binding.root)

        // Params and both callbacks are set before loadUrl, so events from the first page already
        // reach this activity.
        with(binding.webView) {
            params.applyTo(this)
            interactionCallback = WebViewInteraction(this@WebViewActivity)
            loadCallback = this@WebViewActivity

            listener?.onPreLoadUrl(intent, binding.webView)

            val finalUrl = redirectUrl.takeIf { it.isNotEmpty() }
                ?.let { url ->
                    mapOf("redirect_uri" to url).buildUrlWithParams(targetUrl)
                } ?: targetUrl
            loadUrl(finalUrl)
        }
        // Back steps through WebView history first and only finishes with USER_CANCELLED once no
        // history is left.
        onBackPressed { webViewNavBack() }

        // Must run after binding and navigationBar are assigned above, since both are read here.
        setupNavigationBar()
        setupSystemBar()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    private fun setupSystemBar() {
        // Sets the bar behavior first, then hides the status bar and the navigation bar
        // independently, each by its own flag.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = params.systemBarConfig.behavior.value
            if (params.systemBarConfig.hideStatusBar) {
                hide(WindowInsetsCompat.Type.statusBars())
            }
            if (params.systemBarConfig.hideNavigationBar) {
                hide(WindowInsetsCompat.Type.navigationBars())
            }
        }
    }

    private fun setupNavigationBar() {
        val webView = binding.webView
        with(navigationBar) {
            updateLayout(params.navigationBarConfig, webView)
            setButtonsVisible(params.navigationBarConfig)
            // Notifies the listener, then finishes with USER_CANCELLED, the same result as backing
            // out with empty history.
            closeButton.setOnClickListener {
                listener?.onCloseButtonClick()
                finishWithResult(Result.Failure(CommonError.USER_CANCELLED))
            }
            // The listener is notified even when there is no history to go back to.
            goBackButton.setOnClickListener {
                listener?.onGoBackButtonClick()
                if (webView.canGoBack()) {
                    webView.goBack()
                }
            }
            goForwardButton.setOnClickListener {
                listener?.onGoForwardButtonClick()
                if (webView.canGoForward()) {
                    webView.goForward()
                }
            }
            refreshButton.setOnClickListener {
                listener?.onRefreshButtonClick()
                webView.reload()
            }
            openInBrowserButton.setOnClickListener {
                listener?.onOpenInBrowserButtonClick()
                // Passes an empty string when the WebView has no current URL yet.
                webView.loadUrlByExternalBrowser(webView.url ?: "")
            }
        }
        // Sets the initial button state before any page has finished loading.
        refreshNavButtonState()
    }

    private fun webViewNavBack() {
        val webView = binding.webView
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithResult(Result.Failure(CommonError.USER_CANCELLED))
        }
    }

    private fun refreshNavButtonState() {
        navigationBar.refreshButtonsState(binding.webView)
    }

    override fun onProgressChanged(webView: WebView, newProgress: Int) {
        // Buttons refresh only at full progress, and again in onPageFinished, so history changes
        // show up by either signal.
        if (newProgress == 100) {
            refreshNavButtonState()
        }
        listener?.onProgressChanged(webView, newProgress)
    }

    override fun onLoadResource(
        webView: WebView,
        url: String
    ) {
        listener?.onLoadResource(webView, url)
    }

    override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
        listener?.onPageStarted(webView, url, favicon)
    }

    override fun onPageFinished(webView: WebView, url: String) {
        refreshNavButtonState()
        // When autoPlayMedia is false, pauseVideo runs after every finished page, not only the
        // first.
        if (!params.autoPlayMedia) {
            binding.webView.pauseVideo()
        }
        listener?.onPageFinished(webView, url)
    }

    private fun finishWithResult(result: Result<String>) {
        // Only Success maps to RESULT_OK. The data intent always carries both keys with one of
        // them null: the matched URL on success, the error on failure. getResult reads them back.
        val resultCode = if (result is Result.Success) Activity.RESULT_OK else Activity.RESULT_CANCELED
        val data = Intent()
            .putExtra(KEY_REDIRECT_URL, (result as? Result.Success)?.data)
            .putExtra(KEY_ERROR, (result as? Result.Failure)?.error)
        finish(ActivityResult(resultCode, data))
    }

    override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
        // Main.immediate runs the refresh inline when already on the main thread and otherwise
        // dispatches it there, within the activity's lifecycleScope.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            refreshNavButtonState()
        }

        listener?.onReceiveError(webView, errorCode, description, failingUrl)
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // Checks run in this order. A URL matching the expected redirect finishes with that URL as
        // Success and blocks its load. Next, the listener may claim the URL. Otherwise urlLoader
        // decides.
        if (WebRedirectUriParser.isExpected(redirectUrl, url)) {
            finishWithResult(Result.Success(url))
            return true
        }

        if (listener?.shouldOverrideUrlLoading(webView, url) == true) {
            return true
        }

        return urlLoader.shouldOverrideUrlLoading(webView, url)
    }

    companion object {
        /**
         * Build intent for WebViewActivity
         */
        internal fun buildIntent(
            context: Context,
            targetUrl: String,
            redirectUri: String,
            params: WebViewFullscreenParams
        ): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(KEY_TARGET_URL, targetUrl)
                putExtra(KEY_REDIRECT_URL, redirectUri)
                putExtra(KEY_PARAMS, params)
                // A non-Activity context has no task to start into, so the activity is launched
                // with FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }

        /**
         * Start WebViewActivity
         */
        fun start(
            context: Context,
            targetUrl: String,
            redirectUrl: String = "",
            params: WebViewFullscreenParams = WebViewFullscreenParams(),
            callback: Callback<String>? = null
        ): Result<String> {
            val intent = buildIntent(context, targetUrl, redirectUrl, params)
            return start(context, intent, callback)
        }

        /**
         * Start WebViewActivity with a given intent
         * @param context Android context
         * @param intent Intent to start WebViewActivity
         * @param callback Callback to receive result
         * @return Failure if the network or WebView is unavailable, otherwise the result of starting the activity
         */
        internal fun start(
            context: Context,
            intent: Intent,
            callback: Callback<String>? = null
        ): Result<String> {
            // These checks return a Failure without launching anything, and the callback is never
            // invoked in that case.
            if (!NetworkUtils.isNetworkConnected()) {
                return Result.Failure(CommonError.NETWORK_EXCEPTION)
            }

            if (!WebViewCore.isAvailable()) {
                return Result.Failure(CommonError.UNSUPPORTED_OPERATION)
            }

            // Assumes a non-null ActivityResult and passes the converted Result to the callback,
            // if one is given.
            return CompatActivity.startActivityForResult(context, intent) { activityResult ->
                callback?.onResult(getResult(activityResult!!))
            }
        }

        /**
         * Convert ActivityResult to Result<String>
         */
        private fun getResult(result: ActivityResult): Result<String> {
            // Only RESULT_OK yields Success. A missing redirect extra becomes an empty string.
            return if (result.resultCode == Activity.RESULT_OK) {
                val redirectUrl = result.data?.getStringExtra(KEY_REDIRECT_URL).orEmpty()
                Result.Success(redirectUrl)
            } else {
                // Reads the error with the typed getSerializableExtra on Android 13+ and a cast on
                // older versions. A missing intent or error extra falls back to
                // UNSUPPORTED_OPERATION.
                val error = result.data?.let { data ->
                    if (BuildEnv.Version.isAndroid13orAbove()) {
                        data.getSerializableExtra(KEY_ERROR, MSDKError::class.java)
                    } else {
                        data.getSerializableExtra(KEY_ERROR) as? MSDKError
                    }
                } ?: CommonError.UNSUPPORTED_OPERATION
                Result.Failure(error)
            }
        }

        /**
         * Shared by buildIntent, onCreate, finishWithResult and getResult. KEY_REDIRECT_URL
         * carries the expected redirect URL in and the matched URL back out.
         */
        private const val KEY_TARGET_URL = "extra_target_url"
        private const val KEY_REDIRECT_URL = "extra_redirect_url"
        private const val KEY_PARAMS = "extra_params"
        private const val KEY_ERROR = "extra_error"
    }
}
