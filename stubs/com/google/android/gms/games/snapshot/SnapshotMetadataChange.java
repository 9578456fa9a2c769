/*
 * Stand-in for Play Games Services v2's SnapshotMetadataChange (play-services-games-v2): changes to
 * a saved game's metadata on commit.
 */
package com.google.android.gms.games.snapshot;

public abstract class SnapshotMetadataChange {}
