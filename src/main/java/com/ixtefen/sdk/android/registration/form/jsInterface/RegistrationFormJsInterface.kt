/*
 * Bridges a registration form page in a WebView to native code: the page asks for its requirements
 * and reports how it closed. getRequirement combines the stored game requirement with fresh
 * verification info for the same policy region. It returns the pair to the page through a
 * JsCallback keyed by the page's message id. onExit closes the web view window and then hands the
 * outcome to the Callback passed in.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.registration.form.jsInterface.model.RegistrationRequirement
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.model.BaseGameRequirementResponse
import com.ixtefen.sdk.android.webview.InternalWebView
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RegistrationFormJsInterface(
    private val webView: InternalWebView,
    val gameRequirement: BaseGameRequirementResponse,
    private val callback: Callback,
) : JsInterface {

    override val name: String = "msdkRegistrationForm"

    @JavascriptInterface
    fun getRequirement(
        messageId: String,
        callbackFunctionName: String,
    ) {
        // WebView calls @JavascriptInterface methods off the UI thread, so the work is launched on
        // the view's lifecycle scope. If that scope is null, nothing runs and the page never
        // receives a reply.
        webView.lifecycleScope?.launch(Dispatchers.Main.immediate) {
            when (
                val result =
                    withContext(MSDKDispatchers.IO) {
                        UserIdentificationApi.getUserVerificationInfo(
                            region = gameRequirement.policyRegion,
                        )
                    }
            ) {
                is Result.Success -> {
                    val requirement =
                        RegistrationRequirement(
                            gameRequirement = gameRequirement,
                            userVerificationInfoRequirement = result.data,
                        )
                    JsCallback(
                        webViewCore = webView,
                        callbackFunctionName = callbackFunctionName,
                        messageId = messageId,
                    ).onResult(
                        data = requirement,
                    )
                }
                is Result.Failure -> {
                    // Every failure returns the same object, whose field is named "error" for Gson
                    // and holds "error_server", so the page cannot tell failures apart.
                    JsCallback(
                        webViewCore = webView,
                        callbackFunctionName = callbackFunctionName,
                        messageId = messageId,
                    ).onResult(
                        data = RegistrationRequirementError(),
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun onExit(
        hasSkipped: Boolean,
        hasIdentified: Boolean,
        errorMessage: String,
    ) {
        // Posted to the UI thread because bridge calls arrive on another thread. The window is
        // closed before the callback runs.
        webView.post {
            webView.closeWindow()
            callback.onExit(
                hasSkipped = hasSkipped,
                hasIdentified = hasIdentified,
                errorMessage = errorMessage,
            )
        }
    }

    private class RegistrationRequirementError(
        @SerializedName("error")
        var error: String = "error_server",
    )

    fun interface Callback {
        fun onExit(
            hasSkipped: Boolean,
            hasIdentified: Boolean,
            errorMessage: String,
        )
    }
}
