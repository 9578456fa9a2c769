/*
 * Shares a video to Facebook Reels by starting an external activity with a custom intent action
 * rather than an SDK dialog. The launcher is registered during construction, with this class as
 * its result callback. share checks the install state through AppManager, then resolves the video
 * and optional sticker to Uris in a lifecycle coroutine. It builds the intent with the app ID and
 * video type and launches it. Launch failures are reported at once; a later activity result counts
 * as success.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.setDataAndFileType
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.facebook.exts.setFacebookAppId
import com.ixtefen.sdk.android.share.facebook.exts.setStickerUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareReelsContent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Facebook Reels share content handler.
 */
internal class FacebookReelsContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ShareContentHandler<FacebookShareReelsContent>(activity), ActivityResultCallback<ActivityResult> {

    // create launcher first to register the activity result caller, otherwise will encounter the IllegalStateException
    private val activityResultLauncher =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)

    override fun share(content: FacebookShareReelsContent) {
        // The callback is captured once, so the coroutine reports to this same callback even if
        // the property changes meanwhile.
        val delegateCallback = callback ?: return

        if (!AppManager.isInstalled(PlatformType.FACEBOOK)) {
            delegateCallback.onResult(Result.Failure(CommonError.APP_NOT_INSTALLED.withCauseMessage(null)))
            return
        }

        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            // A missing video Uri ends the share with INVALID_PARAMETERS before any intent is
            // built.
            val videoUri = content.video.getVideoUri("fb_reels_video")
            if (videoUri == null) {
                delegateCallback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return@launch
            }
            // A sticker that fails to resolve becomes null, and setStickerUri then leaves out the
            // sticker extra instead of failing the share.
            val shareIntent = Intent(INTENT_ACTION)
                .setFacebookAppId()
                .setDataAndFileType(videoUri, FileType.VIDEO)
                .setStickerUri(content.sticker?.getImageUri("fb_reels_sticker"))
            // Only a failed launch is reported here; a successful launch reports later through
            // onActivityResult.
            val result = activityResultLauncher.launchSafely(shareIntent)
            if (result is Result.Failure) {
                delegateCallback.onResult(result)
            }
        }
    }

    /**
     * The result code is not read, so any return from the Reels activity is reported as SUCCESS.
     */
    override fun onActivityResult(result: ActivityResult) {
        callback?.onResult(Result.SUCCESS)
    }

    companion object {
        private const val INTENT_ACTION = "com.facebook.reels.SHARE_TO_REEL"
    }
}
