/*
 * Shares one image through the Facebook share dialog once the base class reports a successful
 * login. The dialog launcher is registered while the handler is constructed. onLoginSuccess checks
 * dialog support, then resolves the image to a Uri inside a coroutine in the activity's lifecycle
 * scope, wraps it in photo content and launches it. The outcome arrives through the base class's
 * share callback.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Facebook Image share content handler
 */
internal class FacebookImageContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : FacebookShareContentHandler<FacebookShareImageContent>(activity, activityResultCaller) {

    // create launcher first to register the activity result caller, otherwise will encounter the IllegalStateException
    private val shareLauncher = createShareLauncher()

    override fun onLoginSuccess(content: FacebookShareImageContent) {
        // Without a callback nobody can receive a result, so the share is skipped entirely.
        val shareCallback = callback ?: return
        // Checked before any image work, so an unsupported dialog fails fast with
        // UNSUPPORTED_OPERATION.
        if (!ShareDialog.canShow(SharePhotoContent::class.java)) {
            shareCallback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
            return
        }

        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val imageUri = content.image.getImageUri("fb_share_image")
            // A null Uri means the image could not be resolved, so INVALID_PARAMETERS is reported
            // and the dialog is never shown.
            if (imageUri == null) {
                shareCallback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return@launch
            }
            val photoContent = SharePhotoContent.Builder()
                .addPhoto(SharePhoto.Builder().setImageUrl(imageUri).build())
                .build()
            shareLauncher.launch(photoContent)
        }
    }
}
