/*
 * Coordinates access to Play Games saved games by filename, so that a snapshot is open at most
 * once and is not reopened or deleted while a close is still running. A synchronized map of open
 * names to deferreds, plus a set of names being closed, forms a small state machine. open
 * registers a name, and commitAndClose and discardAndClose first mark it closing and then release
 * it through setClosed, which wakes any waiters. delete refuses open names and marks the name
 * closing until the platform call returns. openSnapshot wraps open and runs conflict resolution
 * through a caller-supplied callback.
 */
package com.ixtefen.sdk.android.login.pgs.cloudsave

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.pgs.PlayGamesCloudSaveManager
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal object CloudSaveCoordinator {

    // Open filenames, each with a deferred that completes once the file is closed
    private val opened = mutableMapOf<String, CompletableDeferred<Unit>>()
    // Filenames that are being closed or deleted
    private val closing = mutableSetOf<String>()

    /**
     * Drops filename from both collections and completes its deferred, which resumes every
     * coroutine suspended in open, delete or discardAndClose. For a name it does not hold it
     * changes nothing, so calling it more than once in a row is harmless.
     */
    @Synchronized
    fun setClosed(filename: String) {
        closing.remove(filename)
        opened.remove(filename)?.complete(Unit)
    }

    @Synchronized
    private fun trySetOpening(filename: String): OpeningResult {
        // A name that is open and not closing is refused outright, and one that is open and
        // closing hands back its deferred so the caller can wait. Any other name is registered as
        // open.
        if (filename in opened) {
            return if (filename in closing) {
                OpeningResult.Closing(opened[filename]!!)
            } else {
                OpeningResult.AlreadyOpen
            }
        }
        // This fresh deferred is the one that setClosed later completes to release waiters.
        opened[filename] = CompletableDeferred()
        return OpeningResult.OK
    }

    private sealed class OpeningResult {
        object OK : OpeningResult()
        class Closing(val waitFor: CompletableDeferred<Unit>) : OpeningResult()
        object AlreadyOpen : OpeningResult()
    }

    /**
     * Returns AlreadyClosed for a name that was never opened, and the existing deferred when
     * another close is already running. Otherwise it marks the name closing, so later openers wait
     * instead of failing.
     */
    @Synchronized
    private fun trySetClosing(filename: String): ClosingState {
        if (filename !in opened) {
            return ClosingState.AlreadyClosed
        }
        if (filename in closing) {
            return ClosingState.Closing(opened[filename]!!)
        }
        closing.add(filename)
        return ClosingState.OK
    }

    /**
     * Refuses a name that is open, returns the deferred for one that is being closed, and
     * otherwise registers the name as open and closing, so openers wait for the delete to end.
     */
    @Synchronized
    private fun trySetDeleting(filename: String): DeleteResult {
        if (filename in opened) {
            if (filename in closing) {
                return DeleteResult.Closing(opened[filename]!!)
            } else {
                return DeleteResult.IsOpen
            }
        }
        opened[filename] = CompletableDeferred()
        closing.add(filename)
        return DeleteResult.OK
    }

    suspend fun discardAndClose(client: SnapshotsClient, snapshot: Snapshot): Result<String> {
        val filename = snapshot.metadata.uniqueName
        // A duplicate discard counts as success: the second caller waits for the first close to
        // finish rather than discarding twice.
        when (val state = trySetClosing(filename)) {
            is ClosingState.AlreadyClosed -> return Result.SUCCESS
            is ClosingState.Closing -> {
                state.waitFor.await()
                return Result.SUCCESS
            }

            is ClosingState.OK -> Unit
        }
        return try {
            when (val result = client.discardAndClose(snapshot).await()) {
                is Result.Success -> Result.SUCCESS
                is Result.Failure -> result
            }
        } finally {
            // NonCancellable lets setClosed run even if the coroutine was cancelled while awaiting
            // the discard, so the name is not left in opened and closing.
            withContext(NonCancellable) {
                setClosed(filename)
            }
        }
    }

    /**
     * Opens the saved game named {@code filename}. If the saved game is being
     * closed, waits for that to finish first. A saved game can only be open
     * once at a time.
     */
    suspend fun open(
        client: SnapshotsClient,
        filename: String,
        createIfNotFound: Boolean
    ): Result<SnapshotsClient.DataOrConflict<Snapshot>> {
        // This becomes true only once this call has registered filename, so a cancellation
        // releases only a registration that this call owns.
        var cleanup = false

        try {
            when (val opening = trySetOpening(filename)) {
                is OpeningResult.AlreadyOpen -> return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "already open")
                is OpeningResult.OK -> Unit
                is OpeningResult.Closing -> {
                    opening.waitFor.await()

                    // The state is checked again after waking because several openers may wait on
                    // the same close. For example, two waiters both resume, the first gets OK and
                    // the second gets AlreadyOpen.
                    when (trySetOpening(filename)) {
                        is OpeningResult.AlreadyOpen -> return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "is closing")
                        is OpeningResult.OK -> Unit
                        is OpeningResult.Closing -> return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "is closing")
                    }
                }
            }
            cleanup = true

            val result = client.open(filename, createIfNotFound)
                .await(CommonError.UNSUPPORTED_OPERATION)
            // A failed open releases the name at once. A successful one stays registered until
            // commitAndClose or discardAndClose releases it.
            if (result is Result.Failure) {
                setClosed(filename)
            }
            return result
        } catch (e: CancellationException) {
            if (cleanup) {
                withContext(NonCancellable) {
                    setClosed(filename)
                }
            }
            throw e
        }

    }

    /**
     * Commits the given {@code snapshot} with the given {@code snapshotMetadataChange}
     * and marks it as closed.
     *
     * @param snapshot A reference to the snapshot to be committed. This must
     * have been the result of a call to {@link SnapshotsClient#open
     * Open}.
     * @param snapshotMetadataChange Metadata about the saved game to be updated.
     */
    suspend fun commitAndClose(
        client: SnapshotsClient,
        snapshot: Snapshot,
        snapshotMetadataChange: SnapshotMetadataChange?
    ): Result<String> {
        val filename = snapshot.metadata.uniqueName

        // Unlike discardAndClose, a commit succeeds only from the OK state, so a duplicate or
        // concurrent commit fails instead of waiting.
        when (trySetClosing(filename)) {
            is ClosingState.AlreadyClosed -> return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "snapshot already closed")
            is ClosingState.Closing -> return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "snapshot is closing")
            is ClosingState.OK -> Unit
        }

        // If await throws, the name is released before the exception is passed on.
        val result = try {
            client.commitAndClose(snapshot, snapshotMetadataChange)
                .await(CommonError.UNSUPPORTED_OPERATION)
        } catch (ex: Throwable) {
            setClosed(filename)
            throw ex
        }
        try {
            Logger.d("CommitAndClose complete, closing $filename")
            return when (result) {
                is Result.Success -> Result.SUCCESS
                is Result.Failure -> result
            }
        } finally {
            setClosed(filename)
        }
    }

    /**
     * Deletes the saved game represented by the given {@code metadata}.
     *
     * @param metaData A reference to the metadata for the saved game to be
     * deleted.
     */
    suspend fun delete(client: SnapshotsClient, metaData: SnapshotMetadata): Result<String> {
        val filename = metaData.uniqueName
        // delete waits at most once for a close in progress. If the name was reopened in the
        // meantime, the second check fails with "is open".
        var result = trySetDeleting(filename)
        if (result is DeleteResult.IsOpen) {
            return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "is open")
        }
        if (result is DeleteResult.Closing) {
            result.waitFor.await()
            result = trySetDeleting(filename)
            if (result !is DeleteResult.OK) {
                return Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "is open")
            }
        }
        return try {
            client.delete(metaData).await()
        } finally {
            // Releases the name that trySetDeleting registered, whether the platform delete
            // succeeded, failed or threw.
            setClosed(filename)
        }
    }

    /**
     * Caps how many times resolveConflict submits a choice before it gives up.
     */
    private const val MAX_CONFLICT_RESOLUTION_ATTEMPTS = 5

    /**
     * Opens the snapshot, creating it if not found, and lets the callback resolve any conflicts
     */
    suspend fun <R> openSnapshot(
        client: SnapshotsClient,
        snapshotName: String,
        callback: PlayGamesCloudSaveManager.ConflictResolverCallback<R>
    ): Result<Snapshot> {
        // createIfNotFound is true, so a missing save is created rather than reported as an error.
        val res = open(client, snapshotName, true)
        if (res is Result.Failure) {
            return res
        }
        res as Result.Success
        if (res.data.isConflict) {
            // A cancelled or failed wait for the user's choice releases the name as well.
            val result = try {
                resolveConflict(client, res.data.conflict, callback)
            } catch (ex: Throwable) {
                setClosed(snapshotName)
                throw ex
            }
            if (result is Result.Failure) {
                setClosed(snapshotName) //close filename will need a new call to open with updated snapshot
            }
            return result
        }
        // A success that carries neither a conflict nor data is reported as an error.
        val snapshot = res.data.data ?: return Result.Failure(CommonError.UNKNOWN_ERROR withCauseMessage "snapshot is null")
        return Result.Success(snapshot)
    }

    private suspend fun resolveConflict(
        client: SnapshotsClient,
        conflict: SnapshotsClient.SnapshotConflict?,
        callback: PlayGamesCloudSaveManager.ConflictResolverCallback<*>
    ): Result<Snapshot> {
        var conflict = conflict ?: return Result.Failure(CommonError.UNKNOWN_ERROR)
        var i = 0
        // Each round asks the callback to choose a snapshot and submits that choice. If the server
        // reports a new conflict, the loop repeats with it. Because i is checked before it is
        // incremented, at most five choices are submitted, and the sixth pass fails with "too many
        // conflicts".
        do {
            if (i == MAX_CONFLICT_RESOLUTION_ATTEMPTS) {
                return Result.Failure(CommonError.UNKNOWN_ERROR withCauseMessage "too many conflicts")
            }
            i++

            val resolveResult = askUserToResolveConflict(conflict, callback)
            if (resolveResult is Result.Failure) {
                return resolveResult
            }
            resolveResult as Result.Success

            val openResult =
                client.resolveConflict(conflict.conflictId, resolveResult.data).await(CommonError.UNSUPPORTED_OPERATION)
            if (openResult is Result.Failure) {
                return openResult
            }

            openResult as Result.Success
            if (openResult.data.isConflict) {
                // A conflict result with no conflict object is treated as an error instead of
                // looping.
                conflict = openResult.data.conflict ?: return Result.Failure(CommonError.UNKNOWN_ERROR)
                continue
            }

            val snapshot = openResult.data.data ?: return Result.Failure(CommonError.UNKNOWN_ERROR withCauseMessage "snapshot is null")
            return Result.Success(snapshot)

        } while (true)
    }

    private suspend fun askUserToResolveConflict(
        conflict: SnapshotsClient.SnapshotConflict,
        callback: PlayGamesCloudSaveManager.ConflictResolverCallback<*>
    ): Result<Snapshot> {
        val local = conflict.snapshot
        val remote = conflict.conflictingSnapshot
        // Suspends until the continuation handed to ResolverCallback is resumed. Cancelling the
        // caller cancels this wait.
        return suspendCancellableCoroutine { cont ->
            val resolveCallback = ResolverCallback(local, remote, cont)
            callback.onConflict(conflict.conflictId, local, remote, resolveCallback)
        }
    }

    /**
     * Outcomes of trySetClosing. Closing carries the deferred of the close already in progress.
     */
    private sealed class ClosingState {
        object OK : ClosingState()
        class Closing(val waitFor: CompletableDeferred<Unit>) : ClosingState()
        object AlreadyClosed : ClosingState()
    }

    /**
     * Outcomes of trySetDeleting. Closing carries the deferred to await before trying again.
     */
    private sealed class DeleteResult {
        object OK : DeleteResult()
        object IsOpen : DeleteResult()
        class Closing(val waitFor: CompletableDeferred<Unit>) : DeleteResult()
    }

}
