/*
 * Stand-in for Play Games Services v2's Snapshot (play-services-games-v2): a saved game.
 */
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotMetadata getMetadata();
}
