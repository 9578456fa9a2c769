/*
 * Runs a Facebook game request dialog inside a proxy fragment and turns its outcome into an
 * activity result. start puts the GameRequestContent into the fragment arguments and asks
 * ProxyActivity to host the fragment. onCreate reads the content back, registers a launcher tied
 * to the dialog's callback, and launches it. Every outcome goes through setResult, including
 * missing content or an unavailable dialog, and start decodes the carried MSDKError before calling
 * the caller's Callback.
 */
package com.ixtefen.sdk.android.share.facebook.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.gamingservices.GameRequestDialog
import com.facebook.share.model.GameRequestContent
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ProxyActivity
import com.ixtefen.sdk.android.activity.ProxyFragment
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

internal class FacebookFriendsProxyFragment : ProxyFragment() {

    /**
     * Read on every access, and null when the arguments are missing or the stored value is not a
     * GameRequestContent. Android 13 and later use the typed getParcelable; older versions use the
     * untyped one with a safe cast.
     */
    private val content: GameRequestContent?
        get() = arguments?.run {
            if (BuildEnv.Version.isAndroid13orAbove) {
                getParcelable(EXTRA_CONTENT_KEY, GameRequestContent::class.java)
            } else {
                getParcelable(EXTRA_CONTENT_KEY) as? GameRequestContent
            }
        }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = content
        if (content == null) {
            setResult(CommonError.INVALID_PARAMETERS)
            return
        }
        // AndroidX requires result registration before the fragment starts, so the launcher is
        // registered on every creation. It is launched only on a fresh start, so a recreated
        // fragment does not show the dialog a second time.
        val launcher = createGameRequestLauncher()
        if (savedInstanceState == null) {
            launcher?.launch(content)
        }
    }

    private fun createGameRequestLauncher(): ActivityResultLauncher<GameRequestContent>? {
        // When the dialog cannot be shown, the error result is set and null is returned, so
        // onCreate skips the launch.
        if (!GameRequestDialog.canShow()) {
            setResult(CommonError.UNSUPPORTED_OPERATION)
            return null
        }
        val callbackManager: CallbackManager = CallbackManager.Factory.create()
        val gameRequestDialog = GameRequestDialog(this)
        gameRequestDialog.registerCallback(callbackManager, object : FacebookCallback<GameRequestDialog.Result> {

            override fun onSuccess(result: GameRequestDialog.Result) {
                setResult(null)
            }

            override fun onCancel() {
                setResult(CommonError.USER_CANCELLED)
            }

            // A cancellation reported as an exception is treated like onCancel; other errors keep
            // their message as the cause.
            override fun onError(error: FacebookException) {
                if (error is FacebookOperationCanceledException) {
                    setResult(CommonError.USER_CANCELLED)
                } else {
                    setResult(CommonError.UNKNOWN_ERROR withCauseMessage error.message)
                }
            }
        })
        // The contract is built with callbackManager, so the outcome arrives through the
        // FacebookCallback registered above and the launcher's own result lambda stays empty.
        return registerForActivityResult(
            gameRequestDialog.createActivityResultContractForShowingDialog(callbackManager)
        ) {

        }
    }

    /**
     * A null error means success with no data. Any error goes into the intent extras under
     * RESULT_ERROR_KEY, where start reads it back as a Serializable.
     */
    private fun setResult(error: MSDKError?) {
        finish(
            if (error == null) {
                ActivityResult(Activity.RESULT_OK, null)
            } else {
                ActivityResult(
                    Activity.RESULT_CANCELED,
                    Intent().apply {
                        putExtra(RESULT_ERROR_KEY, error)
                    }
                )
            }
        )
    }

    companion object {
        private const val EXTRA_CONTENT_KEY = "EXTRA_CONTENT_KEY"
        private const val RESULT_ERROR_KEY = "RESULT_ERROR_KEY"

        fun start(activity: Activity, content: GameRequestContent, callback: Callback<String?>) {
            val result = ProxyActivity.start(
                activity,
                FacebookFriendsProxyFragment::class.java,
                Bundle().apply {
                    putParcelable(EXTRA_CONTENT_KEY, content)
                }
            ) { result ->
                val error = result.data?.run {
                    if (BuildEnv.Version.isAndroid13orAbove) {
                        getSerializableExtra(RESULT_ERROR_KEY, MSDKError::class.java)
                    } else {
                        getSerializableExtra(RESULT_ERROR_KEY) as? MSDKError
                    }
                }
                callback.onResult(result.mapToResult(Result.SUCCESS.data, error))
            }
            // A failure returned by ProxyActivity.start itself is passed straight to the callback,
            // separately from the result lambda.
            if (result is Result.Failure) {
                callback.onResult(result)
            }
        }
    }
}
