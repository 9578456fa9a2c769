/*
 * Hosts a Play Games system screen (achievements, one or all leaderboards, or the saved-game
 * selector) inside an SDK activity so its result returns through the SDK. Each companion entry
 * point packs a type tag and the screen's Intent into extras and starts this activity with a
 * result callback. On first creation the activity checks the tag, launches the wrapped Intent
 * through an Activity Result launcher and finishes with that result. A missing or unknown tag, a
 * missing Intent or a back press cancels instead.
 */
package com.ixtefen.sdk.android.login.pgs.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.activity.CompatActivity
import com.ixtefen.sdk.android.exts.onBackPressed

internal class PlayGamesProxyActivity : CompatActivity() {

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; the wrapped screen's result is passed straight to finish.
     */
    private val pgsUiLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        finish(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressed {
            cancel()
        }
        // Only on a fresh start: after recreation the wrapped screen is already running and its
        // result still arrives through pgsUiLauncher, so launching again would open it twice.
        if (savedInstanceState == null) {
            val type = intent.getStringExtra(KEY_TYPE)
            if (type == null) {
                cancel()
                return
            }
            // Android 13 adds a typed getParcelableExtra; older versions use the untyped one with
            // a safe cast, so an extra that is not an Intent becomes null and cancels.
            val intent = if (BuildEnv.Version.isAndroid13orAbove()) {
                intent.getParcelableExtra(KEY_INTENT, Intent::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>(KEY_INTENT) as? Intent
            }
            if (intent != null) {
                // The four known types are all handled alike, so the tag only gates the launch.
                when (type) {
                    TYPE_ACHIEVEMENTS,
                    TYPE_LEADERBOARD_SINGLE,
                    TYPE_LEADERBOARD_ALL,
                    TYPE_SAVE_GAME -> {
                        pgsUiLauncher.launch(intent)
                    }

                    else -> {
                        cancel()
                    }
                }
            } else {
                cancel()
            }
        }
    }

    companion object {

        private const val KEY_TYPE = "type"
        private const val KEY_INTENT = "intent"

        private const val TYPE_ACHIEVEMENTS = "achievements"
        private const val TYPE_LEADERBOARD_SINGLE = "leaderboard_single"
        private const val TYPE_LEADERBOARD_ALL = "leaderboard_all"
        private const val TYPE_SAVE_GAME = "save"

        fun showAchievements(activity: Activity, intent: Intent) {
            start(
                activity = activity,
                type = TYPE_ACHIEVEMENTS,
                intent = intent,
                callback = {}
            )
        }

        fun showLeaderboard(activity: Activity, intent: Intent) {
            start(
                activity = activity,
                type = TYPE_LEADERBOARD_SINGLE,
                intent = intent,
                callback = {}
            )
        }

        fun showAllLeaderboards(activity: Activity, intent: Intent) {
            start(
                activity = activity,
                type = TYPE_LEADERBOARD_ALL,
                intent = intent,
                callback = {}
            )
        }

        /**
         * The only entry point with a real callback; the other three pass an empty lambda and
         * ignore the proxy's result.
         */
        fun displaySnapshotSelectorSystemUI(
            activity: Activity,
            intent: Intent,
        ) {
            start(
                activity = activity,
                type = TYPE_SAVE_GAME,
                intent = intent,
                callback = SnapshotSelectorActivityResultHandler(activity)
            )
        }

        private fun start(
            activity: Activity,
            type: String,
            intent: Intent,
            callback: ActivityResultCallback<ActivityResult>
        ) {
            val pgIntent = Intent(activity, PlayGamesProxyActivity::class.java).apply {
                putExtra(KEY_TYPE, type)
                putExtra(KEY_INTENT, intent)
            }
            CompatActivity.startActivityForResult(activity, pgIntent, callback)
        }
    }
}
