/*
 * Shows a dialog that cannot be cancelled and, on show, loads the page at gameRequirement.webUrl
 * with token, region, app id and locale parameters. The page's outcome goes to a callback that
 * each subclass supplies. setupWebView registers a JS interface provider with JsInterfaceRegistry
 * before the base setup runs, and dismiss unregisters it, so the provider stays registered only
 * from setup to dismissal. Any link the page follows opens in the external browser.
 */
package com.ixtefen.sdk.android.registration.form.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.ixtefen.sdk.android.exts.buildUrlWithParams
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI

internal abstract class BaseRegistrationFormWebDialog(
    private val activity: Activity,
    private val gameRequirement: GameRequirementResponse,
) : BaseWebDialog(activity) {
    /**
     * The lambda reads jsCallback only when it is invoked. The subclass property is not yet set
     * while this base constructor runs, so the lambda must not be called before construction ends.
     */
    private val provider = JsInterfaceRegistry.JsInterfaceProvider { webView ->
        listOf(RegistrationFormJsInterface(webView, gameRequirement, jsCallback))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With both touch-outside and back cancelling disabled, the dialog closes only through
        // dismiss, which is also where the provider is unregistered.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

    }

    override fun createErrorUI(activity: Activity, webView: InternalWebView): BaseWebDialog.ErrorUI =
        WebViewErrorUI(activity, webView)

    protected abstract val jsCallback: RegistrationFormJsInterface.Callback

    /**
     * Returning true stops the WebView from following the link itself.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        activity.openExternalBrowser(url)
        return true
    }

    protected open fun buildUrlParams(): MutableMap<String, String> {
        // With no active token, access_token is sent as an empty value rather than left out.
        val token = getActiveToken()
        val accessToken = token?.accessToken.orEmpty()
        val appId = MetaDataProvider.getAppId()
        val locale = LocaleUtils.convertToString(LocaleUtils.getLocale())
        val region = gameRequirement.policyRegion
        return mutableMapOf(
            "access_token" to accessToken,
            "region" to region,
            "app_id" to appId,
            "locale" to locale
        )
    }

    override fun show() {
        super.show()
        // The URL is built at show time, so it carries the token active at that moment and any
        // extra parameters that subclasses add through buildUrlParams.
        webView.loadUrl(buildUrlParams().buildUrlWithParams(gameRequirement.webUrl))
    }

    override fun setupWebView() {
        // Registering first means the provider is already in the registry when the base setup
        // runs.
        JsInterfaceRegistry.registerProvider(provider)
        super.setupWebView()
    }

    override fun dismiss() {
        super.dismiss()
        // Mirrors the registration in setupWebView.
        JsInterfaceRegistry.unregisterProvider(provider)
    }
}
