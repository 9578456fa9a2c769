/*
 * Delivers payment results across activities through one buffered coroutine Channel per activity
 * class name, held in a process-wide map. sendResult creates the channel when needed and posts to
 * it without suspending. subscribe launches a collector that drains the same channel in the
 * activity's lifecycle scope. Because either side can create the channel, results sent before
 * anyone subscribes wait in its buffer. observerJobs keeps at most one collector per name and is
 * shared by subscribe and each collector's own cleanup.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Payment result event bus for cross-activity communication.
 *
 * Observers are registered by the caller activity via [subscribe], using the activity's
 * qualified class name as a key, so results sent for that name reach the observer registered
 * for that activity class.
 *
 * Observers run in the lifecycle scope of the registered activity.
 */
object PaymentEventBus {

    /**
     * Channels are never removed from this map, so an undelivered result stays queued for the next
     * subscriber of that class name.
     */
    private val resultMap =
        ConcurrentHashMap<String, Channel<Pair<Result<String>, PaymentEligibility?>>>()

    internal val observerJobs = ConcurrentHashMap<String, Job>()

    /**
     * ConcurrentMap.getOrPut never replaces a channel that is already stored. Its factory may
     * still run during a race, but the stored channel is the one returned.
     */
    internal fun getOrCreateChannel(name: String): Channel<Pair<Result<String>, PaymentEligibility?>> {
        return resultMap.getOrPut(name) { Channel(Channel.BUFFERED) }
    }

    /**
     * Subscribes to payment results sent for the class of [activity].
     *
     * [onResult] is called with the result pair whenever [sendResult] is called with the
     * qualified class name of [activity]. Results sent before [subscribe] is called are
     * buffered and delivered once subscription starts.
     *
     * If [subscribe] is called again for the same activity class (e.g., after a configuration
     * change), the previous subscription Job is cancelled automatically.
     *
     * @param activity The activity to register this observer for.
     * @param onResult Callback invoked with the result pair in the lifecycle scope of [activity].
     */
    fun subscribe(
        activity: Activity,
        onResult: (Pair<Result<String>, PaymentEligibility?>) -> Unit
    ) {
        // Every class without a qualified name, such as an anonymous class, shares the
        // empty-string key.
        val key = activity::class.qualifiedName ?: ""
        val scope = activity.getLifecycleScope()
        // The old job is cancelled before the new one is stored. When the old job's finally block
        // runs, it finds the new job in the map and leaves that entry in place.
        observerJobs[key]?.cancel()
        observerJobs[key] = scope.launch {
            try {
                // The channel is never closed, so collect only ends through cancellation, either
                // by a later subscribe or when the lifecycle scope ends. receiveAsFlow hands each
                // element to a single collector.
                getOrCreateChannel(key).receiveAsFlow().collect { onResult(it) }
            } finally {
                // Remove the entry only if it still belongs to this coroutine
                if (observerJobs[key] == this.coroutineContext[Job]) observerJobs.remove(key)
            }
        }
    }

    /**
     * Posts [result] to the [resultMap] channel for the activity specified by [name].
     *
     * Only the subscriber registered via [subscribe] for the same class name will receive it.
     *
     * @param name The fully qualified class name of the target activity (`Activity::class.qualifiedName`).
     * @param result The payment [Result] to deliver.
     * @param eligibility The [PaymentEligibility] associated with this result, if any.
     */
    @JvmOverloads
    fun sendResult(
        name: String,
        result: Result<String>,
        eligibility: PaymentEligibility? = null
    ) {
        // trySend does not suspend. On a BUFFERED channel it fails once the default buffer of 64
        // is full, and its returned result is not checked here.
        getOrCreateChannel(name).trySend(result to eligibility)
    }

}
