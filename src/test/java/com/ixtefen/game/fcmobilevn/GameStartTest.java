/*
 * Checks the state the game reaches once GameTest's setup has launched FifaMainActivity: the
 * activity resumed, the startup native calls recorded, the CA bundle written into the app's data
 * directory and passed to native code, and a Garena login restore attempted.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The start: FifaMainActivity launched as Launcher does. */
public class GameStartTest extends GameTest {
    @Test
    public void gameResumesWithTheSdkStartedTheCaBundleHandedOnAndTheLoginRestoreTried() throws IOException {
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(nativeCalls().containsAll(java.util.Arrays.asList(
                "onAnoSDKIoctl(18, EnableGameReport)", "PreInitialize()", "InitJNIClasses()", "nativeOnCreate()", "nativeOnResume()")));
        String pem = activity.getApplicationInfo().dataDir + "/cacert.pem";
        assertTrue(nativeCalls().contains("NativeSetCertPemFilePath(" + pem + ")"));
        assertTrue(new String(Files.readAllBytes(Paths.get(pem))).startsWith("-----BEGIN CERTIFICATE-----"));
        // The restore finishes in the SDK's background work, so the test keeps idling the main
        // looper until its log line appears instead of asserting at once.
        waitUntil("the login restore", () -> ShadowLog.getLogsForTag("eadp.garena").stream()
                .anyMatch(l -> l.msg.startsWith("GarenaImpl.Startup() restoreLogin result: ")));
    }
}
