package com.ixtefen.sdk.android.widget

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R

/**
 * A spinner over the screen while the SDK waits. It shows only while the configs enable the
 * loading indicator.
 */
class LoadingDialog(context: Context) : BaseDialog(context, R.style.LoadingDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_dialog)
    }

    fun showSafely(cancelable: Boolean = false): LoadingDialog {
        setCancelable(cancelable)
        if (MSDK.getConfigs().loadingIndicatorEnable) {
            showDialogSafely()
        }
        return this
    }

    fun disableDimBackground(): LoadingDialog {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return this
    }
}
