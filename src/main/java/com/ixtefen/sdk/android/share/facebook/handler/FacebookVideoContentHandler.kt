/*
 * Shares a local video as a Facebook video post. share checks AppManager.isInstalled before
 * handing over to the base share. onLoginSuccess checks that the dialog can show video content,
 * then on the main dispatcher resolves the video uri, grants uri permission and launches the share
 * dialog. Each failing step reports once to the callback and stops.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareVideo
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareVideoContent
import com.ixtefen.sdk.android.utils.UriUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FacebookVideoContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<FacebookShareVideoContent>(activity, activityResultCaller) {

    /**
     * Internal rather than private, so code elsewhere in the module can reach the same launcher
     * the share flow uses.
     */
    internal val shareLauncher: ActivityResultLauncher<ShareContent<*, *>> =
        createShareLauncher()

    override fun share(content: FacebookShareVideoContent) {
        // When the check fails the base flow never starts, and APP_NOT_INSTALLED goes to the
        // callback if one is set.
        if (AppManager.isInstalled(PlatformType.FACEBOOK)) {
            super.share(content)
        } else {
            callback?.onResult(
                Result.Failure(
                    CommonError.APP_NOT_INSTALLED.withCauseMessage(null)
                )
            )
        }
    }

    override fun onLoginSuccess(content: FacebookShareVideoContent) {
        val callback = callback ?: return

        // This check runs before the coroutine, so an unsupported video dialog is reported
        // synchronously.
        if (!ShareDialog.canShow(com.facebook.share.model.ShareVideoContent::class.java)) {
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
            return
        }

        activity.lifecycleScope.launch(context = Dispatchers.Main.immediate) {
            val videoUri =
                content.video.getVideoUri("fb_wall_video") ?: run {
                    callback.onResult(
                        Result.Failure(
                            CommonError.INVALID_PARAMETERS.withCauseMessage(null),
                        ),
                    )
                    return@launch
                }
            // Permission is granted before the uri is handed to the share dialog, which reads the
            // video from this local uri.
            UriUtils.grantUriPermission(videoUri, PlatformType.FACEBOOK)

            val fbShareVideo = ShareVideo.Builder().setLocalUrl(videoUri).build()
            val fbShareVideoContent = com.facebook.share.model.ShareVideoContent.Builder()
                .setVideo(fbShareVideo)
                .setShareHashtag(buildHashtag(content.hashtag))
                .build()

            shareLauncher.launch(fbShareVideoContent)
        }
    }
}
