/*
 * Stand-in for Play Games Services v2's SnapshotMetadata (play-services-games-v2): a saved game's
 * name.
 */
package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

public interface SnapshotMetadata extends Parcelable {
    String getUniqueName();
}
