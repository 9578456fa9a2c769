/*
 * The answer to one saved-game conflict: keep the local copy, keep the remote copy, or give up.
 * Only the first answer counts.
 */
package com.ixtefen.sdk.android.login.pgs.cloudsave

import com.google.android.gms.games.snapshot.Snapshot
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ResolverCallback internal constructor(
    private val local: Snapshot,
    private val remote: Snapshot,
    private val cont: CancellableContinuation<Result<Snapshot>>,
) {
    fun useLocal() = resume(Result.Success(local))

    fun useRemote() = resume(Result.Success(remote))

    fun cancel() = resume(Result.Failure(CommonError.USER_CANCELLED withCauseMessage "conflict not resolved"))

    private fun resume(result: Result<Snapshot>) {
        if (cont.isActive) cont.resume(result)
    }
}
