/*
 * Base WebView of the SDK. Every constructor enables JavaScript and DOM storage, installs a
 * WebViewClient that routes page events to the load callback, and an InternalWebChromeClient that
 * routes progress, console messages, custom (fullscreen) views and file choosers on. The load,
 * console and interaction callbacks are plain fields, so Kotlin reads them as properties.
 */
package com.ixtefen.sdk.android.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import com.ixtefen.sdk.android.exts.ContextExtsKt;

import kotlinx.coroutines.CoroutineScope;

public class WebViewCore extends WebView {

    private WebViewLoadCallback loadCallback;
    private WebViewConsoleCallback consoleCallback;
    private WebViewInteractionCallback interactionCallback;
    private boolean interceptBackPressed;

    public WebViewCore(Context context) {
        super(context);
        init();
    }

    public WebViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewCore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WebViewCore(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressWarnings("deprecation")
    public WebViewCore(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // The JS bridges of the SDK and of the game need JavaScript.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new CoreWebViewClient());
        // Installed here so that subclasses find it while they are constructed.
        setWebChromeClient(new InternalWebChromeClient(this));
    }

    /**
     * False when the device has no usable WebView provider (CookieManager then throws).
     */
    public static boolean isAvailable() {
        try {
            CookieManager.getInstance();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public WebViewLoadCallback getLoadCallback() {
        return loadCallback;
    }

    public void setLoadCallback(WebViewLoadCallback callback) {
        loadCallback = callback;
    }

    public WebViewConsoleCallback getConsoleCallback() {
        return consoleCallback;
    }

    public void setConsoleCallback(WebViewConsoleCallback callback) {
        consoleCallback = callback;
    }

    public WebViewInteractionCallback getInteractionCallback() {
        return interactionCallback;
    }

    public void setInteractionCallback(WebViewInteractionCallback callback) {
        interactionCallback = callback;
    }

    /**
     * The scope of the owning activity when it is a LifecycleOwner, otherwise null.
     */
    public CoroutineScope getLifecycleScope() {
        Context context = getContext();
        return context instanceof LifecycleOwner
                ? LifecycleOwnerKt.getLifecycleScope((LifecycleOwner) context) : null;
    }

    public void loadUrlByExternalBrowser(String url) {
        ContextExtsKt.openExternalBrowser(getContext(), url, null);
    }

    /**
     * When set, the back key steps back through the page history before anything else gets it.
     */
    public void interceptBackPressed(boolean intercept) {
        interceptBackPressed = intercept;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (interceptBackPressed && keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class CoreWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebViewLoadCallback callback = getLoadCallback();
            if (callback != null) callback.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebViewLoadCallback callback = getLoadCallback();
            if (callback != null) callback.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            WebViewLoadCallback callback = getLoadCallback();
            if (callback != null) callback.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failed page counts; a failed image or script of a loaded page does not.
            WebViewLoadCallback callback = getLoadCallback();
            if (callback != null && request.isForMainFrame()) {
                callback.onReceiveError(view, error.getErrorCode(),
                        String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebViewLoadCallback callback = getLoadCallback();
            return callback != null && callback.shouldOverrideUrlLoading(view, url);
        }
    }
}
