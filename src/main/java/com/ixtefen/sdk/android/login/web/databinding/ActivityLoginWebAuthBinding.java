/*
 * Turns the login web auth layout into an object with typed fields for its views. Both inflate
 * overloads build the view tree and pass its root to bind. bind looks up the back and close text
 * views and the web view by id, and keeps them with the root LinearLayout. Instances come only
 * from bind, so all three view fields are never null.
 */
package com.ixtefen.sdk.android.login.web.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.login.web.R;
import com.ixtefen.sdk.android.webview.InternalWebView;

public final class ActivityLoginWebAuthBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvBack;
    public final TextView tvClose;
    public final InternalWebView webview;

    private ActivityLoginWebAuthBinding(LinearLayout rootView, TextView tvBack, TextView tvClose, InternalWebView webview) {
        this.rootView = rootView;
        this.tvBack = tvBack;
        this.tvClose = tvClose;
        this.webview = webview;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginWebAuthBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static ActivityLoginWebAuthBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated without attaching and added by hand below, so that bind gets the
        // inflated root and not the parent.
        View view = inflater.inflate(R.layout.activity_login_web_auth, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this line throws.
            parent.addView(view);
        }

        return bind(view);
    }

    public static ActivityLoginWebAuthBinding bind(View rootView) {
        // Holds the id of the view being looked up, so a missing one can be named in the error
        int id = R.id.tv_back;
        TextView tvBack = (TextView)ViewBindings.findChildViewById(rootView, id);
        if (tvBack != null) {
            id = R.id.tv_close;
            TextView tvClose = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (tvClose != null) {
                id = R.id.webview;
                InternalWebView webview = (InternalWebView)ViewBindings.findChildViewById(rootView, id);
                if (webview != null) {
                    // The cast assumes the layout root is a LinearLayout; any other root type
                    // throws ClassCastException.
                    return new ActivityLoginWebAuthBinding((LinearLayout)rootView, tvBack, tvClose, webview);
                }
            }
        }

        // id still names the first view that was not found; for example, if tv_back is found but
        // tv_close is not, the message names tv_close.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
