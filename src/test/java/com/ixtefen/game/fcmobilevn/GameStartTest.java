package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start: FifaMainActivity launched as Launcher does. */
public class GameStartTest extends GameTest {
    @Test
    public void gameResumesWithTheSdkStartedAndTheLoginRestoreTried() {
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(nativeCalls().containsAll(java.util.Arrays.asList(
                "onAnoSDKIoctl(18, EnableGameReport)", "PreInitialize()", "InitJNIClasses()", "nativeOnCreate()", "nativeOnResume()")));
        waitUntil("the login restore", () -> ShadowLog.getLogsForTag("eadp.garena").stream()
                .anyMatch(l -> l.msg.startsWith("GarenaImpl.Startup() restoreLogin result: ")));
    }
}
