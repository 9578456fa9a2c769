/*
 * Tests the game components that GameActivity passes its callbacks and system services to, each on
 * an activity the shared GameTest set-up launches. The tests cover the screen orientation that
 * follows the system rotation-lock setting, vibration that stops when the game pauses, and
 * component listeners that hear the back press and the retained instance. A last test checks that
 * permission results the activity receives reach its ActivityResultRegistry.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;
import com.ea.ironmonkey.components.VibrationComponent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game components GameActivity fans its callbacks out to, and the callbacks reaching them. */
public class ComponentsTest extends GameTest {
    @Test
    public void rotationFollowsTheSystemRotationLock() {
        // The setting is changed and then the activity is paused and resumed, which the test
        // expects to be enough to apply it: 0 (rotation locked) gives SCREEN_ORIENTATION_LOCKED,
        // and 1 gives sensor landscape.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void vibrationRunsAndStopsWhenTheGamePauses() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        VibrationComponent.GetInstance().vibrate(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The shadow records the requested length, so 300 in gives 300 back, showing the component
        // passes the duration through unchanged.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        controller.pause();
        assertTrue(shadowOf(vibrator).isCancelled());
        // The resume returns the activity to its resumed state after the pause the assertion
        // needed.
        controller.resume();
    }

    @Test
    public void componentsHearTheBackPressAndTheRetainedInstance() {
        List<String> heard = new ArrayList<>();
        GameComponent listener = new GameComponent() {
            @Override public void onBackPressed() { heard.add("back"); }
            @Override public void onRetainNonConfigurationInstance() { heard.add("retain"); }
        };
        // ComponentManager is a shared instance, so the listener is removed in the finally block;
        // otherwise it would keep hearing callbacks in later tests.
        ComponentManager.getInstance().add(listener);
        try {
            activity.onBackPressed();
            activity.onRetainCustomNonConfigurationInstance();
            // The list keeps the order of the calls, so the assertion checks each callback fired
            // once and in the order made.
            assertEquals(Arrays.asList("back", "retain"), heard);
        } finally {
            ComponentManager.getInstance().remove(listener);
        }
    }

    @Test
    public void permissionResultsReachTheActivityResultRegistry() {
        Boolean[] granted = {null};
        ActivityResultLauncher<String> launcher = activity.getActivityResultRegistry()
                .register("microphone", new ActivityResultContracts.RequestPermission(), g -> granted[0] = g);
        launcher.launch(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The request code and permissions are taken from the request the launcher really made, so
        // the result matches the code the registry is waiting for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, granted[0]);
    }
}
