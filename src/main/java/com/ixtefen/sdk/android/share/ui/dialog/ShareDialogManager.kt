/*
 * Prepares and opens a share dialog for a fragment. show runs the caller's producer on an IO
 * dispatcher while a loading dialog is displayed, then opens ShareDialog as a child of the
 * fragment, or reports invalid parameters when the producer returns null. setCallback wires the
 * fragment-scoped ShareDialogViewModel, which the dialog also uses, to the callback, so send
 * results and remaining character counts flow back into it. All coroutines run in the fragment's
 * lifecycle scope. setCallback should come before show so that a null-params failure has a
 * callback to reach.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A helper class which prepares share dialog content in background thread.
 */
internal class ShareDialogManager(
    private val fragment: Fragment,
) : CoroutineScope by fragment.lifecycleScope {
    interface Callback : com.ixtefen.sdk.android.Callback<String> {
        suspend fun onSendAsync(content: ShareDialogContent): Result<String>

        /**
         * The default subtracts the text length from the limit and can go negative, e.g. a limit
         * of 280 with 300 characters gives -20.
         */
        fun getRemainingCharCount(text: String, maxCharCount: Int) = maxCharCount - text.length
    }

    /**
     * requireActivity throws if the fragment is not attached when this manager is constructed.
     */
    private val activity: FragmentActivity = fragment.requireActivity()

    /**
     * Keyed to the fragment, so it returns the same ViewModel instance across recreation for as
     * long as the fragment's store lives.
     */
    private val vm: ShareDialogViewModel = ViewModelProvider(fragment)[ShareDialogViewModel::class.java]

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback

        vm.observeResult(fragment) { callback.onResult(it) }
        vm.observeSend(fragment) { content ->
            launch(Dispatchers.Main.immediate) {
                val result = callback.onSendAsync(content)
                vm.setSendResult(result)
            }
        }
        vm.observeTextChanged(fragment) {
            val remainingCharCount = callback.getRemainingCharCount(it.first, it.second)
            vm.setRemainingCharCount(remainingCharCount)
        }
    }

    /**
     * Run [producer] on background thread and show [ShareDialog] with the result.
     */
    fun show(
        producer: suspend () -> ShareDialogParams?,
    ) {
        launch(Dispatchers.Main.immediate) {
            val loading = LoadingDialog(activity).showSafely()
            // The producer runs on IO, and the loading dialog is dismissed once it returns, throws
            // or is cancelled.
            val params = try {
                withContext(MSDKDispatchers.IO) { producer() }
            } finally {
                loading.dismiss()
            }
            if (params == null) {
                // This result is delivered only if a callback has already been set.
                callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return@launch
            } else {
                ShareDialog()
                    .setParams(params)
                    .show(fragment.childFragmentManager)
            }
        }
    }
}
