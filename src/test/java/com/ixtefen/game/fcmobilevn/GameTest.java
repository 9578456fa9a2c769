package com.ixtefen.game.fcmobilevn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ixtefen.sdk.android.deviceId.DeviceIdManager;
import com.ixtefen.sdk.android.payment.PlayServicesAvailable;
import com.ixtefen.shadows.NativeCalls;
import com.ixtefen.shadows.ShadowFifaMainActivity;
import com.ixtefen.shadows.ShadowGameActivity;
import com.ixtefen.shadows.ShadowGarenaImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the game as Launcher does before each test, with the native side's answers at their defaults, and ends it after. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesAvailable.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public abstract class GameTest {
    protected ActivityController<FifaMainActivity> controller;
    protected FifaMainActivity activity;

    @Before
    public void startGame() {
        NativeCalls.clear();
        ShadowGameActivity.ticks.set(0);
        ShadowFifaMainActivity.inHomeMenu = true;
        ShadowFifaMainActivity.backMovesTaskToBack = false;
        ShadowGarenaImpl.prodBuild = false;
        clearFileProviderPaths();
        beforeLaunch();
        controller = Launcher.launch();
        activity = controller.get();
    }

    /**
     * FileProvider keeps the roots it read in a static cache, while Robolectric gives each test
     * its own data directories.
     */
    private static void clearFileProviderPaths() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the device holds before the game starts. */
    protected void beforeLaunch() {
    }

    @After
    public void endGame() {
        // The SDK fetches or refreshes the device id in the background; it must not stay half done.
        waitUntil("the device id", () -> !DeviceIdManager.INSTANCE.getDeviceIdMutex$fcmobilevn().isLocked());
        controller.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> nativeCalls() {
        return NativeCalls.calls();
    }

    /** Lets the main looper and the SDK's background work run until condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForNativeCall(String call) {
        waitUntil(call, () -> nativeCalls().contains(call));
    }
}
