/*
 * Stand-in for the native side of GameActivity (libFIFAMobileNeon): records the lifecycle,
 * surface, input, inset, URL and permission calls, and counts the render thread's run-loop ticks.
 * The other per-frame calls (missed vsync count, rotation) are left to Robolectric's default, which
 * does nothing.
 */
package com.ixtefen.shadows;

import android.view.Surface;
import android.view.SurfaceView;

import com.ea.ironmonkey.GameActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    /**
     * Shared by every shadowed activity and untouched by NativeCalls.clear, so a test that reads
     * it must reset it itself.
     */
    public static final AtomicInteger ticks = new AtomicInteger();

    /**
     * A tick only bumps the counter and is never passed to record, so ticks do not appear in
     * NativeCalls.calls().
     */
    @Implementation protected void nativeOnRunLoopTick() { ticks.incrementAndGet(); }

    @Implementation protected void nativeOnCreate() { NativeCalls.record("nativeOnCreate"); }
    @Implementation protected void nativeOnStart() { NativeCalls.record("nativeOnStart"); }
    @Implementation protected void nativeOnResume() { NativeCalls.record("nativeOnResume"); }
    @Implementation protected void nativeOnPause() { NativeCalls.record("nativeOnPause"); }
    @Implementation protected void nativeOnStop() { NativeCalls.record("nativeOnStop"); }
    @Implementation protected void nativeOnRestart() { NativeCalls.record("nativeOnRestart"); }
    @Implementation protected void nativeOnDestroy() { NativeCalls.record("nativeOnDestroy"); }
    @Implementation protected void nativeOnMemoryWarning() { NativeCalls.record("nativeOnMemoryWarning"); }
    @Implementation protected void nativeOnTrimMemory(int level) { NativeCalls.record("nativeOnTrimMemory", level); }

    /**
     * Only the two sizes are recorded; the Surface itself is dropped.
     */
    @Implementation protected void nativeSurfaceCreated(Surface surface, int width, int height) {
        NativeCalls.record("nativeSurfaceCreated", width, height);
    }

    @Implementation protected void nativeSurfaceChanged(Surface surface, SurfaceView surfaceView, int prevWidth, int prevHeight, int newWidth, int newHeight) {
        NativeCalls.record("nativeSurfaceChanged", prevWidth, prevHeight, newWidth, newHeight);
    }

    @Implementation protected void nativeSurfaceDestroyed(Surface surface) { NativeCalls.record("nativeSurfaceDestroyed"); }

    @Implementation protected void nativeOnKeyboardHeightChanged(int height) { NativeCalls.record("nativeOnKeyboardHeightChanged", height); }

    @Implementation protected void nativeTouchEvent(SurfaceView surfaceView, int action, int pointerId, float x, float y) {
        NativeCalls.record("nativeTouchEvent", action, pointerId, x, y);
    }

    @Implementation protected void nativeOnPhysicalKeyUp(int keyCode, int scanCode) { NativeCalls.record("nativeOnPhysicalKeyUp", keyCode, scanCode); }

    @Implementation protected void nativeOnPhysicalKeyDown(int keyCode, int scanCode, int repeatCount) {
        NativeCalls.record("nativeOnPhysicalKeyDown", keyCode, scanCode, repeatCount);
    }

    @Implementation protected void nativeOnGameControllerMotion(int controllerIndex, int axisMask, float x, float y) {
        NativeCalls.record("nativeOnGameControllerMotion", controllerIndex, axisMask, x, y);
    }

    @Implementation protected void nativeOnGameControllerButton(int controllerIndex, int buttonCode, int pressure, boolean isDown) {
        NativeCalls.record("nativeOnGameControllerButton", controllerIndex, buttonCode, pressure, isDown);
    }

    @Implementation protected void nativeOnOpenURL(String url) { NativeCalls.record("nativeOnOpenURL", url); }
    @Implementation protected void nativeHandleLaunchURL(String url) { NativeCalls.record("nativeHandleLaunchURL", url); }
    @Implementation protected void nativeOnFocusChanged(boolean hasFocus) { NativeCalls.record("nativeOnFocusChanged", hasFocus); }

    @Implementation protected void nativeOnInsetsChanged(int top, int left, int bottom, int right) {
        NativeCalls.record("nativeOnInsetsChanged", top, left, bottom, right);
    }

    @Implementation protected void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions are joined with commas and results printed as an array, as in
        // nativeOnRequestPermissionsResult(7, a,b, [0, -1]); a null permissions array makes
        // String.join throw.
        NativeCalls.record("nativeOnRequestPermissionsResult", requestCode, String.join(",", permissions), java.util.Arrays.toString(grantResults));
    }
}
