/*
 * Shares a story to the Facebook app by building an ADD_TO_STORY intent and starting it through an
 * activity-result launcher registered when the handler is constructed. share first checks that the
 * app is installed. It then runs a coroutine on the main dispatcher that validates the optional
 * top and bottom colours, attaches the background media and sticker uris, and launches the intent.
 * Each failed check reports one failure to the inherited callback and stops. A successful launch
 * is answered later through onActivityResult, and a null callback makes share do nothing at all.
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
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.exts.isHexColor
import com.ixtefen.sdk.android.exts.setDataAndFileType
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.facebook.exts.setFacebookAppId
import com.ixtefen.sdk.android.share.facebook.exts.setStickerUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareStoryContent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FacebookStoryContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ShareContentHandler<FacebookShareStoryContent>(activity),
    ActivityResultCallback<ActivityResult> {
    /**
     * Registering in a property initializer ties the launcher to construction time, which AndroidX
     * requires before the caller reaches STARTED; this handler passes itself as the result
     * callback.
     */
    private val activityResultLauncher =
        activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            this,
        )

    override fun share(content: FacebookShareStoryContent) {
        // The callback is captured once, so later failures and the launch all report to the same
        // instance.
        val callback = callback ?: return

        if (!AppManager.isInstalled(PlatformType.FACEBOOK)) {
            callback.onResult(
                Result.Failure(
                    CommonError.APP_NOT_INSTALLED.withCauseMessage(null),
                ),
            )
            return
        }

        // Dispatchers.Main.immediate runs the block at once when share is already called on the
        // main thread, instead of posting it to the queue.
        activity.lifecycleScope.launch(context = Dispatchers.Main.immediate) {
            val intent = Intent(INTENT_ACTION)

            // set bg color
            if (!setBackgroundColor(intent, EXTRA_TOP_BACKGROUND_COLOR, content.topBackgroundColor, "Invalid topBackgroundColor")) {
                // setBackgroundColor has already reported the failure, so stopping here keeps the
                // bottom colour unchecked and nothing launched.
                return@launch
            }
            if (!setBackgroundColor(intent, EXTRA_BOTTOM_BACKGROUND_COLOR, content.bottomBackgroundColor, "Invalid bottomBackgroundColor")) {
                return@launch
            }

            // set bg media, falling back to the image when the video has no uri
            val backgroundVideoUri = content.backgroundVideo?.getVideoUri("fb_story_background_video")
            val backgroundUri = backgroundVideoUri
                ?: content.backgroundImage?.getImageUri("fb_story_background_image")

            // The type follows which of the two uris was resolved above.
            val mediaType = if (backgroundVideoUri != null) FileType.VIDEO else FileType.IMAGE
            val dataIntent = intent.setFacebookAppId().setDataAndFileType(backgroundUri, mediaType)

            // sticker
            val stickerUri = content.sticker?.getImageUri("fb_story_sticker")
            dataIntent.setStickerUri(stickerUri)

            // Only a failed launch is forwarded here; a successful launch reports later through
            // onActivityResult, so the callback fires once per share.
            activityResultLauncher.launchSafely(intent)
                .takeIf { it is Result.Failure }
                ?.let { callback.onResult(it) }
        }
    }

    /**
     * Returns true when color is null, adding no extra, or when it passes isHexColor and is stored
     * under key; otherwise it reports INVALID_PARAMETERS carrying errorMessage and returns false,
     * so callers must stop.
     */
    private fun setBackgroundColor(
        intent: Intent,
        key: String,
        color: String?,
        errorMessage: String,
    ): Boolean {
        color?.let {
            if (it.isHexColor()) {
                intent.putExtra(key, it)
            } else {
                callback?.onResult(
                    Result.Failure(
                        CommonError.INVALID_PARAMETERS.withCauseMessage(errorMessage),
                    ),
                )
                return false
            }
        }

        return true
    }

    /**
     * Every result the story activity returns goes through mapToResult, with Result.SUCCESS.data
     * as the payload for the success case.
     */
    override fun onActivityResult(result: ActivityResult) {
        callback?.onResult(result.mapToResult(Result.SUCCESS.data, null))
    }

    companion object {
        private const val INTENT_ACTION = "com.facebook.stories.ADD_TO_STORY"
        private const val EXTRA_TOP_BACKGROUND_COLOR = "top_background_color"
        private const val EXTRA_BOTTOM_BACKGROUND_COLOR = "bottom_background_color"
    }
}
