/*
 * View binding of the <merge> layout garena_sdk_layout_vertical_navigation_bar: inflate adds the
 * bar to the given parent, which is then the binding's root.
 */
package com.ixtefen.sdk.android.webview.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.webview.ui.R;

/**
 * A root that is a parent the caller supplies fits the merge layout: the bar's views are added
 * straight into that parent, so the binding has no view of its own to own.
 */
public final class GarenaSdkLayoutVerticalNavigationBarBinding implements ViewBinding {
    /**
     * This is the parent passed to inflate or bind, not the navigation bar itself; getRoot hands
     * back this container.
     */
    private final ViewGroup rootView;

    /**
     * These are filled only by bind, each non-null, because bind throws before construction if any
     * one lookup fails.
     */
    public final LinearLayout navigationBar;
    public final ImageButton btnBrowser;
    public final ImageButton btnBack;
    public final ImageButton btnForward;
    public final ImageButton btnClose;
    public final ImageButton btnRefresh;

    private GarenaSdkLayoutVerticalNavigationBarBinding(ViewGroup rootView, LinearLayout navigationBar,
            ImageButton btnBrowser, ImageButton btnBack, ImageButton btnForward, ImageButton btnClose,
            ImageButton btnRefresh) {
        this.rootView = rootView;
        this.navigationBar = navigationBar;
        this.btnBrowser = btnBrowser;
        this.btnBack = btnBack;
        this.btnForward = btnForward;
        this.btnClose = btnClose;
        this.btnRefresh = btnRefresh;
    }

    @Override
    public ViewGroup getRoot() {
        return rootView;
    }

    /**
     * The inflater attaches to the parent at once, so a second call adds a second set of buttons
     * to the same parent.
     */
    public static GarenaSdkLayoutVerticalNavigationBarBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A merge layout has no root of its own to return, so inflating without a parent cannot
        // work and is refused before any view is made.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        inflater.inflate(R.layout.garena_sdk_layout_vertical_navigation_bar, parent);
        // Binding the parent finds the views the inflate just added, since findChildViewById
        // searches the parent's children.
        return bind(parent);
    }

    /**
     * The lookups are nested, so the first view that is missing stops the search; the views after
     * it are never searched for.
     */
    public static GarenaSdkLayoutVerticalNavigationBarBinding bind(ViewGroup rootView) {
        // Each lookup sets id first, so a missing view is named in the error.
        int id = R.id.navigation_bar;
        LinearLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
        if (navigationBar != null) {
            id = R.id.btn_browser;
            ImageButton btnBrowser = ViewBindings.findChildViewById(rootView, id);
            if (btnBrowser != null) {
                id = R.id.btn_back;
                ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
                if (btnBack != null) {
                    id = R.id.btn_forward;
                    ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
                    if (btnForward != null) {
                        id = R.id.btn_close;
                        ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
                        if (btnClose != null) {
                            id = R.id.btn_refresh;
                            ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
                            if (btnRefresh != null) {
                                // The constructor is private, so this is the only place a binding
                                // is made, and only once all six views were found.
                                return new GarenaSdkLayoutVerticalNavigationBarBinding(rootView, navigationBar,
                                        btnBrowser, btnBack, btnForward, btnClose, btnRefresh);
                            }
                        }
                    }
                }
            }
        }
        // At this point id still holds the last lookup tried, so for example a missing btn_close
        // is reported by its resource name, not by a number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
