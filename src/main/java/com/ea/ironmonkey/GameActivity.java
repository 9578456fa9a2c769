/*
 * Hosts a game whose logic and rendering live in native code, passing Android lifecycle, surface,
 * input, inset and configuration events to native methods and to the ComponentManager. An integer
 * lifecycle state (None, Created, Started, Running, Stopped, Destroyed) guards each callback, so
 * repeated or out-of-order callbacks are ignored. A separate run-loop state, together with
 * m_SurfaceViewValid, decides whether the render thread may tick. onCreate starts two threads: a
 * pump thread whose Choreographer callback hands out m_EnableRender permits on vsync, and a main
 * thread that takes those permits and calls nativeOnRunLoopTick. Native code calls back into the
 * public helpers for device data, blocking dialogs, the keyboard, refresh-rate modes and
 * permissions. The static m_Self gives static helpers the most recently created instance.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;

import com.ea.anrmon.AnrMonFacade;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;
import com.ea.ironmonkey.components.VibrationComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the surface callback and the touch listener for its own IsisSurfaceView.
 * Subclasses supply the layout through setMainContentView and findIsisSurfaceView, and may
 * override enableImmersive, FindBestDeviceResolution and the screenshot hooks, whose base versions
 * do nothing.
 */
public class GameActivity extends ComponentActivity implements SurfaceHolder.Callback, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "osiris-android";
    private native void nativeOnPause();

    private native void nativeOnResume();

    private native void nativeOnStop();

    private native void nativeOnStart();

    private native void nativeOnRestart();

    private native void nativeOnMemoryWarning();

    private native void nativeOnTrimMemory(int level);

    private native void nativeOnDestroy();

    private native void nativeSurfaceCreated(Surface surface, int width, int height);
    private native void nativeSurfaceChanged(Surface surface, SurfaceView surfaceView, int prevWidth, int prevHeight, int newWidth, int newHeight);
    private native void nativeSurfaceDestroyed(Surface surface);

    private native void nativeOnKeyboardHeightChanged(int heightInPixels);
    private native void nativeTouchEvent(SurfaceView surfaceView, int pointerCount, int pointerId, float x, float y);

    private native void nativeOnPhysicalKeyUp(int keyCode, int scanCode);
    private native void nativeOnPhysicalKeyDown(int keyCode, int scanCode, int repeatCount);

    private native void nativeOnGameControllerMotion(int controllerIndex, int axisMask, float axisXValue, float axisYValue);
    private native void nativeOnGameControllerButton(int controllerIndex, int buttonCode, int pressure, boolean isDown);
    private native void nativeOnOpenURL(String url);
    private native void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    private native void nativeHandleLaunchURL(String url);
    private native void nativeOnFocusChanged(boolean hasFocus);
    /**
     * Receives how many render permits were still unused when a new one is issued. It is
     * package-visible and final because VsyncTimerRunnable reports through it as well as the pump
     * thread.
     */
    final native void nativeCountMissedVsync(int numberOfMissedVsyncs);
    private native void nativeOnRotation();
    public native void nativeOnInsetsChanged(int topInPixels, int leftInPixels, int bottomInPixels, int rightInPixels);
    private native void nativeOnCreate();

    private native void nativeOnRunLoopTick();

    /**
     * Returns m_Self, which stays null until the first onCreate runs; static helpers such as
     * getMyDeviceId and getApplicationVersion depend on it being set.
     */
    public static Activity GetActivity()
    {
        return GameActivity.m_Self;
    }

    public static GameActivity GetInstance()
    {
        return GameActivity.m_Self;
    }

    /**
     * Clears the flag that pauseGame and onStop set. While the flag stays set after rendering has
     * begun, the main thread runs an extra nativeOnRunLoopTick on every loop pass that does not
     * tick normally.
     */
    public void SetAppDeactivated() {
        needToDeactivate = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards the result to every registered component, whatever the request code, after the
        // framework's own handling.
        ComponentManager.getInstance().onActivityResult( requestCode, resultCode, intent);
    }

    /**
     * Reports safe-area insets to native code in two stages. A positive rounded-corner radius is
     * sent first, as equal left and right insets. From API 28 a decor-view listener then sends the
     * cutout's safe insets on every inset pass where a cutout exists, replacing the earlier value.
     * Any exception is printed and swallowed, so a failure here never stops initalise.
     */
    private void SetupDisplayCutoutCallback() {
        Log.v(TAG, "GameActivity::SetupDisplayCutoutCallback");
        try {
            int cornerRadius = getRoundedCornerRadius();
            if (cornerRadius > 0) {
                Log.v(TAG,"GameActivity    sysui_rounded_size:" + Integer.toString(cornerRadius) + "px");
                nativeOnInsetsChanged(0, cornerRadius, 0, cornerRadius);
            }

            if (isAtLeastAPI(Build.VERSION_CODES.P)) {
                View rootView = getWindow().getDecorView();
                rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                        Log.v(TAG, "GameActivity    onApplyWindowInsets");
                        m_displayCutout = insets.getDisplayCutout();
                        if (m_displayCutout != null) {
                            nativeOnInsetsChanged(m_displayCutout.getSafeInsetTop(), m_displayCutout.getSafeInsetLeft(),
                                    m_displayCutout.getSafeInsetBottom(), m_displayCutout.getSafeInsetRight());
                            Log.v(TAG, "Safe area: left = " + Integer.toString(m_displayCutout.getSafeInsetLeft()) +
                                    " right = " + Integer.toString(m_displayCutout.getSafeInsetRight()) +
                                    " bottom = " + Integer.toString(m_displayCutout.getSafeInsetBottom()) +
                                    " top = " + Integer.toString(m_displayCutout.getSafeInsetTop())
                            );
                        }
                        // Returning the insets unchanged lets normal inset dispatch to child views
                        // continue, including the surface listener set up in
                        // setupMultiWindowSurfaceInsets.
                        return insets;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the window extend into the display cutout: ALWAYS from API 35, SHORT_EDGES on API 28 to
     * 34, and no change below 28. It writes the attribute object in place during onCreate, before
     * any content is set.
     */
    protected void ConfigureDisplayCutoutMode() {
        if (isAtLeastAPI(Build.VERSION_CODES.P)) {
            if (isAtLeastAPI(Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "GameActivity::onCreate");

        // Edge-to-edge is forced only from API 35, matching the ALWAYS cutout mode chosen in
        // ConfigureDisplayCutoutMode.
        if (isAtLeastAPI(Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
            EdgeToEdge.enable(this);
        }

        // Set before anything else so that static helpers such as GetInstance and getMyDeviceId
        // work while components and native code initialise.
        GameActivity.m_Self = this;

        // Title removal has to be requested before content is set, which happens later through
        // CreateSurface and setMainContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The screen starts kept on and allowed to lock; SetScreenDimEnabled and
        // SetScreenLockEnabled switch these two flags later.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        ConfigureDisplayCutoutMode();
        // Components receive onCreate even when one of the guards below returns early.
        ComponentManager.getInstance().onCreate(this, savedInstanceState);
        // A second onCreate on an instance whose state is already Destroyed finishes the activity.
        // Any state from Created upward is treated as a duplicate call and ignored, so the surface
        // and threads are never built twice.
        if( m_Lifecycle == Lifecycle_Destroyed )
        {
            Log.e(TAG, "GameActivity::onCreate> calling finish() - m_Lifecycle == Lifecycle_Destroyed");
            finish();
            return;
        }
        else if(m_Lifecycle >= Lifecycle_Created)
        {
            Log.w(TAG, "GameActivity::onCreate> ignoring - m_Lifecycle == " + LifecycleName(m_Lifecycle));
            return;
        }

        setLifecycle(Lifecycle_Created);

        // CreateSurface must come before the immersive and layout listeners, because both read
        // m_SurfaceView.
        CreateSurface();

        if(enableImmersive()) {
            setupSystemUiVisibility();
        }
        setupGlobalLayoutListener();

        // The display modes are scanned first so that setIsMaxRefreshRate has a mode id to choose;
        // while no mode was found, the id stays -1 and the preference is left alone.
        getMaxRefreshRateAnd60HzMode();
        setIsMaxRefreshRate(true);

        CreatePumpThread();
        // The run loop stays at Created, so the main thread does not tick until onResume sets it
        // to Running.
        m_RunLoopLifecycle = Lifecycle_Created;
    }


    @Override
    protected void onRestart() {
        Log.v(TAG, "GameActivity::onRestart");
        super.onRestart();
        ComponentManager.getInstance().onRestart();
        nativeOnRestart();
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, "GameActivity::onStart");
        super.onStart();

        // trying not to call these more than they need
        if( isGameStarted() )
        {
            Log.w(TAG, "GameActivity::onStart> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
            return;
        }

        // Undoes the GONE that onStop set, so the view can get a surface again before native code
        // hears onStart.
        if(m_SurfaceViewValid && m_SurfaceView != null) {
            if( m_SurfaceView.getVisibility() == View.GONE )
            {
                m_SurfaceView.setVisibility(View.VISIBLE);
                Log.v(TAG, "GameActivity::onStart m_SurfaceView setVisibility VISIBLE");
            }
        }

        setLifecycle(Lifecycle_Started);

        ComponentManager.getInstance().onStart();

        nativeOnStart();
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "GameActivity::onResume");
        super.onResume();

        // Both states become Running, but the main thread only ticks once m_SurfaceViewValid is
        // also true.
        if( isGameRunning() )
        {
            Log.w(TAG, "GameActivity::onResume> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
            return;
        }

        setLifecycle(Lifecycle_Running);
        m_RunLoopLifecycle = Lifecycle_Running;

        ComponentManager.getInstance().onResume();

        nativeOnResume();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "GameActivity::onPause");
        super.onPause();

        // Blocks new dialogs and releases any caller waiting in ShowMessage or ShowTextPrompt
        // before the game pauses; those callers get BUTTON_NEGATIVE or the last button value.
        m_NotShowNewAlertDialog = true;
        clearAlertDialog();

        // In multi-window mode a paused but visible activity keeps the game running; onStop pauses
        // it later if it is still running then.
        if(shouldKeepGameRunningInMultiWindow()) {
            Log.i(TAG, "MultiWindowLifecycle: keeping visible game running after onPause");
        } else {
            pauseGame();
        }

        m_NotShowNewAlertDialog = false;
    }

    /**
     * True only while the activity shares the screen and is not finishing, so a finishing activity
     * is always paused in onPause.
     */
    protected final boolean shouldKeepGameRunningInMultiWindow() {
        return isInMultiWindowMode() && !isFinishing();
    }

    /**
     * Moves Running back to Started rather than to Stopped, so onResume can resume it and onStop
     * still performs its own transition. Touches are cancelled and the run loop stopped before
     * components and native code hear of the pause.
     */
    protected void pauseGame() {
        if(!isGameRunning()) {
            Log.w(TAG, "GameActivity::pauseGame> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
            return;
        }

        setLifecycle(Lifecycle_Started);

        cancelActiveTouches();
        m_RunLoopLifecycle = Lifecycle_Stopped;
        m_MultiWindowFocusRetained = false;

        ComponentManager.getInstance().onPause();
        // When no surface was ever created, native code is not told about the pause, and
        // needToDeactivate stays false, so no deactivation ticks follow.
        if(!m_SurfaceViewValid) {
            Log.w(TAG, "GameActivity::pauseGame message is ignored because the surface hasn't been created yet");
            return;
        }

        needToDeactivate = true;
        nativeOnPause();
    }


    @Override
    protected void onStop() {
        Log.v(TAG, "GameActivity::onStop");
        super.onStop();

        // pause a game that is still running (e.g. kept running in multi-window mode)
        if( isGameRunning() )
        {
            Log.i(TAG, "MultiWindowLifecycle: pausing hidden game at onStop");
            m_NotShowNewAlertDialog = true;
            clearAlertDialog();
            pauseGame();
            m_NotShowNewAlertDialog = false;
        }

        // isGameStopped covers Stopped and Destroyed, so a repeated onStop returns after the pause
        // above without touching components again.
        if( isGameStopped() )
        {
            Log.w(TAG, "GameActivity::onStop> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
            return;
        }

        setLifecycle(Lifecycle_Stopped);

        ComponentManager.getInstance().onStop();


        if(!m_SurfaceViewValid) {
            Log.w(TAG, "GameActivity::onStop message is ignored because the surface hasn't been created yet");
            return;
        }

        // Hiding the SurfaceView releases its surface. onStart, or regaining window focus, makes
        // it visible again.
        if( m_SurfaceView != null && m_SurfaceView.getVisibility() == View.VISIBLE )
        {
            m_SurfaceView.setVisibility(View.GONE);
            Log.v(TAG, "GameActivity::onPause SurfaceView setVisibility GONE");
        }

        needToDeactivate = true;
        nativeOnStop();
    }

    protected final boolean isGameStarted() {
        return m_Lifecycle >= Lifecycle_Started && m_Lifecycle < Lifecycle_Stopped;
    }

    protected final boolean isGameRunning() {
        return m_Lifecycle == Lifecycle_Running;
    }

    protected final boolean isGameStopped() {
        return m_Lifecycle >= Lifecycle_Stopped;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "GameActivity::onDestroy" + " pid=" + Process.myPid() + " changingConfigurations=" + isChangingConfigurations() +
                " finishing=" + isFinishing());
        super.onDestroy();

        ComponentManager.getInstance().onDestroy();

        // Components already received onDestroy above, even when this guard then ignores a
        // duplicate call.
        if( m_Lifecycle >= Lifecycle_Destroyed )
        {
            Log.w(TAG, "GameActivity::onDestroy> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
            return;
        }

        // The Destroyed state is what ends both worker threads: the main thread's loop condition
        // and the pump thread's frame callback both check it.
        setLifecycle(Lifecycle_Destroyed);

        nativeOnDestroy();

        try
        {
            // Waits for the pump thread, which quits its looper on the next frame callback that
            // sees Destroyed. The main thread is not joined, and an interrupt simply ends the
            // wait.
            m_PumpThread.join();
        }
        catch (InterruptedException e) {
        }
    }

    @Override
    public void onLowMemory() {
        Log.v(TAG, "GameActivity::onLowMemory");
        super.onLowMemory();

        nativeOnMemoryWarning();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.v(TAG, "GameActivity::onTrimMemory level=" + level);
        super.onTrimMemory(level);

        // The framework's trim level is passed to native code unchanged.
        nativeOnTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "GameActivity::onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // m_SurfaceView.setVisibility should be done on UI Thread
        if(hasFocus && m_SurfaceViewValid) {
            if( m_SurfaceView != null && m_SurfaceView.getVisibility() == View.GONE )
            {
                m_SurfaceView.setVisibility(View.VISIBLE);
                Log.v(TAG, "GameActivity::onWindowFocusChanged " + hasFocus + "m_SurfaceView setVisibility VISIBLE");
            }
        }

        ComponentManager.getInstance().onWindowFocusChanged(hasFocus);

        m_HasFocus = hasFocus;

        // Three cases follow. Losing focus while the game runs in multi-window only cancels
        // touches and marks the focus as retained. Regaining focus after that, when native code
        // was never told of a loss, just clears the mark. Every other change is passed to native
        // code, and m_NativeFocusLost records what it last heard.
        boolean game_to_background = !hasFocus && isGameRunning();
        if(game_to_background && shouldKeepGameRunningInMultiWindow()) {
            m_MultiWindowFocusRetained = true;
            cancelActiveTouches();
            Log.i(TAG, "MultiWindowLifecycle: retaining game activation without input focus");
        } else if(hasFocus && m_MultiWindowFocusRetained && !m_NativeFocusLost) {
            m_MultiWindowFocusRetained = false;
        } else {
            m_MultiWindowFocusRetained = false;
            m_NativeFocusLost = !hasFocus;
            nativeOnFocusChanged(hasFocus);
        }

        // Regaining focus schedules the system bars to be hidden again through HideSystemKeys.
        if(m_HasFocus && enableImmersive())
            onSystemUiVisibilityChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ComponentManager.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        ComponentManager.getInstance().onRetainNonConfigurationInstance();
        // Components are notified before the superclass builds the retained object; this activity
        // adds nothing to it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // App Lifecycle - Helper methods

    private void setLifecycle(int newLifecycle )
    {
        Log.i(TAG, "GameActivity::setLifecycle> " + LifecycleName(m_Lifecycle) + " -> " + LifecycleName(newLifecycle));
        m_Lifecycle = newLifecycle;
    }

    private String LifecycleName( int lifecycle )
    {
        // The value must lie between 0 and 5; the table order matches the constants below.
        return s_LifecycleNames[lifecycle];
    }

    /**
     * Values run from 0 (None) to 5 (Destroyed). The >= and < checks in isGameStarted,
     * isGameStopped, onCreate and onDestroy rely on this order, and so does the name table.
     */
    private static int Lifecycle_None = 0;
    private static int Lifecycle_Created = Lifecycle_None + 1;
    private static int Lifecycle_Started = Lifecycle_Created + 1;
    private static int Lifecycle_Running = Lifecycle_Started + 1;
    private static int Lifecycle_Stopped = Lifecycle_Running + 1;
    /**
     * Package-visible so VsyncTimerRunnable can compare against it.
     */
    static int Lifecycle_Destroyed = Lifecycle_Stopped + 1;

    private static GameActivity m_Self = null;
    /**
     * The dialog currently on screen, or null; set on the UI thread and dismissed by
     * clearAlertDialog.
     */
    private static AlertDialog mAlertDialog = null;
    private static String[] s_LifecycleNames = { "Lifecycle_None", "Lifecycle_Created", "Lifecycle_Started" , "Lifecycle_Running", "Lifecycle_Stopped", "Lifecycle_Destroyed" };
    /**
     * getExternalStorageState returns a position in this array, so reordering it changes the
     * numbers callers receive.
     */
    private static String[] s_ExternalStorageStateNames = { "bad_removal", "checking", "ejecting", "mounted", "mounted_ro", "nofs", "removed", "shared", "unknown", "unmountable", "unmounted" };
    /**
     * Cache for getMyDeviceId; the flag below makes the settings lookup happen only once per
     * process.
     */
    private static String m_androidId = null;
    private static boolean m_isFirstGetAndroidId = true;
    /**
     * Counter behind getRequestID; ids start at 1.
     */
    private static Integer CURRENT_REQ_ID = 0;
    private IsisSurfaceView m_SurfaceView;

    Handler m_Handler;
    /**
     * The render thread created in CreatePumpThread, which ticks native code while it can take
     * permits.
     */
    Thread m_MainThread;
    Choreographer m_Choreographer;
    Choreographer.FrameCallback m_FrameCallback;
    /**
     * Alternates between 0 and 1 in the pump thread's frame callback to issue a permit on every
     * other vsync.
     */
    int m_Interval;
    /**
     * Starts with no permits. The pump thread releases at most one per issuing frame after
     * draining any unused ones, and the main thread takes them.
     */
    Semaphore m_EnableRender;
    Semaphore m_WasRendered;
    /**
     * Set when the game is paused or stopped with a valid surface, and cleared only through
     * SetAppDeactivated.
     */
    private boolean needToDeactivate = false;

    /**
     * Keyed by input device id; entries are created on first input and never removed.
     */
    private Map<Integer, GameController> m_GameControllers = new HashMap<>();
    private DisplayCutout m_displayCutout = null;

    /**
     * Package-visible and read by the render threads and VsyncTimerRunnable to detect Destroyed.
     */
    int m_Lifecycle;

    private boolean m_HasFocus;
    /**
     * True while focus has gone to another window in multi-window mode but native code was kept
     * active.
     */
    private boolean m_MultiWindowFocusRetained;
    /**
     * Records whether native code was last told that focus was lost.
     */
    private boolean m_NativeFocusLost;
    /**
     * Ids of pointers that went down on the surface; only these reach native code.
     */
    private HashSet<Integer> m_ActiveTouchPointers;
    /**
     * Set in surfaceCreated after native code has the surface; gates native touch, pause, stop and
     * tick calls.
     */
    private boolean m_SurfaceViewValid = false;
    /**
     * Buffer size from the last surfaceChanged that has not yet reached native code; 0 means
     * nothing is pending.
     */
    private int m_PendingSurfaceWidth;
    private int m_PendingSurfaceHeight;
    /**
     * Text from the last prompt dialog, read back through GetTextPrompt.
     */
    private String m_TextPrompt;
    /**
     * Result shared by all dialogs: a list index, 0 or 1 for buttons, or BUTTON_NEGATIVE by
     * default.
     */
    private int m_DialogButton;
    /**
     * When true, MOVE events also forward their batched historical samples.
     */
    private boolean m_EnableHistoricalEvents;
    /**
     * Render-loop state, kept apart from m_Lifecycle: surfaceDestroyed, pauseGame and
     * DispatchRunLoopStop set it to Stopped, and the main thread ticks only while it is Running.
     */
    private int m_RunLoopLifecycle;
    /**
     * When true, the pump thread issues a permit on every vsync instead of every other one.
     */
    private boolean m_FrameRateUnlimited;
    private boolean m_is90Hz;
    /**
     * -1 means no display mode was found or scanned.
     */
    private float m_MaxRefreshRate;
    private int m_MaxRefreshRateModeId;
    private int m_60HzModeId;
    private Thread m_PumpThread;

    /**
     * Re-applies immersive mode when the bars come back: sticky immersive flags from KitKat, or
     * just low-profile mode from Ice Cream Sandwich up to KitKat.
     */
    private final Runnable HideSystemKeys = new Runnable()
    {
        @Override
        public void run()
        {
            if( enableImmersive() ) {
                if (isAtLeastAPI(Build.VERSION_CODES.KITKAT))
                {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                else if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                {
                    // Sets low profile only when it is missing, which avoids a redundant
                    // visibility change.
                    if((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != View.SYSTEM_UI_FLAG_LOW_PROFILE)
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        }
    };

    public static void dumpStack() {
        StackTraceElement[] array = Thread.currentThread().getStackTrace();
        for (int i = 0; i < array.length; i++) {
            Log.v(TAG, array[i].toString());
        }
    }

    /**
     * Resets the same defaults the field initialisers give; the lifecycle and run loop both start
     * at None.
     */
    public GameActivity() {
        needToDeactivate = false;
        m_GameControllers = new HashMap<>();
        m_displayCutout = null;
        m_Lifecycle = Lifecycle_None;
        m_HasFocus = false;
        m_MultiWindowFocusRetained = false;
        m_NativeFocusLost = false;
        m_ActiveTouchPointers = new HashSet<>();
        m_SurfaceView = null;
        m_SurfaceViewValid = false;
        m_PendingSurfaceWidth = 0;
        m_PendingSurfaceHeight = 0;
        m_EnableHistoricalEvents = false;
        m_RunLoopLifecycle = Lifecycle_None;
        m_FrameRateUnlimited = false;
        m_is90Hz = false;
        m_MaxRefreshRate = -1.0f;
        m_MaxRefreshRateModeId = -1;
        m_60HzModeId = -1;
    }

    static {
        ScreenOrientationComponent.setEnableRotationLock( true );
        ComponentManager.getInstance().add( ScreenOrientationComponent.GetInstance() );
        ComponentManager.getInstance().add( SensorsComponent.GetInstance() );
        ComponentManager.getInstance().add(VibrationComponent.GetInstance());
    }

    /////////////////////////////////////////////////////////////////////
    // Surface View

    public SurfaceView getSurfaceView() {
        return m_SurfaceView;
    }

    public Surface getSurface() {
        // Only valid after CreateSurface has set m_SurfaceView.
        return m_SurfaceView.getHolder().getSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AnrMonFacade.NotifySurfaceCreatedBegin();

        // A new surface gets its own surfaceChanged, so any size left pending from the old one is
        // dropped.
        m_PendingSurfaceWidth = 0;
        m_PendingSurfaceHeight = 0;

        Log.v(TAG, "GameActivity::surfaceCreated");
        ComponentManager.getInstance().surfaceCreated(holder);

        // Subclasses get a chance to choose a resolution before native code receives the surface.
        FindBestDeviceResolution();

        nativeSurfaceCreated(m_SurfaceView.getHolder().getSurface(), m_SurfaceView.getWidth(), m_SurfaceView.getHeight());

        // Marked valid only after native code holds the surface, so the main thread cannot tick
        // against a surface it has not seen.
        m_SurfaceViewValid = true;

        // surfaceDestroyed stopped the run loop; when the game was resumed meanwhile, rendering
        // restarts with this new surface.
        if(isGameRunning())
            m_RunLoopLifecycle = Lifecycle_Running;

        AnrMonFacade.NotifySurfaceCreatedEnd();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int new_width, int new_height) {
        AnrMonFacade.NotifySurfaceChangedBegin();

        Log.i(TAG, "FoldableResize surfaceChanged"
                + " pid=" + Process.myPid()
                + " buffer=" + new_width + "x" + new_height
                + " view=" + this.m_SurfaceView.getWidth() + "x" + this.m_SurfaceView.getHeight()
                + " frame=" + holder.getSurfaceFrame()
                + " metrics=" + getResources().getDisplayMetrics().widthPixels
                + "x" + getResources().getDisplayMetrics().heightPixels
                + " orientation=" + getResources().getConfiguration().orientation);

        ComponentManager.getInstance().surfaceChanged(holder, format, new_width, new_height);
        // The size is stored and then dispatched only if the view is laid out. Otherwise the
        // layout listener from CreateSurface retries later.
        m_PendingSurfaceWidth = new_width;
        m_PendingSurfaceHeight = new_height;
        dispatchPendingSurfaceResize();
        AnrMonFacade.NotifySurfaceChangedEnd();
    }

    /**
     * Sends a pending resize to native code once both sizes and the surface are usable. The buffer
     * size from surfaceChanged goes as the previous size and the view's laid-out size as the new
     * one. For example, surfaceChanged with 1080x2400 while the view is still 0x0 stays pending;
     * after layout gives the view 1080x2400, native code gets 1080,2400,1080,2400 and the pending
     * size is cleared.
     */
    private void dispatchPendingSurfaceResize() {
        if( m_PendingSurfaceWidth <= 0 || m_PendingSurfaceHeight <= 0 ||
                m_SurfaceView == null )
        {
            return;
        }

        int new_width = m_SurfaceView.getWidth();
        int new_height = m_SurfaceView.getHeight();
        Surface surface = m_SurfaceView.getHolder().getSurface();

        if( new_width <= 0 || new_height <= 0 || surface == null ||
                !surface.isValid() )
        {
            return;
        }

        int previous_width = m_PendingSurfaceWidth;
        int previous_height = m_PendingSurfaceHeight;
        // Cleared before the native call, so a layout pass triggered during it cannot dispatch the
        // same resize twice.
        m_PendingSurfaceWidth = 0;
        m_PendingSurfaceHeight = 0;

        // Releases any blocked dialog caller and blocks new dialogs during the native resize. The
        // finally block restores the flag even if the native call throws.
        m_NotShowNewAlertDialog = true;
        try {
            clearAlertDialog();
            nativeSurfaceChanged( surface, m_SurfaceView, previous_width,
                    previous_height, new_width, new_height );
        } finally {
            m_NotShowNewAlertDialog = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AnrMonFacade.NotifySurfaceDestroyedBegin();
        m_PendingSurfaceWidth = 0;
        m_PendingSurfaceHeight = 0;
        Log.v(TAG, "GameActivity::surfaceDestroyed");
        ComponentManager.getInstance().surfaceDestroyed(holder);

        // Stops the run loop first, so the main thread makes no more ticks while native code
        // releases the surface.
        m_RunLoopLifecycle = Lifecycle_Stopped;

        m_NotShowNewAlertDialog = true;

        clearAlertDialog();

        nativeSurfaceDestroyed(holder.getSurface());

        m_NotShowNewAlertDialog = false;
        Log.i(TAG, "GameActivity::surfaceDestroyed> finished");
        AnrMonFacade.NotifySurfaceDestroyedEnd();
    }

    protected void setMainContentView() {
        // do nothing in base game activity
    }

    /**
     * Subclasses must return an IsisSurfaceView; CreateSurface casts the result and uses it at
     * once.
     */
    protected SurfaceView findIsisSurfaceView() {
        return null;
    }

    /**
     * Builds the content, looks up the surface view and wires touch, layout and surface callbacks
     * to this activity. The main thread's recovery path also calls it again on the UI thread.
     */
    protected void CreateSurface()
    {
        setMainContentView();

        m_SurfaceView = (IsisSurfaceView) findIsisSurfaceView();
        m_SurfaceView.setOnTouchListener( this );
        // Layout can finish after surfaceChanged, so every layout change retries a pending resize.
        m_SurfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                dispatchPendingSurfaceResize();
            }
        });
        m_SurfaceView.getHolder().addCallback( this );

        ComponentManager.getInstance().createSurface( m_SurfaceView, null );
        setupMultiWindowSurfaceInsets(m_SurfaceView);

        Log.i(TAG, "GameActivity::CreateSurface - SurfaceView isHardwareAccelerated : " + m_SurfaceView.isHardwareAccelerated() );
    }

    /**
     * From API 24, when the surface has margin layout params, adds system-bar insets to its base
     * margins in multi-window mode, so the game is not drawn under the bars. Outside multi-window
     * the base margins come back. For example, with base margins of 0, a 63 px status bar and a
     * 126 px bottom navigation bar, the margins become left 0, top 63, right 0, bottom 126.
     */
    private void setupMultiWindowSurfaceInsets(final IsisSurfaceView surface) {
        if(!isAtLeastAPI(Build.VERSION_CODES.N) || !(surface.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)surface.getLayoutParams();
        // The base margins are taken once, so repeated inset passes never add on top of earlier
        // insets.
        final int baseLeftMargin = layoutParams.leftMargin;
        final int baseTopMargin = layoutParams.topMargin;
        final int baseRightMargin = layoutParams.rightMargin;
        final int baseBottomMargin = layoutParams.bottomMargin;

        surface.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                int topMargin = baseTopMargin;
                int leftMargin = baseLeftMargin;
                int rightMargin = baseRightMargin;
                int bottomMargin = baseBottomMargin;

                if(isInMultiWindowMode()) {
                    if(isAtLeastAPI(Build.VERSION_CODES.R)) {
                        topMargin += insets.getInsets(WindowInsets.Type.systemBars()).top;

                        Insets navigationInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                        leftMargin += navigationInsets.left;
                        rightMargin += navigationInsets.right;
                        bottomMargin += navigationInsets.bottom;
                    } else {
                        // Before API 30 the side and bottom margins use the smaller of the current
                        // and stable insets.
                        topMargin += insets.getSystemWindowInsetTop();
                        leftMargin += Math.min(insets.getSystemWindowInsetLeft(), insets.getStableInsetLeft());
                        rightMargin += Math.min(insets.getSystemWindowInsetRight(), insets.getStableInsetRight());
                        bottomMargin += Math.min(insets.getSystemWindowInsetBottom(), insets.getStableInsetBottom());
                    }
                }

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                // Layout params change only when a margin actually differs, which avoids a new
                // layout pass when nothing moved.
                if(params.leftMargin != leftMargin
                        || params.topMargin != topMargin
                        || params.rightMargin != rightMargin
                        || params.bottomMargin != bottomMargin) {
                    params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    view.setLayoutParams(params);
                    // Makes the surface buffer follow the new layout rather than a fixed size set
                    // earlier.
                    surface.getHolder().setSizeFromLayout();
                }

                return insets;
            }
        });

        surface.requestApplyInsets();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if(m_SurfaceView != null) {
            // Re-runs the inset listener so margins are added or removed for the new mode.
            m_SurfaceView.requestApplyInsets();
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfiguration )
    {
        Log.i( TAG, "GameActivity::onConfigurationChanged"
                + " pid=" + Process.myPid()
                + " - " + newConfiguration );
        super.onConfigurationChanged( newConfiguration );

        if(m_SurfaceView != null) {
            m_SurfaceView.requestApplyInsets();
            // Drops any fixed buffer size set through setScreenFixedSize, so the surface follows
            // the new configuration.
            m_SurfaceView.getHolder().setSizeFromLayout();
        }

        ComponentManager.getInstance().onConfigurationChanged(newConfiguration);
    }

  ////////////////////////////////////////////////////////////////////////////////
    // Keyboard helper methods

    public void showKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_SurfaceView.setFocusableInTouchMode(true);
                if(!m_SurfaceView.requestFocus()) {
                    Log.e(TAG, "GameActivity.showKeyboard was unable to gain focus");
                    return;
                }

                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_SurfaceView, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Reverses showKeyboard on the UI thread, removing focusability and hiding the input method
     * for the surface's window.
     */
    public void hideKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_SurfaceView.setFocusableInTouchMode(false);
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_SurfaceView.getWindowToken(), 0);
            }
        });
    }

    public void onOpenURL(String url) {
        nativeOnOpenURL(url);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // The superclass result is ignored; the source decides how the key is routed.
        super.onKeyDown( keyCode, event );
        int source = event.getSource();
        // Gamepad keys go to the controller path and are always consumed; the repeat count is
        // passed as the pressure argument.
        if((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
        {
            onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), true);
            // consume all game controller key presses
            return true;
        } else {
            int localRepeatCount = 0;
            // Key code 0 always reports a repeat count of 0.
            if (keyCode != 0)
                localRepeatCount = event.getRepeatCount();

            nativeOnPhysicalKeyDown(keyCode, event.getScanCode(), localRepeatCount);
            // Volume, power, camera, home and call keys are passed on to the system after native
            // code has seen them; every other key is consumed.
            return !isSystemKey(keyCode);
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        int source = event.getSource();
        if((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
        {
           onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), false);
            // consume all game controller key ups
            return true;
        }

        // Key-ups from every other source take the physical-key path, like their key-downs, and
        // mirror the return value of onKeyDown.
        super.onKeyUp( keyCode, event );
        nativeOnPhysicalKeyUp( keyCode, event.getScanCode() );

        // do int he same behaviour as onKeyDown method above. 
        // consume all non system keys.
        return !isSystemKey(keyCode);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // touch methods

    @Override
    public boolean onTouch( View view, MotionEvent event )
    {
        // Number of batched historical samples; used only for MOVE when historical events are
        // enabled.
        int historyIndex = event.getHistorySize();

        int pointerCount = event.getPointerCount();
        int rawmask_action = event.getAction();
        int action = rawmask_action & MotionEvent.ACTION_MASK;
        int pointer_id = 0;

        // A cancel from the system ends all tracked pointers at once.
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelActiveTouches();
            return true;
        }

        // A fresh first touch clears any pointers left over from an interrupted gesture.
        if (action == MotionEvent.ACTION_DOWN)
            cancelActiveTouches();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Shifting the raw action gives the pointer index. For example, a raw value of 0x0105
            // is POINTER_DOWN (5) for index 1. The pointer's id is added before dispatch, so the
            // down event itself gets through.
            pointer_id = rawmask_action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            m_ActiveTouchPointers.add(event.getPointerId(pointer_id));
        }

        // Historical samples are sent oldest first, before the current positions, so native code
        // sees moves in time order.
        if ((action == MotionEvent.ACTION_MOVE) && m_EnableHistoricalEvents) {
            // Loop through history
            for (int historyPos = 0; historyPos < historyIndex; historyPos++) {
                for (pointer_id = 0; pointer_id < pointerCount; pointer_id++) {
                    dispatchActiveTouchEvent(action, event.getPointerId(pointer_id), event.getHistoricalX(pointer_id, historyPos), event.getHistoricalY(pointer_id, historyPos));
                }
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < pointerCount; i++)
                dispatchActiveTouchEvent(action, event.getPointerId(i), event.getX(i), event.getY(i));
        } else {
            // Non-move actions report only the pointer that changed, found from the index bits.
            pointer_id = rawmask_action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            dispatchActiveTouchEvent(action, event.getPointerId(pointer_id), event.getX(pointer_id), event.getY(pointer_id));
        }

        // The id is removed after dispatch, so native code still receives the up event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            pointer_id = rawmask_action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            m_ActiveTouchPointers.remove(event.getPointerId(pointer_id));
        }

        return true;
    }

    /**
     * Drops events for pointers native code never saw go down, such as pointers still held after a
     * cancel. The action value goes into the native parameter named pointerCount.
     */
    private void dispatchActiveTouchEvent(int action, int pointerId, float x, float y)
    {
        if( !m_ActiveTouchPointers.contains( pointerId ) )
        {
            return;
        }
        nativeTouchEvent(m_SurfaceView, action, pointerId, x, y);
    }

    /**
     * Sends a cancel at position 0,0 for every tracked pointer, but only when the surface is
     * valid. The set is cleared in all cases, so later moves of those pointers are dropped.
     */
    private void cancelActiveTouches()
    {
        if(m_SurfaceViewValid && m_SurfaceView != null) {
            for(Integer pointerId : m_ActiveTouchPointers) {
                nativeTouchEvent(m_SurfaceView, MotionEvent.ACTION_CANCEL, pointerId, 0, 0);
            }
        }
        m_ActiveTouchPointers.clear();
    }

    @Override
    public boolean onGenericMotionEvent( MotionEvent event )
    {
        // Only joystick MOVE events are consumed; other generic motion goes to the superclass.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && MotionEvent.ACTION_MOVE == event.getAction()) {
            onGameControllerMotionEvent(event);
            return true;
        } else {
            return super.onGenericMotionEvent(event);
        }
    }

    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "GameActivity::onBackPressed");
        // The superclass is not called, so the default back behaviour, finishing the activity,
        // does not happen here; components handle it.
        ComponentManager.getInstance().onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Game Controller helper methods

    private void onGamepadButton(int controllerId, int keyCode, int pressure, boolean isDown)
    {
        if( !m_GameControllers.containsKey(controllerId) )
            m_GameControllers.put(controllerId, new GameController(controllerId));

        GameController controller = m_GameControllers.get(controllerId);
        nativeOnGameControllerButton(controller.getControllerIndex(), controller.getKeyCode(keyCode), pressure, isDown);
    }

    private void onGameControllerMotionEvent( MotionEvent event )
    {
        // Cache the controller
        int controllerId = event.getDeviceId();
        if( !m_GameControllers.containsKey(controllerId) )
            m_GameControllers.put(controllerId, new GameController(controllerId));

        // Read the joystick
        GameController controller = m_GameControllers.get(controllerId);
        // Reads the event into the controller's current state; the comparisons below use the state
        // from the previous event.
        controller.processEvent(event);

        // Get the current/previous state
        GameController.State currentState = controller.getCurrentState();
        GameController.State previousState = controller.getPreviousState();

        // Check the left X Y Analog sticks
        if( currentState.axisX != previousState.axisX ||
            currentState.axisY != previousState.axisY )
        {
            nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_X |
                                         GameController.AXIS_Y, currentState.axisX, currentState.axisY);
        }

        // Check the right Z RZ Analog sticks
        if( currentState.axisZ != previousState.axisZ ||
            currentState.axisRZ != previousState.axisRZ )
        {
            nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_Z |
                                         GameController.AXIS_RZ, currentState.axisZ, currentState.axisRZ);
        }

        // Check the Left and Right triggers
        if( currentState.axisLTrigger != previousState.axisLTrigger )
        {
            // A trigger has a single axis, so its value fills both the x and y arguments.
            nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_LTRIGGER,
                                         currentState.axisLTrigger, currentState.axisLTrigger);
        }

        if( currentState.axisRTrigger != previousState.axisRTrigger )
        {
            nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_RTRIGGER,
                                         currentState.axisRTrigger, currentState.axisRTrigger);
        }

        // Check the Dpad buttons
        int dpadState = controller.getDpadState(event);
        // XOR leaves set only the directions whose state changed. For example, when the previous
        // state held only UP and the current holds only LEFT, UP is sent as released and LEFT as
        // pressed, while DOWN and RIGHT are skipped.
        int dpadDelta = controller.getPreviousDpadState() ^ dpadState;
        if( (dpadDelta & GameController.BUTTON_DPAD_UP) > 0 )
        {
            nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_UP, 0, (dpadState & GameController.BUTTON_DPAD_UP) > 0);
        }
        if( (dpadDelta & GameController.BUTTON_DPAD_DOWN) > 0 )
        {
            nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_DOWN, 0, (dpadState & GameController.BUTTON_DPAD_DOWN) > 0);
        }
        if( (dpadDelta & GameController.BUTTON_DPAD_LEFT) > 0 )
        {
            nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_LEFT, 0, (dpadState & GameController.BUTTON_DPAD_LEFT) > 0);
        }
        if( (dpadDelta & GameController.BUTTON_DPAD_RIGHT) > 0 )
        {
            nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_RIGHT, 0, (dpadState & GameController.BUTTON_DPAD_RIGHT) > 0);
        }

        // Update the controller state.
        controller.updateState();
    }

    /**
     * Lets native code start or stop ticking without a lifecycle change; the main thread reads
     * this state on every permit.
     */
    public void DispatchRunLoopStart()
    {
        m_RunLoopLifecycle = Lifecycle_Running;
    }

    public void DispatchRunLoopStop()
    {
        m_RunLoopLifecycle = Lifecycle_Stopped;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Pump Thread

    @SuppressWarnings("deprecation")
    public static void setForegroundPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        } catch (IllegalArgumentException e) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);
            } catch (IllegalArgumentException e1) {
                Log.w(TAG,"Couldn't set thread priority.");
            } catch (SecurityException e1) {
                Log.w(TAG,"Couldn't set thread priority.");
            }
        } catch (SecurityException e) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);
            } catch (IllegalArgumentException e1) {
                Log.w(TAG,"Couldn't set thread priority.");
            } catch (SecurityException e1) {
                Log.w(TAG,"Couldn't set thread priority.");
            }
        }
    }

    /**
     * Starts the render thread and the vsync pump thread, which communicate only through
     * m_EnableRender and the lifecycle and run-loop fields. Both loops end once m_Lifecycle
     * becomes Destroyed.
     */
    private void CreatePumpThread() {
        Log.i(TAG, "Creating pump thread");

        m_EnableRender = new Semaphore(0);

        m_MainThread = new Thread() {
            public void run() {

                boolean isRendering = false;
                boolean surfaceRecreated = false;
                int iCyclesWithoutNewFrame = 0;

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                GameActivity.setForegroundPriority();
                // The starting rotation is the baseline, so the first change after start is the
                // first one reported.
                int current_orientation = wm.getDefaultDisplay().getRotation();
                while (m_Lifecycle != Lifecycle_Destroyed) {
                    int new_orientation = wm.getDefaultDisplay().getRotation();
                    // Send onRotation event if actual rotation moved and it was not initial rotation
                    if (new_orientation != current_orientation) {
                        nativeOnRotation();
                        current_orientation = new_orientation;
                    }

                    try {
                        // Wait up to 100ms for the next vsync permit
                        if (m_EnableRender.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                            if (m_SurfaceViewValid && m_RunLoopLifecycle == Lifecycle_Running) {
                                nativeOnRunLoopTick();

                                isRendering = true;
                                // Skips the deactivation check below: an extra tick is made only
                                // on passes that did not already tick.
                                continue;
                            }
                            // Recreate the surface once when running without a valid surface for more than 500 frames
                            if (!surfaceRecreated && m_RunLoopLifecycle == Lifecycle_Running && ++iCyclesWithoutNewFrame > 500) {
                                runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        CreateSurface();
                                        int w = m_SurfaceView.getWidth();
                                        int h = m_SurfaceView.getHeight();
                                        if( w > 0 && h > 0 ) {
                                            setScreenFixedSize( w, h );
                                        }
                                    }
                                } );
                                iCyclesWithoutNewFrame = 0;
                                surfaceRecreated = true;
                            }
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    // After a pause or stop with a valid surface, ticks once more on each pass
                    // until SetAppDeactivated clears the flag, and only once rendering has
                    // happened at least once.
                    if ((m_SurfaceViewValid) && needToDeactivate && isRendering) {
                        Log.i(TAG, "Tick - about to deactivate");
                        // Extra tick so the native side can process the deactivation
                        nativeOnRunLoopTick();
                        Log.i(TAG, "Tick - returned from deactivate");
                    }
                }
            }
        };

        m_MainThread.start();

        m_PumpThread = new Thread() {
            @Override
            public void run() {
                GameActivity.setForegroundPriority();

                // Choreographer.getInstance needs a looper on the calling thread; Looper.loop
                // below then delivers its frame callbacks.
                Looper.prepare();

                Log.i("osiris-system", "Trying choreographer object for vsync");
                m_Interval = 0;

                m_Choreographer = Choreographer.getInstance();

                //noinspection Convert2Lambda
                m_FrameCallback = new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {

                        if( m_Lifecycle == Lifecycle_Destroyed )
                        {
                            Looper.myLooper().quit();
                        }
                        else
                        {
                            // With the default setting, m_Interval goes 0 to 1 on a frame that
                            // issues a permit and back to 0 on the next, so a 60 Hz display yields
                            // 30 permits a second. Unlimited issues one every vsync. Permits left
                            // untaken are drained and reported as missed before the single new one
                            // is released.
                            if(m_Interval == 0 || m_FrameRateUnlimited)
                            {
                                m_Interval = 1;
                                //If we are doing 30Hz we drop half the frames
                                nativeCountMissedVsync(m_EnableRender.drainPermits());
                                m_EnableRender.release();
                            }
                            else
                            {
                                if(m_Interval == 1)
                                {
                                    m_Interval = 0;
                                }
                            }
                            // Re-posting from inside the callback keeps the loop going; on
                            // Destroyed the looper quits instead, which ends the thread that
                            // onDestroy joins.
                            m_Choreographer.postFrameCallback(this);
                        }
                    }
                };
                m_Choreographer.postFrameCallback(m_FrameCallback);
                Looper.loop();
            }
        };

        m_PumpThread.start();
    }

    public void setFrameRateUnlimited( boolean unlimited )
    {
        m_FrameRateUnlimited = unlimited;
    }

    public boolean isFrameRateUnlimited()
    {
        return m_FrameRateUnlimited;
    }

    /**
     * Stores the flag and asks for the fastest display mode when true, or the mode near 60 Hz when
     * false.
     */
    public void setIs90Hz( boolean is90HzSystem )
    {
        m_is90Hz = is90HzSystem;
        if(is90HzSystem)
        {
            setIsMaxRefreshRate(true);
        }
        else
        {
            setIsMaxRefreshRate(false);
        }
    }

    public boolean getIs90Hz()
    {
        return m_is90Hz;
    }

    /**
     * Looks only at modes with the current physical resolution. For example, with 60, 90 and 120
     * Hz modes, the 120 Hz mode becomes the maximum, and 60 Hz becomes the 60 Hz mode because it
     * lies within 10 Hz of 60. A rate of exactly 50 would not qualify, and a later qualifying mode
     * overwrites an earlier one. Below API 23 the maximum is taken as 60 and both ids stay -1.
     */
    private void getMaxRefreshRateAnd60HzMode()
    {
            if(isAtLeastAPI(Build.VERSION_CODES.M))
            {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display.Mode currentDisplayMode = wm.getDefaultDisplay().getMode();

                for (Display.Mode mode : wm.getDefaultDisplay().getSupportedModes()) {
                    if (mode.getPhysicalWidth() == currentDisplayMode.getPhysicalWidth() &&
                            mode.getPhysicalHeight() == currentDisplayMode.getPhysicalHeight()) {
                        if (mode.getRefreshRate() > m_MaxRefreshRate) {
                            m_MaxRefreshRate = mode.getRefreshRate();
                            m_MaxRefreshRateModeId = mode.getModeId();
                        }
                        if (Math.abs(mode.getRefreshRate() - 60.0f) < 10) {
                            m_60HzModeId = mode.getModeId();
                        }
                    }
                }
            }
            else
            {
                m_MaxRefreshRate = 60.0f;
                m_MaxRefreshRateModeId = -1;
                m_60HzModeId = -1;
            }
    }

    public float getMaxRefreshRateValue()
    {
        return m_MaxRefreshRate;
    }

    /**
     * Writes the preferred mode id into the window attributes and hands them back to the window on
     * the UI thread, so an attached window applies them. When no matching mode was found, the id is
     * -1 and the preference is left unchanged.
     */
    private void setIsMaxRefreshRate( boolean isMaxRefreshRate )
    {
        if (isAtLeastAPI(Build.VERSION_CODES.M))
        {
            if(isMaxRefreshRate)
            {
                if(m_MaxRefreshRateModeId != -1)
                {
                    getWindow().getAttributes().preferredDisplayModeId = m_MaxRefreshRateModeId;
                }
            }
            else
            {
                if(m_60HzModeId != -1)
                {
                    getWindow().getAttributes().preferredDisplayModeId = m_60HzModeId;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().setAttributes(getWindow().getAttributes());
                }
            });
        }
    }

    public long getJavaAppUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Returns bytes of Java heap in use: allocated total minus free.
        long usedMemInBytes = (rt.totalMemory() - rt.freeMemory());
        return usedMemInBytes;
    }

    public int getAvailableAppMemoryMB() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Returns the large-heap memory class in megabytes.
        return am.getLargeMemoryClass();
    }

    /**
     * Fixes the surface buffer to the given size on the UI thread. A later configuration change or
     * margin update resets it through setSizeFromLayout.
     */
    public void setScreenFixedSize(int wid, int hgt)
    {
        if(m_SurfaceView != null) {
            final SurfaceHolder holder = m_SurfaceView.getHolder();
            if(holder != null) {
                final int width = wid;
                final int height = hgt;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.setFixedSize(width, height);
                        Log.i(TAG, "setScreenFixedSize: " + width + "x" + height);
                    }
                });
            }
        }
    }

    public boolean hasLockedMenu()
    {
        // Below API 14 the device is assumed to have a menu key.
        if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            return config.hasPermanentMenuKey();
        }
        else
        {
            return true;
        }
    }

    public Point getScreenRealSize()
    {
        Point screenSize = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        // The full size including system decorations is used from API 17 when there is no
        // permanent menu key. Otherwise, or when getRealSize is missing, the size excludes them.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && !hasLockedMenu()) {
            try {
                display.getRealSize(screenSize);
            }
            catch (NoSuchMethodError e)
            {
                display.getSize(screenSize);
            }
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            screenSize.x = metrics.widthPixels;
            screenSize.y = metrics.heightPixels;
        }

        return screenSize;
    }

    /**
     * Collects app-specific storage roots on volumes other than the primary one. A path such as
     * <volume>/Android/data/<package>/files/external is cut back to
     * <volume>/Android/data/<package> and kept only when it does not start with the primary
     * storage path. The set removes duplicates, and null entries for unavailable volumes are
     * skipped.
     */
    public String[] getExtraStorageLocations() {
        HashSet<String> locations = new HashSet<String>();
        ArrayList<File> outFiles = new ArrayList<File>();

        String primaryExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Context context = getApplicationContext();
        File[] fs = context.getExternalFilesDirs("external");
        for(File f : fs) {
            if(f != null) {
                String fileName = f.getAbsolutePath();
                if(fileName.indexOf("/Android/data") >= 0) {
                    int trimPoint = fileName.lastIndexOf("/files/external");
                    if(trimPoint >= 0) {
                        fileName = fileName.substring(0, trimPoint);
                    }
                    if(!fileName.startsWith(primaryExternalStoragePath)) {
                        locations.add(fileName);
                    }
                }
            }
        }

        return locations.toArray(new String[0]);
    }

    public static int getFreeSpaceAtPathMB(String path) {
        StatFs stat = new StatFs(path);
        // Multiplies in long before the division. For example, 1,000 blocks of 4,096 bytes is
        // 4,096,000 bytes, which truncates to 3 MB.
        long bytesFree = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        int mbFree = (int)(bytesFree / (1024 * 1024));
        return mbFree;
    }

    public float getBatteryTemperature() {
        Intent batteryStatus = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The extra is in tenths of a degree, so 315 becomes 31.5; when the extra is missing the
        // result is 0.
        float celsius = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
        return celsius;
    }

    public boolean isBatteryCharging() {
        Intent intent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; a missing status gives -1 and so false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public long getBatteryCurrent() {
        BatteryManager bm = (BatteryManager) getApplicationContext().getSystemService(BATTERY_SERVICE);
        // Instantaneous battery current in microamperes, as reported by BatteryManager.
        long microamps = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        return microamps;
    }

    public float getBatteryLevel() {
        Intent intent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Returns a fraction, not a percentage: level 45 on scale 100 gives 0.45.
        return (float)level / scale;
    }

    /**
     * Returns null when the launch intent has no extras or lacks the key.
     */
    public String getStartupParameter(String key) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String value = null;
        if(extras != null) {
            value = extras.getString(key);
        }
        return value;
    }

    /**
     * Returns an empty string when the package or its metadata is missing, and null when the
     * metadata lacks the key or holds a non-string value there.
     */
    public String getApplicationPropertyString(String p_propertyName) {
        String val = "";
        try {
            final ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (null != info.metaData) {
                val = info.metaData.getString(p_propertyName);
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            // Name not found
        }
        return val;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ComponentManager.getInstance().onNewIntent(intent);
        // Copies the new data into the current intent, so later readers of getIntent see the
        // latest URL; native code gets the data string, which may be null.
        getIntent().setData(intent.getData());
        nativeHandleLaunchURL(intent.getDataString());
        Log.v(TAG, "GameActivity::onNewIntent, data=" + intent.getDataString());
    }

    /**
     * Native creation runs first, then the inset callbacks and the launch URL from the starting
     * intent are sent, in that order.
     */
    public void initalise() {
        nativeOnCreate();

        SetupDisplayCutoutCallback();

        nativeHandleLaunchURL(getIntent().getDataString());
        Log.v(TAG, "GameActivity::onInitialise, data=" + getIntent().getDataString());
    }

    public DisplayMetrics getDisplayMetrics() {
        Resources resources = this.getResources();
        return resources.getDisplayMetrics();
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * The first call reads the secure id through m_Self, so an activity must already exist; later
     * calls return the cached value. A null id becomes the literal placeholder stored below.
     */
    public static String getMyDeviceId() {
        if( m_isFirstGetAndroidId ) {
            GameActivity activity = GetInstance();
            ContentResolver cr = activity.getContentResolver();
            m_androidId = Settings.Secure.getString( cr, Settings.Secure.ANDROID_ID );
            if( m_androidId == null ) {
                m_androidId = "<unknown>";
            }

            m_isFirstGetAndroidId = false;
        }
        return m_androidId;
    }

    public static String getDefaultLanguage() {
        Locale locale = Locale.getDefault();
        // Language and country joined by an underscore, for example en_US.
        String language = locale.toString();
        return language;
    }

    public static String getDeviceCountryCode() {
        Locale locale = Locale.getDefault();
        // Uppercased with the default locale's rules; empty when the locale has no country.
        return locale.getCountry().toUpperCase(locale);
    }

    /**
     * Reads the MemTotal line and converts kB to MB: 3880000 kB gives 3880000 / 1024 = 3789. The
     * result stays 0 when the file is missing, the number does not parse, or any exception ends
     * the scan.
     */
    public int getTotalMemory() {
        int totalMemory=0;
        final String filename = "/proc/meminfo";
        File f = new File(filename);
        if (f.exists()) {
            try {
                String[] lines;
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;

                while ((line = br.readLine()) != null) {
                    Log.d("mem", line);
                    lines = line.split(":");
                    Log.d("mem", lines[0]);
                    Log.d("mem", lines[1]);
                    if (lines[0].trim().toLowerCase().equals("memtotal")) {
                        lines = lines[1].trim().split(" ");
                        Log.d("mem", lines[0]);
                        try {
                            totalMemory = Integer.parseInt(lines[0].trim()) / 1024;
                        } catch (NumberFormatException ne) {
                            Log.d("mem", ne.toString());
                        }
                        break;
                    }
                }

                br.close();
            } catch (Exception ex) {
                Log.e(TAG, String.format("Error reading system file: %s (%s)",
                        f.getAbsolutePath(), ex.getMessage()));
            }
        }
        Log.d("mem", "totalmemory=" + totalMemory);
        return totalMemory;
    }

    /**
     * Falls back to the fixed string when the package lookup fails; like the version-code helper
     * it needs m_Self.
     */
    public static String getApplicationVersion()
    {
        String result = "1.0.1";

        try {
            final PackageManager packageManager = m_Self.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(m_Self.getPackageName(), 0);

            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getApplicationVersionCode()
    {
        String result = "1";

        try {
            final PackageManager packageManager = m_Self.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(m_Self.getPackageName(), 0);

            // Reads the int versionCode field and returns it as text.
            result = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up the current external storage state in s_ExternalStorageStateNames.
     * @return index of storage state or -1 if not found.
     */
    public static int getExternalStorageState() {
        // For example, "mounted" returns 3 and "removed" returns 6, following the array order.
        int index = 0;
        int result = -1;
        String e_storState = Environment.getExternalStorageState();

        while (index < s_ExternalStorageStateNames.length) {
            if (e_storState.equals(s_ExternalStorageStateNames[index])) {
                result = index;
                break;
            }
            index++;
        }
        return result;
    }

    public String GetMobileCarrier()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Network operator name from TelephonyManager.
        return telephonyManager.getNetworkOperatorName();
    }


    /**
     * Can be called from any thread, since the flag change is posted to the main looper. The catch
     * covers only creating and posting the runnable, not the flag change itself.
     */
    public void SetScreenDimEnabled(final boolean allowDim) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (allowDim) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG,"Screen-Dimming: " + e.getMessage());
        }
    }

    /**
     * Same threading as SetScreenDimEnabled: posted to the main looper, with the catch covering
     * only the post.
     */
    public void SetScreenLockEnabled( final boolean allowLock )
    {
        try
        {
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post(new Runnable() {
                public void run() {
                    if (allowLock) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    }
                }
            });
        }
        catch ( Exception e )
        {
            Log.e(TAG,"Screen-Locking: " + e.getMessage());
        }
    }

    /**
     * Registered once from onCreate; each time the bars change visibility while focused and
     * immersive, they are scheduled to be hidden again.
     */
    private void setupSystemUiVisibility() {
        if(enableImmersive()) {
            if (isAtLeastAPI(Build.VERSION_CODES.KITKAT)) {
                //Fullscreen
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            if (isAtLeastAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (m_HasFocus && enableImmersive()) {
                            onSystemUiVisibilityChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Waits one second before hiding the bars; each call posts its own runnable through the
     * surface view.
     */
    private void onSystemUiVisibilityChanged() {
        if(enableImmersive()) {
            m_SurfaceView.postDelayed(HideSystemKeys, 1000);
        }
    }

    /**
     * Infers keyboard height from the visible display frame. With a 2000 px surface and a visible
     * bottom at 1200, the height is 800. When they match the value is 0, and only changes reach
     * native code. The Rect is reused across layout passes.
     */
    private void setupGlobalLayoutListener() {
        final View decorView = getWindow().getDecorView();
        ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastKeyboardHeight = 0;
            @Override
            public void onGlobalLayout() {
                if(m_SurfaceView == null) return;

                // calculate keyboard height
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                Log.v(TAG, "GameActivity::getWindowVisibleDisplayFrame: " + windowVisibleDisplayFrame.toShortString());
                int keyboardHeight = m_SurfaceView.getHeight() - windowVisibleDisplayFrame.bottom;

                // call if keyboard height changed
                if(lastKeyboardHeight != keyboardHeight) {
                    lastKeyboardHeight = keyboardHeight;
                    onKeyboardHeightChanged(keyboardHeight);
                }
            }
        });
    }

    private void onKeyboardHeightChanged(int heightInPixels) {
        Log.v(TAG, "GameActivity::onKeyboardHeightChanged: " + heightInPixels);
        nativeOnKeyboardHeightChanged(heightInPixels);
    }

    /**
     * Compares the running SDK level with the given level; equal counts as at least.
     */
    public static boolean isAtLeastAPI(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public void FindBestDeviceResolution() {
    }

    /**
     * Subclasses return false to skip all immersive handling, including the visibility listener
     * and HideSystemKeys.
     */
    public boolean enableImmersive() {
        return true;
    }

    public void handleScreenshotRequest() {
    }

    public void requestScreenshot() {
    }

    public void exitApplication() {
        Log.v(TAG, "GameActivity::exitApplication");
        ExitActivity.exitApplication(getApplicationContext());
    }

    /**
     * Ends the process at once; no lifecycle callbacks run after it.
     */
    public void terminateProcess() {
        Log.v(TAG, "GameActivity::terminateProcess");
        Process.killProcess(Process.myPid());
    }

    /**
     * @param permissionString eg. Manifest.permission.INTERNET
     * @return - true if permissionString was previously granted, false otherwise
     */
    public boolean hasPermission(final String permissionString)
    {
        boolean result;
        Log.v(TAG,"GameActivity::hasPermission - testing " + permissionString);

        // Below API 23 the install-time grant is checked through the package manager instead.
        if (isAtLeastAPI(Build.VERSION_CODES.M)) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, permissionString);
            result = permissionCheck == PackageManager.PERMISSION_GRANTED;
            Log.v(TAG,"GameActivity::hasPermission - VERSION_CODES.M - " + permissionString + ", result=" + result);
        }
        else {
            PackageManager pm = m_Self.getPackageManager();
            int permissionCheck = pm.checkPermission(permissionString, getPackageName());
            result = permissionCheck == PackageManager.PERMISSION_GRANTED;
            Log.v(TAG,"GameActivity::hasPermission - not VERSION_CODES.M - " + permissionString + ", result=" + result);
        }

        return result;
    }

    /**
     * kick off request, will call back with user response
     * @param permissionString eg. Manifest.permission.INTERNET
     * @return - none but activity result will call back to onRequestPermissionsResult
     */
    public void requestPermission(final String permissionString, final int requestId)
    {
        Log.v(TAG,"GameActivity::requestPermission, permission=" + permissionString + ", requestCode=" + requestId);
        // Below API 23 nothing is requested and no result callback follows.
        if (isAtLeastAPI(Build.VERSION_CODES.M)) {
            Log.v(TAG,"GameActivity::requestPermission - at least M, attempting request");
            ActivityCompat.requestPermissions(this, new String[] {permissionString}, requestId);

        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        nativeOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * checks the permission and requests it if it has not been granted yet
     * @param permissionString  eg. Manifest.permission.INTERNET
     * @return                  true if permission request was kicked off, else false (no permission
     *                          request needed or possible to kick one off)
     */
    public boolean checkAndRequestPermission(final String permissionString)
    {
        Log.v(TAG,"GameActivity::checkAndRequestPermission, permission=" + permissionString);
        if (!isAtLeastAPI(Build.VERSION_CODES.M)) {
            Log.v(TAG,"GameActivity::checkAndRequestPermission - not at least M, returning false");
            return false;
        }

        int permissionCheck = ActivityCompat.checkSelfPermission(this, permissionString);
        if (PackageManager.PERMISSION_GRANTED == permissionCheck) {
            Log.v(TAG,"GameActivity::checkAndRequestPermission - already granted, returning false");
            return false;
        }

        // set temp request id.
        final int requestId = 0;
        Log.v(TAG,"GameActivity::checkAndRequestPermission - attempting request");

        // kick off request, will call back with user response
        ActivityCompat.requestPermissions(this, new String[] {permissionString}, requestId);

        return true;
    }

    public String getExpansionAPKFileName(Context c, boolean main, int fileVersion)
    {
        // For example, main with version 12 gives main.12.<package>.obb, and patch gives
        // patch.12.<package>.obb.
        String fileName = "";

        fileName += main ? "main." : "patch.";
        fileName += fileVersion + ".";
        fileName += c.getPackageName() + ".obb";

        return fileName;
    }

    public void openURL(String url) {
        try {
            Uri uri = Uri.parse(url);
            Log.v(TAG, "GameActivity::openURL, url=" + uri);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // URLs with the gmr scheme open as a new, single-top task. A URL without a scheme
            // makes getScheme return null, and that exception is caught and printed like a failed
            // start.
            if (uri.getScheme().equalsIgnoreCase("gmr")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the text from the last prompt closed by a button; it stays set between calls.
     */
    public String GetTextPrompt()
    {
        return m_TextPrompt;
    }

    /**
     * Returns 1 on the first call, then 2, 3 and so on.
     */
    private int getRequestID() {
        synchronized (GameActivity.class) {
            return ++CURRENT_REQ_ID;
        }
    }

    /**
     * Holds the ids of dialogs whose callers are waiting, and serves as the monitor they wait on.
     */
    private HashSet<Integer> mLock = new HashSet<>();
    /**
     * Volatile because the waiting thread reads it while the UI thread sets it during pause and
     * surface changes.
     */
    private volatile boolean m_NotShowNewAlertDialog = false;

    /**
     * Runs on the UI thread and builds one of three layouts: a list for more than two items,
     * positive and negative buttons for two, or a single button for one. Every handler stores the
     * result, records the prompt text, then removes reqId and wakes waiters under mLock. With no
     * items there are no buttons, so only clearAlertDialog releases the caller.
     */
    private void showAlertDialogWithOptionalTextField(final String textPrompt, final String message, final String[] items, final Runnable runable, final boolean alwaysOpen, final int reqId)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext;

        if(textPrompt != null)
        {
            edittext = new EditText(this);
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edittext.setText(textPrompt);
            alert.setView(edittext);
        } else {
            edittext = null;
        }

        // Not cancelable, so back or an outside tap cannot end the dialog without a result.
        alert.setCancelable(false);

        // Default result, used when clearAlertDialog ends the dialog instead of a button.
        m_DialogButton = DialogInterface.BUTTON_NEGATIVE;
        if (items.length > 2) {
            // With a text field the message becomes the title, because the edit box takes the view
            // slot.
            if (textPrompt != null) {
                alert.setTitle(message);
            } else {
                TextView msgText = new TextView(this);
                msgText.setText(message);
                alert.setView(msgText);
            }

            alert.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen list index becomes the result.
                    m_DialogButton = which;

                    if (edittext != null) {
                        m_TextPrompt = edittext.getText().toString();
                    }

                    dialog.cancel();
                    mAlertDialog = null;
                    synchronized (mLock) {
                        Log.v(TAG, "Remove from dialog lock1:"+reqId);
                        mLock.remove(reqId);
                        mLock.notifyAll();
                    }
                }

            });
        } else if (items.length == 2) {
            if (textPrompt != null) {
                alert.setTitle(message);
            } else {
                alert.setMessage(message);
            }

            // The first item is the positive button, giving 0; the second is the negative button,
            // giving 1.
            alert.setPositiveButton(items[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    m_DialogButton = 0;

                    if (edittext != null) {
                        m_TextPrompt = edittext.getText().toString();
                    }

                    dialog.cancel();
                    mAlertDialog = null;
                    synchronized (mLock) {
                        Log.v(TAG, "Remove from dialog lock2:"+reqId);
                        mLock.remove(reqId);
                        mLock.notifyAll();
                    }
                }
            });
            alert.setNegativeButton(items[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    m_DialogButton = 1;

                    if (edittext != null) {
                        m_TextPrompt = edittext.getText().toString();
                    }
                    dialog.cancel();
                    mAlertDialog = null;

                    synchronized (mLock) {
                        Log.v(TAG, "Remove from dialog lock3:"+reqId);
                        mLock.remove(reqId);
                        mLock.notifyAll();
                    }
                }
            });
        } else if (items.length == 1) {
            alert.setMessage(message);

            alert.setPositiveButton(items[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    m_DialogButton = 0;

                    if (edittext != null) {
                        m_TextPrompt = edittext.getText().toString();
                    }

                    dialog.cancel();
                    mAlertDialog = null;
                    synchronized (mLock) {
                        Log.v(TAG, "Remove from dialog lock4:"+reqId);
                        mLock.remove(reqId);
                        mLock.notifyAll();
                    }
                }
            });
        }
        
        final AlertDialog dialog = alert.create();
        // Stored so clearAlertDialog can dismiss it from a lifecycle callback.
        mAlertDialog = dialog;
        dialog.show();


        // Replacing the positive button's click listener after show keeps the dialog on screen
        // while still releasing the caller. That listener sets no result, so the caller gets
        // whatever m_DialogButton already holds.
        if (alwaysOpen) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (mLock) {
                        Log.v(TAG, "Remove from dialog lock5:"+reqId);
                        mLock.remove(reqId);
                        mLock.notifyAll();
                    }
                }
            });
        }
    }

    /**
     * Blocks the calling thread until the dialog is answered or cleared. It must therefore run off
     * the UI thread, which has to be free to show the dialog.
     */
    private int showMessageWithOptionalTextField(final String textPrompt, final String message, final String[] items, final boolean alwaysOpen)
    {
        final int reqId = getRequestID();
        // During pause or surface changes, it waits 200 ms and reports BUTTON_NEGATIVE without
        // showing anything.
        if (m_NotShowNewAlertDialog) {
            Log.w(TAG, "Try use showMessageWithOptionalTextField in bad time, sleep and ignore!");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            m_DialogButton = DialogInterface.BUTTON_NEGATIVE;
            return DialogInterface.BUTTON_NEGATIVE;
        }

        final Runnable runOnUi = new Runnable()
        {
            @Override
            public void run() {
                showAlertDialogWithOptionalTextField(textPrompt, message, items, this, alwaysOpen, reqId);

            }
        };

        // The id is added and the dialog posted while holding mLock. A click handler needs the
        // same lock to remove the id, so it cannot run its removal before this thread is waiting,
        // and no wake-up is lost.
        synchronized (mLock) {
            Log.v(TAG, "Add to dialog lock:"+reqId);
            mLock.add(reqId);
            runOnUiThread(runOnUi);

            try {
                // The loop re-checks its own id because notifyAll also wakes waiters of other
                // dialogs.
                while (mLock.contains(reqId)) {
                    Log.v(TAG, "Wait dialog lock:"+reqId);
                    mLock.wait();
                    Log.v(TAG, "Finish dialog lock:"+mLock.contains(reqId));
                }
            } catch (InterruptedException e) {
                //We should never get here...
            }
        }

        // Reads the shared result field, so a dialog finishing in between could overwrite this
        // dialog's value.
        return m_DialogButton;
    }

    /**
     * Wakes every waiting caller by emptying mLock; those callers return the current
     * m_DialogButton. It then dismisses the visible dialog.
     */
    private void clearAlertDialog() {
        synchronized (mLock) {
            Log.v(TAG, "Clear dialog lock");
            if( mLock.size() > 0 ) {
                mLock.clear();
                mLock.notifyAll();
            }
        }
        Log.v(TAG, "clearShowMessage dialog lock:"+(mAlertDialog == null) +","+ m_DialogButton);
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    public int ShowMessage(final String message, final String[] items, final boolean alwaysOpen) {
        return showMessageWithOptionalTextField(null, message, items, alwaysOpen);
    }

    public int ShowTextPrompt(final String textPrompt, final String message, final String[] items, final boolean alwaysOpen)
    {
        return showMessageWithOptionalTextField(textPrompt, message, items, alwaysOpen);
    }

    /**
     * Schedules the launch intent 200 ms later through the alarm service; the current process
     * keeps running. extras holds key and value pairs, so its length must be even, or extras[k +
     * 1] throws.
     */
    public void restartApplication(String[] extras) {
        Context context = getApplicationContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        for(int k = 0; k < extras.length; k += 2) {
            launchIntent.putExtra(extras[k], extras[k + 1]);
        }
        // FLAG_CANCEL_CURRENT replaces any earlier pending restart with this one.
        PendingIntent restartIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, restartIntent);
    }

    /**
     * Always throws the private checked exception below.
     */
    public void crash() throws DebugCrashException {
        throw new DebugCrashException();
    }

    private class DebugCrashException extends Exception {
    }

    public void OpenSystemSettings()
    {
        String myPackage = getPackageName();
        Uri uri = Uri.parse("package:" + myPackage);
        // Opens the system details screen for this package.
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(uri);
        startActivity(myAppSettings);
    }

    /**
     * Targets the store app directly when it resolves the market intent, starting it in a new or
     * reset task. Otherwise it opens the web details page in any browser.
     */
    public void OpenAppStore() {
        String packageName = getPackageName();
        final Intent viewIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="+packageName));

        List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(viewIntent, 0);

        for (ResolveInfo otherApp: otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                viewIntent.setComponent(componentName);
                startActivity(viewIntent);
                return;
            }
        }

        // Play Store not available, fall back to the web page
        startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="+packageName))
        );
    }

    /**
     * Reads the rounded-corner size in dp from secure settings. When the setting is 0 on a device
     * found by isEdgeDevice, it uses the fixed value below. The dp value is converted to whole
     * pixels, for example 16 dp at density 2.75 gives 44 px; 0 means no rounding.
     */
    private int getRoundedCornerRadius() {
        final String key = "sysui_rounded_size";
        float roundedCornerRadius = android.provider.Settings.Secure.getFloat(getContentResolver(), key, 0);

        if (roundedCornerRadius == 0 && isEdgeDevice())
            roundedCornerRadius = 26;

        if (roundedCornerRadius > 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, roundedCornerRadius, metrics));
        }
        return 0;
    }

    /**
     * Asks a vendor SDK class, found by reflection, whether a feature is enabled. When the class
     * or method is missing, or anything throws, it returns false.
     */
    private boolean isEdgeDevice() {
        Boolean hasCocktailPanel = false;
        try {
            Class slookClass = Class.forName("com.samsung.android.sdk.look.SlookImpl");
            if (slookClass != null) {
                Log.v(TAG, "Found the samsung Slook SDK.");
                Method isFeatureEnabledMethod = slookClass.getMethod("isFeatureEnabled", new Class[]{Integer.TYPE});
                if (isFeatureEnabledMethod != null) {
                    Log.v(TAG, "Found the samsung Slook isFeatureEnabled method.");
                    hasCocktailPanel = (Boolean) isFeatureEnabledMethod.invoke(null, new Object[]{7});
                }
                Log.v(TAG, "hasCocktailPanel: " + hasCocktailPanel);
            }
        } catch (Exception e) {

        }
        return hasCocktailPanel.booleanValue();
    }

    /**
     * True only in Stopped; unlike isGameStopped, it is false after Destroyed.
     */
    public boolean isLifecycleStopped() {
        return (m_Lifecycle == Lifecycle_Stopped);
    }

    /**
     * These keys are left for the system: onKeyDown and onKeyUp return false for them.
     */
    private boolean isSystemKey( int keyCode ) {
        switch( keyCode ) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
            default:
                return false;
        }
    }
}
