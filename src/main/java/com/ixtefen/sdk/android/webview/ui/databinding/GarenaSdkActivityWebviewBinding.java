/*
 * View binding of garena_sdk_activity_webview: the RelativeLayout root and its web view.
 */
package com.ixtefen.sdk.android.webview.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.webview.InternalWebView;
import com.ixtefen.sdk.android.webview.ui.R;

/**
 * Wraps the inflated layout's root. That root must be a RelativeLayout, or bind fails with a
 * ClassCastException.
 */
public final class GarenaSdkActivityWebviewBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final InternalWebView webView;

    private GarenaSdkActivityWebviewBinding(RelativeLayout rootView, InternalWebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static GarenaSdkActivityWebviewBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the view is not attached; to show it, the caller adds
        // getRoot() to a hierarchy.
        return bind(inflater.inflate(R.layout.garena_sdk_activity_webview, null, false));
    }

    public static GarenaSdkActivityWebviewBinding bind(View rootView) {
        int id = R.id.web_view;
        // Searches the root's descendants for the web view's id.
        InternalWebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            // The message gives the id's resource name rather than its number.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return new GarenaSdkActivityWebviewBinding((RelativeLayout) rootView, webView);
    }
}
