/*
 * Finds a dialog's activity and shows the dialog only while that activity is alive, returning
 * whether it was shown.
 */
package com.ixtefen.sdk.android.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import com.ixtefen.sdk.android.exts.whenDestroy

/**
 * The SDK's plain dialog.
 */
open class BaseDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId)

fun Dialog.getActivity(): Activity? {
    // Dialog already knows its owner
    ownerActivity?.let { return it }

    // Otherwise walk the context chain
    var current: Context = context
    // Activity is itself a ContextWrapper, so the loop stops at the first activity or at a
    // non-wrapper context.
    while (current is ContextWrapper) {
        if (current is Activity) {
            return current
        }
        current = current.baseContext
    }
    return null
}

fun Dialog.showDialogSafely(): Boolean {
    val activity: Activity = getActivity() ?: return false
    if (activity.isFinishing || activity.isDestroyed) {
        return false
    }
    activity.whenDestroy {
        dismiss()
        (this as? LifecycleDialog)?.destroy()
    }

    // Any exception from show() yields false instead of propagating.
    return runCatching {
        show()
        true
    }.getOrDefault(false)
}
