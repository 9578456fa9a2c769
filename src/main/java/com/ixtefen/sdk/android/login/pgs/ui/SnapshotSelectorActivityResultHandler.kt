/*
 * Reads what the player chose in the Play Games saved-game selector: an existing save, a new save,
 * or nothing.
 */
package com.ixtefen.sdk.android.login.pgs.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.ixtefen.sdk.android.log.Logger

/**
 * Registered as the result callback of the saved-game selector; it only logs what was picked and
 * hands nothing on.
 */
internal class SnapshotSelectorActivityResultHandler(
    private val activity: Activity,
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        // The one-argument getParcelableExtra is deprecated from API 33, and the suppression
        // covers its use in the last branch.
        @Suppress("DEPRECATION")
        when {
            // A cancelled selector and an OK result without an intent both count as no choice, and
            // checking data here lets the later branches use it as non-null.
            result.resultCode != Activity.RESULT_OK || data == null -> Logger.i("no saved game selected")
            // The new-save extra is checked before the metadata, so a request for a new save is
            // logged without reading any metadata.
            data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW) -> Logger.i("new saved game selected")
            else -> Logger.i("saved game selected: ${data.getParcelableExtra<SnapshotMetadata>(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)?.uniqueName}")
        }
    }
}
