/*
 * Tests the services GameActivity offers native code and the input it passes on, each on an
 * activity launched by the shared GameTest set-up. The services include blocking dialogs and text
 * prompts, device and battery info, window flags, display modes, permissions, links, restart and
 * exit. Calls native code makes off the UI thread are run that way here too, through offUiThread
 * or a plain thread, and idle() then runs what the activity posted to the main looper. Input tests
 * send touch, key, gamepad and joystick events and read the native calls they cause from
 * nativeCalls(). The last test checks that the render thread was created and ticks, counted by the
 * activity shadow.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ea.ironmonkey.ExitActivity;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.GameController;
import com.ixtefen.shadows.ShadowGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Services GameActivity gives native code, and the input it passes on. */
public class GameActivityJobsTest extends GameTest {
    /** A screen with a 60 Hz and a 120 Hz mode at its resolution. */
    @Override
    protected void beforeLaunch() {
        // The two modes keep the current resolution and differ only in rate, with ids 1 for 60 Hz
        // and 2 for 120 Hz; they must be set in beforeLaunch so the activity sees them when it
        // starts.
        Display.Mode mode = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, mode.getPhysicalWidth(), mode.getPhysicalHeight(), 60f),
                new Display.Mode(2, mode.getPhysicalWidth(), mode.getPhysicalHeight(), 120f));
    }

    /** Runs a blocking dialog call as native code does, off the UI thread, until its dialog shows. */
    private <T> FutureTask<T> offUiThread(Callable<T> call) {
        // ShowMessage and ShowTextPrompt block until a button is chosen, so running them on the
        // test thread would hang it; a separate thread lets the test click the button.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Waiting for the dialog makes sure getLatestAlertDialog returns this call's dialog before
        // the test acts on it.
        waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return task;
    }

    @Test
    public void showMessageBlocksUntilAButtonIsChosen() throws Exception {
        FutureTask<Integer> shown = offUiThread(() -> activity.ShowMessage("Quit the match?", new String[] {"Yes", "No"}, false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // With buttons Yes and No, the negative button is No, the second entry, so the call
        // returns its index 1.
        assertEquals(1, (int) shown.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void textPromptReturnsTheTypedText() throws Exception {
        FutureTask<Integer> shown = offUiThread(() -> activity.ShowTextPrompt("Player", "Your name", new String[] {"OK", "Cancel"}, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Minh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button is OK, index 0, and the typed text is read back afterwards through
        // GetTextPrompt.
        assertEquals(0, (int) shown.get(5, TimeUnit.SECONDS));
        assertEquals("Minh", activity.GetTextPrompt());
    }

    @Test
    public void textPromptWithOneButtonReturnsTheTypedText() throws Exception {
        FutureTask<Integer> shown = offUiThread(() -> activity.ShowTextPrompt("Player", "Your name", new String[] {"OK"}, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Minh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A prompt with one button still puts it on the positive side, so it returns 0 and keeps
        // the text just like the two-button case.
        assertEquals(0, (int) shown.get(5, TimeUnit.SECONDS));
        assertEquals("Minh", activity.GetTextPrompt());
    }

    @Test
    public void pausingReleasesAWaitingDialogWithTheNegativeAnswer() throws Exception {
        FutureTask<Integer> shown = offUiThread(() -> activity.ShowMessage("Wait", new String[] {"OK"}, false));
        controller.pause();
        // Pausing frees the blocked caller with DialogInterface.BUTTON_NEGATIVE, which is -2, not
        // a button index, so native code can tell it from a choice.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) shown.get(5, TimeUnit.SECONDS));
        controller.resume();
    }

    @Test
    public void deviceAndAppInfo() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", GameActivity.getMyDeviceId());
        assertTrue(activity.getTotalMemory() > 0);
        assertTrue(GameActivity.getFreeSpaceAtPathMB(activity.getFilesDir().getPath()) >= 0);
        // The expansion file name is built as main, then the version, then the package name, with
        // the obb ending.
        assertEquals("main.12." + activity.getPackageName() + ".obb", activity.getExpansionAPKFileName(activity, true, 12));
        assertTrue(activity.getScreenRealSize().x > 0);

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        // The battery values come from this sticky broadcast, which the getters read back later.
        activity.sendStickyBroadcast(battery);
        // Level 45 over scale 100 gives 0.45, and temperature 315 in tenths of a degree gives
        // 31.5.
        assertEquals(0.45f, activity.getBatteryLevel(), 0.0001f);
        assertEquals(31.5f, activity.getBatteryTemperature(), 0.0001f);
        assertTrue(activity.isBatteryCharging());
    }

    @Test
    public void screenDimAndLockSwitchTheWindowFlags() {
        activity.SetScreenDimEnabled(true);
        activity.SetScreenLockEnabled(false);
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        // Enabling screen dim is expected to clear keep-screen-on, and disabling the lock to clear
        // allow-lock-while-screen-on.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    @Test
    public void displayModeChosenByNativeCodeReachesTheWindow() throws Exception {
        // Native code calls setIs90Hz from its own thread, so the test does the same and waits for
        // it before letting the posted change run.
        Thread nativeThread = new Thread(() -> activity.setIs90Hz(false));
        nativeThread.start();
        nativeThread.join();
        idle();
        // False is expected to pick the 60 Hz mode, id 1 of the two set in beforeLaunch.
        assertEquals(1, activity.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.preferredDisplayModeId);
    }

    @Test
    public void permissionRequestedByNativeCodeReportsItsResultToNativeCode() {
        assertFalse(activity.hasPermission(Manifest.permission.RECORD_AUDIO));
        activity.requestPermission(Manifest.permission.RECORD_AUDIO, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The request code 7 the caller chose passes through to native code, with the result array
        // holding 0, which is PERMISSION_GRANTED.
        assertTrue(nativeCalls().contains("nativeOnRequestPermissionsResult(7, android.permission.RECORD_AUDIO, [0])"));
    }

    @Test
    public void checkAndRequestPermissionAsksOnlyWhenNotGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        assertFalse(activity.checkAndRequestPermission(Manifest.permission.VIBRATE));
        // The result is false for a permission already granted and true when a request had to be
        // made.
        assertTrue(activity.checkAndRequestPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void openURLWithTheGameSchemeStartsANewTask() {
        activity.openURL("gmr://match/42");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("gmr://match/42"), view.getData());
        // The flags are compared exactly, so the intent must carry NEW_TASK and SINGLE_TOP and
        // nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, view.getFlags());
    }

    @Test
    public void storeAndSettingsPages() {
        activity.OpenAppStore();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.OpenSystemSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void restartSchedulesTheLaunchIntentWithItsExtras() {
        // The array holds key and value pairs, so mode and safe become one extra named mode with
        // the value safe.
        activity.restartApplication(new String[] {"mode", "safe"});
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowPendingIntent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation);
        assertEquals("safe", restart.getSavedIntent().getStringExtra("mode"));
        // The restart intent is read from the alarm's pending intent, which must be immutable.
        assertTrue(restart.isImmutable());
    }

    @Test
    public void exitStartsTheExitActivityOnAClearedTaskWhichEndsTheProcess() {
        activity.exitApplication();
        // The exit intent is started from the application, so the test reads it there and not from
        // the activity.
        Intent exit = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Creating the exit activity is enough for it to finish and kill its own process, as the
        // test expects.
        ExitActivity exitActivity = Robolectric.buildActivity(ExitActivity.class, exit).create().get();
        assertTrue(exitActivity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void roundedScreenCornersReachNativeAsSideInsets() {
        Settings.Secure.putFloat(activity.getContentResolver(), "sysui_rounded_size", 16f);
        activity.initalise();
        // The rounded size is in dp, so it is scaled by the display density and rounded, and the
        // result is expected as the second and fourth inset values.
        int px = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        assertTrue(nativeCalls().contains("nativeOnInsetsChanged(0, " + px + ", 0, " + px + ")"));
    }

    @Test
    public void keyboardShowsForTheSurface() {
        activity.showKeyboard();
        idle();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity.hideKeyboard();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void typedTextReachesNativeAsKeys() {
        activity.showKeyboard();
        idle();
        // Text is committed through the input connection of the game surface, the view the
        // keyboard was shown for.
        InputConnection input = activity.getSurfaceView().onCreateInputConnection(new EditorInfo());
        input.commitText("a", 1);
        input.commitText("7", 1);
        idle();
        // Each character becomes a key down and up pair with Android key codes, 29 for A and 14
        // for 7, with zero scan code.
        assertTrue(nativeCalls().toString(), nativeCalls().containsAll(java.util.Arrays.asList(
                "nativeOnPhysicalKeyDown(29, 0, 0)", "nativeOnPhysicalKeyUp(29, 0)", "nativeOnPhysicalKeyDown(14, 0, 0)", "nativeOnPhysicalKeyUp(14, 0)")));
    }

    @Test
    public void touchesOfPointersThatWentDownReachNative() {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        MotionEvent up = MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 12f, 22f, 0);
        activity.onTouch(activity.getSurfaceView(), down);
        activity.onTouch(activity.getSurfaceView(), up);
        // The first value is the action, 0 for down and 1 for up, then the pointer id and the
        // coordinates as given.
        assertTrue(nativeCalls().containsAll(java.util.Arrays.asList("nativeTouchEvent(0, 0, 10.0, 20.0)", "nativeTouchEvent(1, 0, 12.0, 22.0)")));
    }

    @Test
    public void keyboardKeysGoDownAndUpThroughThePhysicalKeyPath() {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30, 0, InputDevice.SOURCE_KEYBOARD);
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30, 0, InputDevice.SOURCE_KEYBOARD);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, up));
        // The scan code 30 set in the events is passed to native code after the key code 29.
        assertTrue(nativeCalls().containsAll(java.util.Arrays.asList("nativeOnPhysicalKeyDown(29, 30, 0)", "nativeOnPhysicalKeyUp(29, 30)")));
    }

    @Test
    public void backKeyReachesTheBackPress() {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_KEYBOARD);
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_KEYBOARD);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        // The back key sent through dispatchKeyEvent reaches the same back-press path, shown by
        // the home-menu query.
        assertTrue(nativeCalls().contains("NativeAreWeInHomeMenu()"));
    }

    @Test
    public void gamepadDpadKeyBecomesAControllerButton() {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, down));
        // The event comes from device 5 but is expected at controller 0, and DPAD_UP maps to the
        // controller's up button.
        assertTrue(nativeCalls().contains("nativeOnGameControllerButton(0, " + GameController.BUTTON_DPAD_UP + ", 0, true)"));
    }

    @Test
    public void joystickSticksAndHatReachNativeWhenTheyMove() {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.75f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(activity.onGenericMotionEvent(move));
        // X at 0.75 with Y at 0 is sent as one stick motion naming both axes, and a hat X of -1 is
        // sent as the dpad left button.
        assertTrue(nativeCalls().contains("nativeOnGameControllerMotion(0, " + (GameController.AXIS_X | GameController.AXIS_Y) + ", 0.75, 0.0)"));
        assertTrue(nativeCalls().contains("nativeOnGameControllerButton(0, " + GameController.BUTTON_DPAD_LEFT + ", 0, true)"));

        int before = nativeCalls().size();
        activity.onGenericMotionEvent(move);
        // Sending the same event again adds no native calls, so only changes in stick or hat state
        // are reported.
        assertEquals(before, nativeCalls().size());
    }

    @Test
    public void renderThreadTicksOnTheGameSurface() {
        assertNotNull(nativeCalls().stream().filter(c -> c.startsWith("nativeSurfaceCreated")).findFirst().orElse(null));
        // The surface was created at launch, and the test waits for the shadow's tick counter to
        // show the run loop turning at least once.
        waitUntil("a run-loop tick", () -> ShadowGameActivity.ticks.get() > 0);
    }
}
