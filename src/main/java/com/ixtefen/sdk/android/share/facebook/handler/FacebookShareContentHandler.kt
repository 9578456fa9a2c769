/*
 * Base for Facebook share handlers that need a Facebook login before sharing. share only starts a
 * login. The login callback set in init passes the pending content to onLoginSuccess, which
 * subclasses override to show a dialog. Subclasses create dialog launchers during construction
 * through createShareLauncher or createMessengerLauncher. Each launcher registers the shared
 * CallbackManager with its dialog, so SDK results map to SUCCESS, USER_CANCELLED or
 * UNSUPPORTED_OPERATION on the handler's callback.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.internal.FacebookDialogBase
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.facebook.FacebookAuthManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareError
import com.ixtefen.sdk.android.share.utils.ShareUtils
import com.facebook.share.model.ShareContent as FacebookShareContent

/**
 * Facebook share content handler
 */
internal abstract class FacebookShareContentHandler<T : ShareContent>(
    private val activity: Activity,
    private val activityResultCaller: ActivityResultCaller
) : ShareContentHandler<T>(activity) {

    /**
     * One CallbackManager is shared by every dialog this handler registers, so all their results
     * route through it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Login runs through this manager; its callback, set in init, decides whether sharing
     * continues.
     */
    private val facebookAuthManager = FacebookAuthManager(activity, activityResultCaller)
    private fun buildShareCallback(): FacebookCallback<Sharer.Result> {
        return object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                callback?.onResult(Result.SUCCESS)
            }

            override fun onCancel() {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            }

            override fun onError(error: FacebookException) {
                if (error is FacebookOperationCanceledException) {
                    // a cancelled operation can also be reported as an error
                    callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
                } else {
                    // The SDK error message is carried as the cause, or an empty string when the
                    // exception has none.
                    callback?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(error.message ?: "")))
                }
            }
        }
    }

    private fun registerForActivityResult(dialog: FacebookDialogBase<FacebookShareContent<*, *>, Sharer.Result>): ActivityResultLauncher<FacebookShareContent<*, *>> {
        dialog.registerCallback(callbackManager, buildShareCallback())
        return activityResultCaller.registerForActivityResult(dialog.createActivityResultContractForShowingDialog(callbackManager)) {
            // Android's RESULT_CANCELED becomes a user cancel here; every other code is left to
            // the dialog callback registered above.
            if (it.resultCode == Activity.RESULT_CANCELED) {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            }
        }
    }

    /**
     * Subclasses call this from a property initializer, so the registration happens while they are
     * constructed.
     */
    protected fun createShareLauncher(): ActivityResultLauncher<FacebookShareContent<*, *>> {
        return ShareDialog(activity).let {
            registerForActivityResult(it)
        }
    }

    protected fun createMessengerLauncher(): ActivityResultLauncher<FacebookShareContent<*, *>> {
        return MessageDialog(activity).let {
            registerForActivityResult(it)
        }
    }

    /**
     * The raw hashtag, which may be null, is normalized by ShareUtils.formatHashtag before the
     * builder uses it.
     */
    protected fun buildHashtag(hashtag: String?): ShareHashtag {
        return ShareHashtag.Builder()
            .setHashtag(ShareUtils.formatHashtag(hashtag))
            .build()
    }

    init {
        facebookAuthManager.setCallback {
            if (it is Result.Success) {
                // content is read from the base ShareContentHandler; if it is null after login,
                // the share fails with SHARE_FAILED instead of calling onLoginSuccess.
                @Suppress("UNCHECKED_CAST")
                (content as? T)?.let { shareContent -> onLoginSuccess(shareContent) } ?: run {
                    callback?.onResult(Result.Failure(ShareError.SHARE_FAILED.withCauseMessage(null)))
                }
            } else {
                // Any login result that is not a Success is treated as a Failure, and its error is
                // passed on.
                callback?.onResult(Result.Failure((it as Result.Failure).error.withCauseMessage(null)))
            }
        }
    }

    override fun share(content: T) {
        // The content parameter is not read here; after login, the callback in init reads the base
        // class's content property.
        facebookAuthManager.login()
    }

    /**
     * Called with the content to share after the Facebook login succeeded.
     */
    internal open fun onLoginSuccess(content: T) {
        // Do nothing
    }
}
