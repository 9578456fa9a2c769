/*
 * Robolectric tests of EventBus observer lifetimes. An observer that answers FINISHED gets one
 * event and is then dropped; one that answers CONTINUE keeps getting events until it is
 * unregistered. Events are sent, then the main looper is idled before checking, since delivery is
 * expected to happen there. EventBus is shared, so each test unregisters any observer it leaves
 * listening.
 */
package com.ixtefen.sdk.android.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    /**
     * Records every event and answers each one with the fixed result it was built with.
     */
    private class Recorder(val result: EventBus.EventResult) : EventBus.Observer {
        val events = mutableListOf<Int>()
        override fun onEvent(event: Int): EventBus.EventResult {
            events += event
            return result
        }
    }

    @Test
    fun finishedObserverIsDroppedAfterOneEventAndContinuingOneKeepsListening() {
        val once = Recorder(EventBus.EventResult.FINISHED)
        val always = Recorder(EventBus.EventResult.CONTINUE)
        EventBus.register(once)
        EventBus.register(always)
        // Registering the same observer twice must not double delivery: the expected list holds
        // each event once.
        EventBus.register(always)

        EventBus.sendEvent(Events.LOGIN)
        EventBus.sendEvent(Events.LOGOUT)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(Events.LOGIN), once.events)
        assertEquals(listOf(Events.LOGIN, Events.LOGOUT), always.events)

        EventBus.unregister(always)
        EventBus.sendEvent(Events.CONFIG_CHANGED)
        ShadowLooper.idleMainLooper()
        // Still two: CONFIG_CHANGED was sent after unregistering, so it reaches neither recorder.
        assertEquals(2, always.events.size)
    }

    @Test
    fun finishingObserverThatRegistersAnotherIsStillDropped() {
        val late = Recorder(EventBus.EventResult.CONTINUE)
        val seen = mutableListOf<Int>()
        EventBus.register {
            seen += it
            // Registered while LOGIN is being delivered, late is expected to get only LOGOUT, and
            // the finishing lambda is still dropped.
            EventBus.register(late)
            EventBus.EventResult.FINISHED
        }

        EventBus.sendEvent(Events.LOGIN)
        EventBus.sendEvent(Events.LOGOUT)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(Events.LOGIN), seen)
        assertEquals(listOf(Events.LOGOUT), late.events)
        EventBus.unregister(late)
    }
}
