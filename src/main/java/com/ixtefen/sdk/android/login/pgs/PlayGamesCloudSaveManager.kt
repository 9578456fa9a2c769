/*
 * Play Games saved games. A game resolves a conflict between a local and a remote copy of a save
 * through ConflictResolverCallback.
 */
package com.ixtefen.sdk.android.login.pgs

import com.google.android.gms.games.snapshot.Snapshot
import com.ixtefen.sdk.android.login.pgs.cloudsave.ResolverCallback

object PlayGamesCloudSaveManager {

    interface ConflictResolverCallback<R> {
        fun onConflict(conflictId: String, local: Snapshot, remote: Snapshot, resolver: ResolverCallback)
    }
}
