/*
 * Broadcasts Events codes to registered observers on the main thread. Delivery is inline when
 * sendEvent is called on the main thread and posted otherwise. An observer that returns FINISHED
 * is dropped after handling that event.
 */
package com.ixtefen.sdk.android.utils

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object EventBus {

    /**
     * Copy-on-write, so register or unregister calls made during a dispatch don't disturb it.
     * Registering the same observer twice keeps one entry.
     */
    private val eventObservers = CopyOnWriteArraySet<Observer>()

    fun sendEvent(@Events event: Int) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            eventObservers.forEach {
                if (it.onEvent(event) == EventResult.FINISHED) eventObservers.remove(it)
            }
        }
    }

    fun register(observer: Observer) {
        eventObservers.add(observer)
    }

    fun unregister(observer: Observer) {
        eventObservers.remove(observer)
    }

    enum class EventResult {
        CONTINUE, FINISHED
    }

    fun interface Observer {
        fun onEvent(@Events event: Int): EventResult
    }
}
