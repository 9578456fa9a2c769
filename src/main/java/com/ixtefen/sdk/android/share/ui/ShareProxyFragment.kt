/*
 * Runs a share request inside a proxy screen and delivers its outcome to a `Callback<String>`.
 * `share` packs the platform type and content into arguments and starts `ProxyActivity` hosting
 * this fragment. The fragment builds a handler from the factory and starts sharing once. The
 * handler calls back into `onResult`, which turns the outcome into an activity result. The
 * launcher's `activityResult` lambda then reads any `MSDKError` back from the intent and reports
 * it to the caller.
 */
package com.ixtefen.sdk.android.share.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ProxyActivity
import com.ixtefen.sdk.android.activity.ProxyFragment
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareContentOwner
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.ShareContent

internal class ShareProxyFragment : ProxyFragment(), ShareContentOwner {
    companion object {
        private const val EXTRA_PLATFORM_TYPE_KEY = "EXTRA_PLATFORM_TYPE_KEY"

        private const val EXTRA_CONTENT_KEY = "EXTRA_CONTENT_KEY"

        private const val RESULT_ERROR_KEY = "RESULT_ERROR_KEY"

        /**
         * The callback fires exactly once per path: either through `activityResult` when the proxy
         * finishes, or directly when `ProxyActivity.start` itself returns a failure.
         */
        fun share(
            activity: Activity,
            platformType: Int,
            content: ShareContent,
            callback: Callback<String>
        ) {
            val result = ProxyActivity.start(
                activity,
                ShareProxyFragment::class.java,
                Bundle().apply {
                    putInt(EXTRA_PLATFORM_TYPE_KEY, platformType)
                    putParcelable(EXTRA_CONTENT_KEY, content)
                },
                activityResult = {
                    callback.onResult(
                        it.mapToResult(
                            Result.SUCCESS.data,
                            it.data?.run {
                                // On Android 13 and above the typed `getSerializableExtra`
                                // overload is used; older versions cast the untyped result, which
                                // yields null when the extra is absent or of another type.
                                if (BuildEnv.Version.isAndroid13orAbove()) {
                                    getSerializableExtra(RESULT_ERROR_KEY, MSDKError::class.java)
                                } else {
                                    getSerializableExtra(RESULT_ERROR_KEY) as? MSDKError
                                }
                            }
                        )
                    )
                }
            )
            // A failed start means no proxy screen will run, so the failure is reported here
            // instead.
            if (result is Result.Failure) {
                callback.onResult(result)
            }
        }
    }

    /**
     * Kept only between creation and `onResult`, which clears it before finishing.
     */
    private var activeHandler: ShareContentHandler<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // `getInt` returns 0 when the key is missing, so 0 serves as the "no platform" marker
        // alongside missing arguments.
        val platformType = arguments?.getInt(EXTRA_PLATFORM_TYPE_KEY) ?: PlatformType.UNKNOWN
        val content = content
        if (platformType == PlatformType.UNKNOWN || content == null) {
            onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
            return
        }

        val activeHandler = ShareHandlersFactory.getShareContentHandler(
            requireActivity(),
            this,
            platformType,
            content
        )
        // Stored before the null check, so a failed lookup leaves the field null.
        this.activeHandler = activeHandler
        if (activeHandler == null) {
            onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
            return
        }
        // Sharing starts only on first creation; after recreation from saved state the handler is
        // rebuilt but not re-triggered, so the share is not launched twice.
        if (savedInstanceState == null) {
            activeHandler.share(content)
        }
    }

    override val content: ShareContent?
        get() {
            return arguments?.run {
                if (BuildEnv.Version.isAndroid13orAbove()) {
                    getParcelable(EXTRA_CONTENT_KEY, ShareContent::class.java)
                } else {
                    getParcelable<Parcelable>(EXTRA_CONTENT_KEY) as? ShareContent
                }
            }
        }

    /**
     * Success finishes with `RESULT_OK` and no data. Failure finishes with `RESULT_CANCELED` and
     * the error stored under `RESULT_ERROR_KEY`, which is the key the launcher reads back in
     * `share`.
     */
    override fun onResult(result: Result<String>) {
        val activityResult = when (result) {
            is Result.Success -> {
                ActivityResult(Activity.RESULT_OK, null)
            }
            is Result.Failure -> {
                ActivityResult(
                    Activity.RESULT_CANCELED,
                    Intent().putExtra(RESULT_ERROR_KEY, result.error)
                )
            }
        }
        activeHandler = null
        finish(activityResult)
    }
}
