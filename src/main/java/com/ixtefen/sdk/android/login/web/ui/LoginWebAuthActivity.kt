/*
 * Hosts the web login page in a WebView and returns the outcome to its caller as an activity
 * result. onCreate reads LoginParams and WebAuthConfig from the intent and fails at once if either
 * is missing. It then sets up the buttons, title and a freshly cleared WebView, installs a
 * per-platform client and starts loginWebAuthFlow. Client errors, parsed redirect tokens and
 * direct results all go to onResult, which stores a token or an error and finishes.
 * handleActivityResult on the caller's side reverses that packing.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.requestActionBarOverlay
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.LoginWebViewClientBuilder
import com.ixtefen.sdk.android.login.web.databinding.ActivityLoginWebAuthBinding
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LoginWebAuthActivity : AppCompatActivity() {

    private var webAuthConfig: WebAuthConfig? = null
    /**
     * Assigned only after both intent extras pass the check, so the early failure path never
     * touches it.
     */
    private lateinit var binding: ActivityLoginWebAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        requestActionBarOverlay()
        super.onCreate(savedInstanceState)

        val loginParams: LoginParams?
        val authConfig: WebAuthConfig?
        intent.run {
            // The typed getParcelableExtra overload is used only on Android 13 and above. Older
            // versions use the untyped form, where the safe cast turns an extra of the wrong type
            // into null.
            loginParams = if (BuildEnv.Version.isAndroid13orAbove()) {
                getParcelableExtra("EXTRA_LOGIN_PARAMS_KEY", LoginParams::class.java)
            } else {
                getParcelableExtra<Parcelable>("EXTRA_LOGIN_PARAMS_KEY") as? LoginParams
            }

            authConfig = if (BuildEnv.Version.isAndroid13orAbove()) {
                getParcelableExtra(EXTRA_AUTH_CONFIG_KEY, WebAuthConfig::class.java)
            } else {
                getParcelableExtra<Parcelable>(EXTRA_AUTH_CONFIG_KEY) as? WebAuthConfig
            }
        }
        // If either extra is missing, the activity finishes with INVALID_PARAMETERS before any
        // layout is inflated.
        if (loginParams == null || authConfig == null) {
            onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
            return
        }
        webAuthConfig = authConfig
        val platformType = loginParams.platformType

        binding = ActivityLoginWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvBack.run {
            // Both buttons are shown unless the caller explicitly passes false.
            isVisible = intent.getBooleanExtra(EXTRA_ENABLE_BACK_BUTTON, true)
            setOnClickListener {
                // Back steps through the WebView's history first and leaves the screen only when
                // there is no page to return to.
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack()
                } else {
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        binding.tvClose.run {
            isVisible = intent.getBooleanExtra(EXTRA_ENABLE_CLOSE_BUTTON, true)
            setOnClickListener { finish() }
        }

        // A null or blank title hides the action bar completely instead of showing an empty bar.
        val title = retrieveTitle(loginParams)?.takeIf { it.isNotBlank() }
        if (title != null) {
            setTitle(title)
        } else {
            supportActionBar?.hide()
        }

        binding.webview.run {
            // Clearing the cache and all cookies means each login starts without any earlier web
            // session.
            clearCache(true)
            CookieManagerCompat.removeAllCookies()
            interceptBackPressed(true)
            // Downloads open in an external browser in a new task. The URL is assumed to be
            // non-null.
            setDownloadListener { url, _, _, _, _ ->
                this@LoginWebAuthActivity.openExternalBrowser(url!!, Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            settings.setBuiltInZoomControls(true)

            // The callback sends errors and tokens to onResult and sends redirect URIs to the
            // redirect parser.
            val client = buildWebViewClient(platformType, authConfig,
                object : LoginWebViewClient.Callback {

                    override fun onReceivedError(error: MSDKError) {
                        onResult(Result.Failure(error))
                    }

                    override fun handleRedirectUri(url: String) {
                        this@LoginWebAuthActivity.handleRedirectUri(url, platformType)
                    }

                    override fun onResult(result: Result<AuthToken>) {
                        this@LoginWebAuthActivity.onResult(result)
                    }
                })
            webViewClient = client
            // Main.immediate starts the flow without re-posting when already on the main thread.
            // lifecycleScope cancels it when the activity is destroyed.
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                loginWebAuthFlow(this@run, authConfig, loginParams, this@LoginWebAuthActivity)
            }
        }
    }

    // Uses the first component builder matching the platform, else the default client.
    private fun buildWebViewClient(platformType: Int, webAuthConfig: WebAuthConfig, callback: LoginWebViewClient.Callback): LoginWebViewClient {
        return ComponentLoader.getComponents(LoginWebViewClientBuilder::class)
            .firstOrNull { it.match(platformType) }
            ?.build(webAuthConfig, callback) ?: LoginWebViewClient(webAuthConfig, callback)
    }

    @Suppress("RemoveRedundantQualifierName")
    private fun handleRedirectUri(uri: String, platformType: Int) {
        // The token is resolved in lifecycleScope, and the result callback finishes the activity
        // through onResult.
        LoginWebRedirectUriParser(uri).getToken(lifecycleScope, platformType) {
            this@LoginWebAuthActivity.onResult(it)
        }
    }

    /**
     * Every outcome ends the activity. The extra keys must match the ones handleActivityResult
     * reads.
     */
    fun onResult(result: Result<AuthToken>) {
        val data = Intent()
        when (result) {
            is Result.Success -> data.putExtra("RESULT_TOKEN_KEY", result.data)
            is Result.Failure -> data.putExtra("RESULT_ERROR", result.error)
        }
        // A failure is reported as RESULT_CANCELED with an error extra. A system back press also
        // gives RESULT_CANCELED, but with no data.
        setResult(if (result is Result.Failure) RESULT_CANCELED else RESULT_OK, data)
        finish()
    }

    private fun retrieveTitle(loginParams: LoginParams): String? {
        // Only params that are WebLoginParams after unwrap() give a title. Any other type gives
        // null, which hides the action bar.
        return (loginParams.unwrap() as? WebLoginParams)?.pageTitle
    }

    companion object {
        const val EXTRA_AUTH_CONFIG_KEY = "EXTRA_AUTH_CONFIG_KEY"
        const val EXTRA_ENABLE_BACK_BUTTON = "EXTRA_ENABLE_BACK_BUTTON"
        const val EXTRA_ENABLE_CLOSE_BUTTON = "EXTRA_ENABLE_CLOSE_BUTTON"

        /**
         * Maps the activity result back to a Result. For example, RESULT_OK with no token extra
         * gives INVALID_TOKEN, and RESULT_CANCELED with no data, as after a back press, gives
         * USER_CANCELLED.
         */
        fun handleActivityResult(result: ActivityResult): Result<AuthToken> {
            return if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                // The token is read through the Serializable API. A missing extra, or one of
                // another type, becomes null through the as? cast.
                val token = if (BuildEnv.Version.isAndroid13orAbove()) {
                    data?.getSerializableExtra("RESULT_TOKEN_KEY", AuthToken::class.java)
                } else {
                    data?.getSerializableExtra("RESULT_TOKEN_KEY")
                } as? AuthToken
                if (token != null) {
                    Result.Success(token)
                } else {
                    Result.Failure(LoginError.INVALID_TOKEN)
                }
            } else {
                val data = result.data
                // Any non-OK code takes this branch. A stored MSDKError is passed through
                // unchanged.
                val error = if (BuildEnv.Version.isAndroid13orAbove()) {
                    data?.getSerializableExtra("RESULT_ERROR", MSDKError::class.java)
                } else {
                    data?.getSerializableExtra("RESULT_ERROR")
                } as? MSDKError
                Result.Failure(error ?: CommonError.USER_CANCELLED)
            }
        }
    }
}
