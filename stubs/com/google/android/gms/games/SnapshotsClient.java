/*
 * Stand-in for Play Games Services v2's SnapshotsClient (play-services-games-v2): the saved-game
 * calls and the selector's result extras. Nothing in the program makes a client.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

/**
 * Declares only part of the library's interface, which also has load, getSelectSnapshotIntent and
 * an open overload taking a conflict policy.
 */
public interface SnapshotsClient {
    String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound);

    Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange);

    Task<Void> discardAndClose(Snapshot snapshot);

    Task<String> delete(SnapshotMetadata metadata);

    Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot);

    interface DataOrConflict<T> {
        boolean isConflict();

        T getData();

        SnapshotConflict getConflict();
    }

    interface SnapshotConflict {
        String getConflictId();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();
    }
}
