/*
 * Opens a URL in a Custom Tab and turns what follows into a result for the listener. A deep link
 * arriving as a new intent gives success with the link, returning without one gives a cancel, and
 * a failed launch gives a failure. A state machine in the companion object tracks this; open, the
 * owner's pause and resume, and the new-intent listener all move it. Because the state lives in
 * the companion, all instances share it. Call setListener before open so the observers are in
 * place when the tab covers the host and when it returns.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.util.Consumer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.utils.PackageManagerUtils

/**
 * A manager for launching and handling the result of a custom tab.
 */
class CustomTabsManager(private val activity: Activity) {

    interface Listener : Callback<String> {
        /**
         * A callback that will be triggered after a custom tab launches when users manually
         * cancel the operation.
         */
        fun onCanceled() {}
    }

    @Target(
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.LOCAL_VARIABLE
    )
    /**
     * Source-only marker for values holding one of the state constants below; it has no runtime
     * effect.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class CustomTabsState

    companion object {
        fun isSupport(context: Context): Boolean {
            return getCustomTabsPackage(context) != null
        }

        /**
         * Any exception while querying makes this return null, so the lookup simply finds no
         * package.
         */
        private fun getCustomTabsPackageFallback(context: Context): String? = try {
            val pm: PackageManager = context.packageManager
            // Intent that any browser able to view an http url can handle.
            val activityIntent: Intent = Intent().setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null))

            val resolvedActivityList = PackageManagerUtils.queryIntentActivities(activityIntent, 0)

            // Find the first of them that also provides a custom tabs service.
            val packagesSupportingCustomTabs: ArrayList<ResolveInfo> = arrayListOf()
            // Stops at the first browsable handler that also resolves the custom tabs connection
            // service. The list therefore holds at most one entry, chosen by the package manager's
            // order.
            for (info: ResolveInfo in resolvedActivityList) {
                val serviceIntent = Intent()
                serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                serviceIntent.setPackage(info.activityInfo.packageName)
                if (pm.resolveService(serviceIntent, 0) != null) {
                    packagesSupportingCustomTabs.add(info)
                    break
                }
            }
            packagesSupportingCustomTabs.firstOrNull()?.activityInfo?.packageName
        } catch (e: Exception) {
            null
        }

        private fun getCustomTabsPackage(context: Context): String? {
            // Asks the androidx helper first; the manual browser scan runs only when that finds
            // nothing.
            return when (val result = CustomTabsClient.getPackageName(context, null)) {
                null -> getCustomTabsPackageFallback(context)
                else -> result
            }
        }

        /**
         * Goes PENDING_OPEN after a launch, OPENED on pause and RESUMED on the next resume. It
         * then becomes DEEP_LINK_TRIGGERED on a link, or NOT_OPEN on failure or cancel.
         */
        @CustomTabsState
        private var state = NOT_OPEN

        private const val PENDING_OPEN = 0
        private const val OPENED = 1
        private const val NOT_OPEN = 2
        private const val DEEP_LINK_TRIGGERED = 3
        private const val RESUMED = 4
    }

    private var listener: Listener? = null
    private var listenerLifecycleOwner: LifecycleOwner? = null

    /**
     * Undoes both registrations made in setListener and drops the listener.
     */
    private fun clear() {
        (activity as? ComponentActivity)?.removeOnNewIntentListener(newIntentListener)
        listenerLifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        listenerLifecycleOwner = null
        listener = null
    }

    private fun buildSimpleStyleIntentBuilder(): CustomTabsIntent.Builder {
        return CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)
            .setBackgroundInteractionEnabled(false)
    }

    /**
     * In order to get the result when the custom tab finishes, call [setListener]
     * before calling this function.
     *
     * The custom tab UI is launched with [CustomTabsIntent.launchUrl]. If [intentBuilder]
     * is not given, a simple style is used without share, bookmarks and download buttons.
     */
    fun open(
        url: String, intentBuilder: CustomTabsIntent.Builder? = buildSimpleStyleIntentBuilder()
    ) {
        // On failure the listener, if set, gets the failure at once. Success only marks the launch
        // as pending.
        when (val result = open(url, intentBuilder?.build())) {
            is Result.Success -> state = PENDING_OPEN
            is Result.Failure -> {
                state = NOT_OPEN
                listener?.onResult(result)
            }
        }
    }

    fun setListener(lifecycleOwner: LifecycleOwner, listener: Listener) {
        // Clearing first means a second call replaces the earlier listener and observers rather
        // than stacking them.
        clear()
        this.listener = listener
        this.listenerLifecycleOwner = lifecycleOwner
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        (activity as? ComponentActivity)?.addOnNewIntentListener(newIntentListener)
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            // A pause while a launch is pending is taken as the tab now covering the host.
            if (state == PENDING_OPEN) {
                state = OPENED
            }
        }

        override fun onResume(owner: LifecycleOwner) {
            if (state == OPENED) {
                // A deep link may arrive after onResume(); report a cancel only if
                // none has arrived within the delay.
                state = RESUMED
                // Example: resume at t=0 and a link at t=200 ms leaves DEEP_LINK_TRIGGERED, so
                // this check fails and only success is reported. A link at t=600 ms comes after
                // the cancel and is ignored, because the state is then NOT_OPEN.
                activity.window.decorView.postDelayed({
                    if (state == RESUMED) {
                        listener?.onCanceled()
                        state = NOT_OPEN
                    }
                }, 500)
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            clear()
        }
    }

    fun open(url: String, intent: CustomTabsIntent?): Result<String> {
        return try {
            val customTabsPackage = getCustomTabsPackage(activity)
            if (customTabsPackage == null) {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION)
            } else {
                // A null intent falls back to a default tab, and setPackage limits the launch to
                // the detected package.
                val customTabsIntent = intent ?: CustomTabsIntent.Builder().build()
                customTabsIntent.intent.setPackage(customTabsPackage)
                customTabsIntent.launchUrl(activity, Uri.parse(url))
                Result.SUCCESS
            }
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException becomes a failure result; SUCCESS is returned as soon
            // as launchUrl returns.
            Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
        }
    }

    /**
     * A single instance is kept so that clear removes the same Consumer that setListener added.
     */
    private val newIntentListener = buildOnNewIntentListener()

    private fun buildOnNewIntentListener(): Consumer<Intent> {
        return Consumer<Intent>(::onNewIntent)
    }

    private fun onNewIntent(intent: Intent) {
        when (state) {
            // Intents arriving in NOT_OPEN or after a link were already handled are ignored.
            PENDING_OPEN, OPENED, RESUMED -> {
                val action: String? = intent.action
                val data: Uri? = intent.data

                // Only a VIEW intent with data counts, and its URI string is the success value.
                // Setting the state first makes the pending cancel check fail.
                if (Intent.ACTION_VIEW == action && data != null) {
                    state = DEEP_LINK_TRIGGERED
                    listener?.onResult(Result.Success(data.toString()))
                }
            }
        }
    }
}
