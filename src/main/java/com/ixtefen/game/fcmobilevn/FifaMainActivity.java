/*
 * Hosts the game as the process's main activity. A static block loads the native libraries, and
 * onCreate starts the support modules, passes the CA bundle path to native code and runs the
 * one-time setup in onCreateImpl, which onStart and onResume guard and call again if needed.
 * Native code calls the public and static methods here to share files, pictures and text, capture
 * the screen or a region of the GL surface, compress images, read preferences and signing digests,
 * and ask for notification permission; most results return through native callbacks such as
 * NativeOnScreenshotComplete. Static state is shared across these entry points, above all
 * instance, the pending dialog runnables and the screenshot rectangle, so onCreate must run before
 * any static wrapper is called.
 */
package com.ixtefen.game.fcmobilevn;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAIO.EAIO;
import com.ea.EAMIO.StorageDirectory;
import com.ea.EAThread.EAThread;
import com.ea.EAWebView.EAWebView;
import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.garena.Garena;
import com.ea.fuel.FuelMetrics;
import com.ea.fuel.crashlytics.CrashlyticsManager;
import com.ea.ironmonkey.GameActivity;
import com.ea.rwfilesystem.rwfilesystem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Overrides GameActivity's lifecycle, result and permission hooks, and mostly calls super and then
 * hands each event to native code, the recording helper or ApplicationLifecycle.
 */
public class FifaMainActivity extends GameActivity {
    private static final boolean verbose = false;
    private static final String LOG_TAG = "FifaMainActivity";
    /**
     * Set in onCreate to the newest activity. Every static entry point and both dialog runnables
     * reach the activity through it, so calling them before onCreate dereferences null.
     */
    public static FifaMainActivity instance = null;

    /**
     * Request code checked first in onActivityResult; only a cancelled result with this code is
     * forwarded, through NativeDolphinUserCancelledAfterDownload.
     */
    public static final int APK_INSTALLER_RESULT = 1;
    /**
     * Channel count passed to every AndroidEAAudioCore.Startup call, both in onCreateImpl and when
     * ResumeAudio restarts audio.
     */
    private static final int channels = 2;
    private static final int REQUEST_READ_PHONE_STATE = 64754;
    /**
     * Read once when the class loads and compared against fixed version codes for immersive mode
     * and the exit dialog.
     */
    private static int currentApiVersion = Build.VERSION.SDK_INT;

    private static final String PICTURE_FILE_PROVIDER = ".fileprovider";
    private static boolean googlePlayServicesAvailable = false;
    /**
     * Immersive-sticky full screen: the layout extends under the status and navigation bars and
     * both bars stay hidden, showing only briefly after a swipe. onWindowFocusChanged applies
     * these flags on each focus gain, and HideSystemNavigation applies them too.
     */
    private final int VIEW_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Last value seen by onWindowFocusChanged. onActivityResult reads it to decide whether a
     * granted recording service starts at once or waits for the next focus gain.
     */
    private boolean mWindowHasFocus = false;

    private static long mDownloadProgress;
    private static String mCurrentDownloadMessage = "";
    private static CrashlyticsManager mCrashlyticsManager;
    private static Bundle mSavedInstanceState;
    private static int patchVersion;
    /**
     * Created in onCreate. onPause, onStop, onActivityResult and onRequestPermissionsResult
     * null-check it; the static capture wrappers do not.
     */
    private MainRecording mMainRecording;
    /**
     * Single pending slot for the recording service intent. A second grant that arrives before
     * focus returns replaces the first, and StartMainRecording clears the slot after starting it.
     */
    private Intent mMainRecordingIntent = null;
    /**
     * Set by requestScreenshot and consumed by handleScreenshotRequest, so the GL read happens
     * where that method is called, not where the request was made.
     */
    private boolean mScreenshotRequested = false;

    static {
        // Runs once per process when the class loads, before any activity exists. A failure can
        // therefore only be stored as a dialog runnable, which onCreateImpl later posts to the UI
        // thread once instance is set.
        try {
            loadDependencies();
            loadMainGame();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            // A library missing for this device's ABI gets the same dialog as the main game's.
            ShowInitErrorDialog(R.string.jni_lib_load_error_title, R.string.jni_lib_load_error_message);
        }
    }

    public static FifaMainActivity GetInstance() {
        return instance;
    }

    public String GetPackageName() {
        return getPackageName();
    }

    private static int mainVersion;
    public static int getGooglePlayServicesVersion() {

        return 0;
    }

    protected void printDeviceMetrics(){}

    /**
     * initCpuMetrics runs before loadMainGame queries DeviceMetrics.isNeonSupported. A link error
     * here skips loadMainGame entirely and reaches the static block's UnsatisfiedLinkError
     * handler.
     */
    static void loadDependencies() throws Exception {
        DeviceMetrics.initCpuMetrics();
        System.loadLibrary("anogs");
    }
    
    /**
     * True while an init error dialog is queued. initErrorRunable is never reset to null, so once
     * true this stays true for the rest of the process.
     */
    protected boolean initToShowAnErrorOnly() {
        if(initErrorRunable != null) {
            return true;
        }
        return false;
    }

    /**
     * Only builds the dialog runnable; nothing appears until onCreateImpl posts it with
     * runOnUiThread. The first error wins, because later calls return early. The runnable reads
     * instance when it runs, which is after onCreate has set it. The dialog cannot be cancelled,
     * and its only button kills the process.
     */
    static void ShowInitErrorDialog(final int titleId, final int messageId) {
        if(initErrorRunable != null) {
            return;
        }

        initErrorRunable = new Runnable() {
            public void run() {
                Resources resources = instance.getResources();

                AlertDialog.Builder builder = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                builder.setCancelable(false);
                builder.setTitle(resources.getString(titleId));
                builder.setMessage(resources.getString(messageId));
                builder.setPositiveButton(resources.getString(R.string.init_error_msgbox_exit_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                AlertDialog d = builder.create();
                // setFlags with the same flag as both value and mask turns on just that bit and
                // leaves the dialog window's other flags as they are.
                d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                d.show();
            }
        };
    }

    /**
     * Loads the main game library if the device supports NEON, otherwise prepares an init error dialog.
     */
    static void loadMainGame() throws Exception {
       // Both failure branches end normally, so the static block completes and the activity still
       // starts, showing only the error dialog.
       if (DeviceMetrics.isNeonSupported() == false) {
               ShowInitErrorDialog(R.string.neon_support_error_title,
                       R.string.neon_support_error_message);
       } else {
           try {
               System.loadLibrary("FIFAMobileNeon");
           } catch (Exception | UnsatisfiedLinkError e) {
               ShowInitErrorDialog(R.string.jni_lib_load_error_title,
                       R.string.jni_lib_load_error_message);
           }
       }
    }
    
    /**
     * These four callbacks forward social-dialog outcomes straight to native code and keep no
     * state on the Java side.
     */
    public void onSocialDialogError(String msg) {
        NativeSocialDialogError(msg);
    }
    public void onSocialDialogCancelled() {
        NativeSocialDialogCancelled();
    }
    public void onSocialDialogCompleted() {
        NativeSocialDialogCompleted();
    }
    public void onSessionStateUpdated() {
        NativeSocialSessionStateUpdated();
    }

    /**
     * Starts an explicitly named activity in another installed package. startActivity throws
     * ActivityNotFoundException if that package is missing, and nothing here catches it.
     */
    public void openQQ(){
        ComponentName cmp = new ComponentName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.SplashActivity");
        Intent intent = new Intent();
        intent.setComponent(cmp);
        startActivity(intent);
    }

    /**
     * Forwards each launch extra to native code as a string, skipping null values. For example,
     * extras {mode="dev", n=3} produce SetStartArgument("mode","dev") and
     * SetStartArgument("n","3"), in key-set order.
     */
    protected void onCreateStartArguments() {
        Intent startIntent = getIntent();
        Bundle extras = startIntent.getExtras();

        if (extras != null) {
            Iterator<String> iterator = extras.keySet().iterator();
            Log.d(FifaMainActivity.LOG_TAG, "Dumping Intent start");
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (extras.get(key) != null) {
                    SetStartArgument(key, extras.get(key).toString());
                    Log.d(FifaMainActivity.LOG_TAG, "kvp found: [" + key + "=" + extras.get(key) + "]");
                }
            }
            Log.d(FifaMainActivity.LOG_TAG, "Dumping Intent end");
        }
    }

    protected void setMainContentView() {
        setContentView(R.layout.main);
    }

    /**
     * Looks up the surface view by id in the content view set by setMainContentView, and returns
     * null if that layout has no such view.
     */
    protected SurfaceView findIsisSurfaceView() {
        return findViewById(R.id.surfaceview);
    }

    /**
     * The order matters: instance and the start arguments come first, then the module startups and
     * PreInitNative, then the certificate path, and only then super.onCreate. After that come the
     * platform-level helpers, onCreateImpl and the recording helper, with super.initalise last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        FuelMetrics.Startup(this);

        // Set before any startup call, so code reached from here through GetInstance sees this
        // activity.
        instance = this;
        FifaMainActivity.mSavedInstanceState = savedInstanceState;
        onCreateStartArguments();
        EAThread.Init();
        EAIO.Startup(this);
        EAWebView.Startup(this);
        EAWebView.setFirebaseLogger(new EAWebView.FirebaseLogger() {
            @Override
            public void Log(EAWebView.ErrorType error,
                             String errorDescription,
                             Exception exception,
                             String webView_UserAgent) {
                crashlyticsReportWebError(error, errorDescription, exception, webView_UserAgent);
            }
        });
        StorageDirectory.Startup(this);
        rwfilesystem.Startup(this);
        PreInitNative();

        // The CA bundle is copied out of the APK on every launch. If the copy fails,
        // saveCertPemFile returns null and native code is not given any path.
        String certFilePath = saveCertPemFile();
        if (certFilePath != null)
            NativeSetCertPemFilePath(certFilePath);

        super.onCreate(savedInstanceState);

        Garena.Startup(this);
        PreInitialize();

        RelativeLayout mainLayout = findViewById(R.id.mainlayout);
        ApplicationLifecycle.getInstance().initialize(this, savedInstanceState);
        // Called directly. It sets the static guard, so the later checks in onStart and onResume
        // skip it for the rest of the process.
        onCreateImpl();
        FifaGooglePlayServices.getInstance().Init(this);

        // Must exist before onPause, onActivityResult, onRequestPermissionsResult and any static
        // capture wrapper touches it.
        mMainRecording = new MainRecording();
        mMainRecording.Init(this,
                getResources().getString(R.string.access_request_external_storage_explanation),
                "Has not permission or device cannot support!",
                "FCMobileVideo");

        // The flag is only ever written true, on the first launch in this preferences file; commit
        // writes it synchronously before onCreate continues.
        SharedPreferences pref = this.getSharedPreferences(GLOBAL_PREF_FILE, Context.MODE_PRIVATE);

        boolean hasFirstLaunch = pref.getBoolean("hasFirstLaunch", false);
        if (!hasFirstLaunch){
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("hasFirstLaunch", true);
            editor.commit();
        }

        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not make a second one, so running this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence supportChannelName = getString(R.string.support_channel_name);
            String supportChannelDescription = getString(R.string.support_channel_description);
            String supportChannelId = "SupportChannelId";

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel supportChannel = new NotificationChannel(supportChannelId, supportChannelName, importance);
            supportChannel.setDescription(supportChannelDescription);
            supportChannel.setShowBadge(false);

            NotificationManager notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationMgr.createNotificationChannel(supportChannel);
        }

        // initalise runs last, after every module, the audio core and the recording helper are set
        // up.
        super.initalise();
    }

    public static boolean isGooglePlayServicesAvailable() {
        return googlePlayServicesAvailable;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Forwards the intent to ApplicationLifecycle after super so that modules registered there
        // also receive re-delivered launch intents.
        ApplicationLifecycle.getInstance().notifyActivityOnNewIntent(this, intent);
    }
    
    static public void UpdateDownloadingAppProgressBar(String applicationUrl, String destinationRelPath, String responseCode, int requestId, int lastRequest)
    {}
    
    /**
     * Both guards are static, so they outlive the activity. A recreated activity in the same
     * process skips the guarded calls in onResume and onStartImpl, although onCreate and onStart
     * still call the impls directly.
     */
    private static boolean mOnCreateImplInvoked = false;
    private static boolean mOnStartImplInvoked = false;
    /**
     * Posts the pending init error if there is one. Otherwise it starts audio, binds the JNI
     * classes, shows the boot video and reports the user's music state, in that order.
     */
    private void onCreateImpl() {
        mOnCreateImplInvoked = true;
        try {
            // While an init error is pending, only show the error dialog on the UI thread
            if(initErrorRunable != null) { 
                // On an init error this is the whole of startup: audio, JNI binding and the boot
                // video are all skipped, so only the error dialog appears.
                runOnUiThread(initErrorRunable);
                return;
            }
            
            mCrashlyticsManager = CrashlyticsManager.getInstance(this);
            Log.d("FIFAMAINActivity", "onCreate1...");
            
            Log.d("FIFAMAINActivity", "onCreate2...");

            // Becomes 0 if the package manager cannot resolve this package.
            mainVersion = getVersion();

            Log.d("FIFAMAINActivity", "onCreate3...");

            Log.d("FIFAMAINActivity", "onCreate5...");

            // Initialize Audio
            AndroidEAAudioCore.Startup(instance, channels);

            Log.d("FIFAMAINActivity", "onCreate6...");

            mAudioPaused = false;

            Log.d("FIFAMAINActivity", "onCreate7...");

            Log.d("FIFAMAINActivity", "pre InitJNIClasses...");

            // JNI classes are bound before the boot video and before CheckUserAudio, which calls
            // the native SetUserAudioOn and SetUserAudioOff.
            InitJNIClasses();

            /*Create Video */

            printDeviceMetrics();
            FifaBootFlow.ShowVideo(this,this);

            initializeApp();

        } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
    }

    private int getVersion() {
        int v = 0;
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException nnfe) {}
        return v;
    }


    /**
     * Tells native code whether music from any app is already playing; an exception is only
     * printed.
     */
    protected void initializeApp() {
        try {

                CheckUserAudio();

        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
        }
    }


    /**
     * Shuts modules down roughly in the reverse of their startup order in onCreate, with audio
     * first and metrics last, before super.onDestroy.
     */
    protected void onDestroy() {
        AndroidEAAudioCore.Shutdown();
        rwfilesystem.Shutdown();
        StorageDirectory.Shutdown();
        EAWebView.ShutDown();
        FuelMetrics.Shutdown();
        super.onDestroy();
    }

    /**
     * Recording stops before audio and video pause; onStop stops it again.
     */
    protected void onPause() {
        if (mMainRecording != null)
            mMainRecording.stop();

        // Pause the Audio
        PauseAudio();
        PauseVideo();
        super.onPause();
    }

    /**
     * Audio and video resume first. The impl calls run only if their static guards are still
     * unset, which covers a resume that was not preceded by onCreate and onStart in this process.
     */
    protected void onResume() {

        // Resume the Audio
        ResumeAudio();

        ResumeVideo();

        // Skipped in normal runs, because onCreate has already set the guard.
        if (!mOnCreateImplInvoked)
            onCreateImpl();

        if (!mOnStartImplInvoked)
            onStartImpl();
        
        if (mNeedHideSplashScreen) {
            mNeedHideSplashScreen = false;
        }
        super.onResume();
        initToShowAnErrorOnly();
    }

    protected void onStart() {
        Log.d("FIFAMAINActivity", "onStart...");
        super.onStart();
        onStartImpl();
        Log.d("FIFAMAINActivity", "onStart 1...");
    }
    
    /**
     * Makes sure onCreateImpl has run even if the activity got to onStart without it.
     */
    private void onStartImpl() {
        mOnStartImplInvoked = true;
        
        if (!mOnCreateImplInvoked)
        {
            onCreateImpl();
        }

        initToShowAnErrorOnly();
    }

    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStop() {
        if (mMainRecording != null)
            mMainRecording.stop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
    }

    /**
     * Three cases. The installer code reports only a cancel. A recording request is either
     * cancelled or turned into a pending service intent. Every other code goes to
     * ApplicationLifecycle.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == APK_INSTALLER_RESULT)
        {
        	if(resultCode == RESULT_CANCELED)
        	{
                instance.NativeDolphinUserCancelledAfterDownload();
        	}
        }
        else if (mMainRecording != null && mMainRecording.isRecordingRequest(requestCode)) {
        	 if( resultCode != RESULT_OK) {
        		 mMainRecording.CancelRequest(requestCode);
        	 }
             else{

                 // The service intent carries the request code, the result code and the returned
                 // data intent unchanged.
                 Intent intent = new Intent(this, MainRecording.class);
                 intent.putExtra("requestCode", requestCode);
                 intent.putExtra("resultCode", resultCode);
                 intent.putExtra("data", data);
                 mMainRecordingIntent = intent;

                 // Without focus, the intent waits in mMainRecordingIntent, and
                 // onWindowFocusChanged starts it on the next focus gain.
                 if (mWindowHasFocus) {
                     StartMainRecording();
                 }
             }
        } else {
            ApplicationLifecycle.getInstance().notifyActivityResult(this, requestCode, resultCode, data);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // on API 19, enable the immersive mode
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            // The flags are applied again on each focus gain, since dialogs or other windows can
            // bring the system bars back.
            getWindow().getDecorView().setSystemUiVisibility(VIEW_FLAGS);
        }
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ResumeAudio();
            ResumeVideo();

            // Starts a recording service held back by onActivityResult; it does nothing when no
            // intent is pending.
            StartMainRecording();
        }
        else {
            PauseAudio();
            PauseVideo();
        }
        // Stored after the pause and resume handling, so onActivityResult reads the current focus
        // state.
        mWindowHasFocus = hasFocus;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is the API level as a string. Only below level 5 is the back key's
        // first press sent to onBackPressed; on later levels super.onKeyDown handles it.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        };

        return super.onKeyDown(keyCode,event);
    }

    public void onBackPressed() {
        // super.onBackPressed runs first. Then, in the home menu, the task always moves to the
        // background; in a match, it does so only if NativeOnBackPressedMadden returns true.
        super.onBackPressed();
        if (NativeAreWeInHomeMenu()) { //home menu
            instance.moveTaskToBack(true);
        } else { //match
        	if (NativeOnBackPressedMadden())
        	{
        		instance.moveTaskToBack(true);
        	}
        }
        return;
    }
    
    public native boolean NativeAreWeInHomeMenu();
    public native boolean NativeOnBackPressedMadden();

    /**
     * Single-slot guards, where a non-null runnable means that dialog is already queued. The exit
     * runnable is cleared when its dialog is cancelled, so it can be shown again; the error
     * runnable is never cleared.
     */
    private static Runnable initExitRunable;
    private static Runnable initErrorRunable;
    @SuppressWarnings("deprecation")
	private void ShowConfirmExitDialog() {
        if(initExitRunable != null) {
            return;
        }
        initExitRunable = new Runnable() {
    		public void run() {
				Resources resources = instance.getResources();

				AlertDialog.Builder builder = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

				builder.setCancelable(false);
                    // Every label comes from NativeLocalizeString, so the native library must be
                    // loaded before this dialog is built.
                    builder.setTitle(NativeLocalizeString("OS_Confirm_Exit_App_Title"));
                    builder.setMessage(NativeLocalizeString("OS_Confirm_Exit_App_Message"));

                    builder.setNegativeButton(NativeLocalizeString("OS_Confirm_Exit_App_Cancel"), new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      dialog.dismiss();
                                                      initExitRunable = null;
                                                  }
                                              });

                    builder.setPositiveButton(NativeLocalizeString("OS_Confirm_Exit_App_Confirm"), new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      dialog.dismiss();
                                                      // finishAndRemoveTask, available from API 21, also
                                                      // drops the task from recents; older versions only
                                                      // finish the activity.
                                                      if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) instance.finishAndRemoveTask();
                                                      else instance.finish();
                                                  }
                                              });

				AlertDialog d = builder.create();
				d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				d.show();
    		}
    	};
		runOnUiThread(initExitRunable);
	}
    
    public native String NativeLocalizeString(String key);
    /**
     * Called from the JNI side
     */
    private static boolean mNeedHideSplashScreen = false;
    private static boolean mAudioPaused = false;
    /**
     * Only sets static state and switches in-app messaging on, so native code can call it from any
     * thread.
     */
    public static void HideSplashScreen() {
        Log.d(FifaMainActivity.LOG_TAG, "HideSplashScreen called");
        // Activate outstanding in-app-messages
        Garena.setFirebaseInAppMessagingActive( true );
        mNeedHideSplashScreen = true;
    }

    /**
     * Native code may call this from any thread, so the flags are applied through runOnUiThread;
     * below API 19 it does nothing.
     */
    public static void HideSystemNavigation()
    {
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            // May be triggered from non-UI threads. Run on UI thread
            Runnable runnable = new Runnable() {
                public void run() {
                    instance.getWindow().getDecorView().setSystemUiVisibility(instance.VIEW_FLAGS);
                }
            };
            instance.runOnUiThread(runnable);
        }
    }

    public static void SendWarningPopup(String title, String body, String message, String linkUrl, boolean useLinkBox) {
        // The arguments are reordered for FifaBootFlow: useLinkBox moves ahead of message and
        // linkUrl.
        FifaBootFlow.SendWarningPopup(GetInstance(), title, body, useLinkBox, message, linkUrl);
    }

    public static void DismissDolphinPopup() {
        FifaBootFlow.DismissDolphinPopup(GetInstance());
    }

    public static void OpenQQ()
    {
        GetInstance().openQQ();
    }

    public native void NativeDolphinCancelClicked();

    public native void NativeDolphinOkClicked();
    public native void NativeDolphinProceedWithDownload();
    public native void NativeDolphinUserCancelledAfterDownload();

    /**
     * Converts each path with ContentUriFromPath, which throws IllegalArgumentException for a path
     * outside the provider's configured roots. For example, with paths ["a.log", "b.log"] where
     * only b fails, one URI is shared.
     */
    public void ShareFiles(String[] filenames) {
    	ArrayList<Uri> paths = new ArrayList<Uri>();

        /*
         To prevent a crash when the ContentUriFromPath call fails we now discard the
         filenames that fail to convert into URI/URL.
         If no files can be used, we do NOT call the "share files" API,
         as this would not make any sense.
         */
        
        for (String filename : filenames) {

	        try {
	            paths.add(ContentUriFromPath(filename));
	        }  catch (IllegalArgumentException e) {

	            Log.w(LOG_TAG, "ShareFiles: cannot access filepath="+filename+" ignoring it so we can keep going");		
	            
	        }	        
        }
            
        
        if ( ! paths.isEmpty() ) {
       
        	Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
	        intent.setType("text/*");
	        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, paths);
	        // The read grant lets the receiving app open the content URIs without holding any
	        // storage permission.
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        startActivity(Intent.createChooser(intent, "Send files.."));
        }
        

    	
    }

    /**
     * The authority is the package name plus ".fileprovider", for example
     * com.ixtefen.game.fcmobilevn.fileprovider. It must match the provider declared for this
     * package.
     */
    private Uri ContentUriFromPath(String filepath) {
        File file = new File(filepath);
        Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), this.getApplicationContext().getPackageName() + PICTURE_FILE_PROVIDER, file);
        return uri;
    }

    /**
     * isMusicActive reports music playing from any app, not just this one, and the result is
     * passed to native code as a plain on or off.
     */
    private void CheckUserAudio() {
    	AudioManager m_amAudioManager;
        m_amAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if ( m_amAudioManager.isMusicActive() )
            SetUserAudioOn();
        else
            SetUserAudioOff();
    }

    /**
     * Idempotent through mAudioPaused: onPause followed by a focus loss shuts the audio core down
     * only once, and ResumeAudio restarts it only if it was shut down.
     */
    private void PauseAudio() {
        if (!mAudioPaused) {
            AndroidEAAudioCore.Shutdown();
            mAudioPaused = true;
        }
    }

    /**
     * Re-checks the user's music before restarting. The flag is cleared even when Startup throws,
     * so the next PauseAudio still calls Shutdown.
     */
    private void ResumeAudio() {
        if (mAudioPaused) {
            CheckUserAudio();
            try {
                AndroidEAAudioCore.Startup(instance, channels);
            } catch (Exception e) {
                Log.e(LOG_TAG, "AndroidEAAudioCore.Startup Exception " + e.toString() +
                        ". MODEL:" + android.os.Build.MODEL + " VERSION: Android " + android.os.Build.VERSION.RELEASE);
            }
            mAudioPaused = false;
        }
    }

    private void ResumeVideo() {
        FifaBootFlow.ResumeVideo();
    }

    private void PauseVideo() {
        FifaBootFlow.PauseVideo();
    }

    public native void PreInitialize();
    public native void PreInitNative();
    public native void SetUserAudioOn();
    public native void SetUserAudioOff();
    public native void NativeShowPromoMovieMessage();
    public native void NativeSocialDialogError(String msg);
    public native void NativeSocialDialogCancelled();
    public native void NativeSocialDialogCompleted();
    public native void NativeSocialSessionStateUpdated();
    public native void NativeSetCertPemFilePath(String path);
    public native void NativeOnCompressImageComplete(boolean result);

    public native void SetStartArgument(String key, String value);
    public native void InitJNIClasses();
        
    public void StopLoadingVideo() {
        FifaBootFlow.StopLoadingVideo();
    }

    public boolean IsVideoCompleted()
    {
		return FifaBootFlow.IsVideoCompleted();
    }

    public boolean ArePushNotificationsEnabled() {
        // areNotificationsEnabled reflects the app-wide notification switch, not the state of any
        // single channel.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        Log.d(FifaMainActivity.LOG_TAG, "FifaMainActivity::ArePushNotificationsEnabled: " +areNotificationsEnabled);
        return areNotificationsEnabled;
    }

    /**
     * From API 26 the package goes in EXTRA_APP_PACKAGE; older versions get it as the
     * "app_package" and "app_uid" extras.
     */
    public void OpenAppSettings() {
        Intent intent = new Intent();
        final String packageName = instance.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", instance.getApplicationInfo().uid);
        }
        startActivity(intent);
    }

    private native void NativeStartPushNotificationsEnabled();
    private native void NativeStartPushNotificationsDisabled();

    @Override
    public boolean enableImmersive() {
        return true;
    }
    public void screenshotComplete(String filename) {
        // A null or empty filename counts as a failed screenshot.
        NativeOnScreenshotComplete(filename != null && !filename.isEmpty());
    }
    public native void NativeOnScreenshotComplete(boolean result);
    /**
     * quality is a scale factor and quality_E is the encoder quality. For example, quality 0.5
     * turns a 1000x800 source into 500x400 before it is encoded. Whatever happens, native code
     * gets exactly one NativeOnCompressImageComplete call.
     */
    public void compressImage(String srcFile, String compressedFile, String fileType, float quality, int quality_E) {
        Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage: " + srcFile);
        Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage: " + compressedFile);
        Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage: " + fileType);
        boolean bRet = false;
        File compressedImageFile = null;
        /* fileType: jpeg, png */
        Bitmap originalBitmap = null;
        Bitmap compressedBitmap = null;
        BufferedOutputStream fos = null;
        try {
            compressedImageFile = new File(compressedFile);
            Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressedImageFile:" + compressedImageFile);
            // The output stream is opened, and so the file created, before the source is decoded.
            // If decoding or encoding fails, the cleanup step below deletes it.
            fos = new BufferedOutputStream(new FileOutputStream(compressedImageFile));
            // 加载原始图片
            originalBitmap = BitmapFactory.decodeFile(srcFile);

            // 创建压缩后的Bitmap
            Matrix matrix = new Matrix();
            matrix.postScale(quality, quality);

            Log.d(FifaMainActivity.LOG_TAG, "TencentSDK originalBitmap:(" + originalBitmap.getWidth() + "," + originalBitmap.getHeight() + ")");

            // The last argument turns on bilinear filtering while scaling by the matrix.
            compressedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            // 保存压缩后的图片
            boolean compressed = false;
            // fileType must be exactly "jpeg" or "png", case-sensitive. Any other value leaves
            // compressed false, so the empty output file is deleted and false is reported.
            if(fileType.equals("jpeg")) {
                Log.d(FifaMainActivity.LOG_TAG, "TencentSDK jpeg: " + fileType + "(" + originalBitmap.getWidth() + "," + originalBitmap.getHeight() + ")");
                compressed = compressedBitmap.compress(Bitmap.CompressFormat.JPEG, quality_E, fos);
            }else if(fileType.equals("png")) {
                Log.d(FifaMainActivity.LOG_TAG, "TencentSDK png: " + fileType);
                // PNG is lossless, and Bitmap.compress ignores the quality value for it.
                compressed = compressedBitmap.compress(Bitmap.CompressFormat.PNG, quality_E, fos);
            } else {
                Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage: " + fileType);
                Log.e(LOG_TAG, "compressImage - Unknown image type: " + fileType);
            }
            if (compressed) {
                fos.flush();
                bRet = true;
            }
        } catch (Throwable e) {
            Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage 1001: catch error. " + e.getMessage());
        }finally {
            // Both bitmaps are recycled and the stream closed whether or not encoding succeeded;
            // an error during cleanup is only logged.
            try{
                if (originalBitmap != null) {
                    originalBitmap.recycle();
                }
                if (compressedBitmap != null) {
                    compressedBitmap.recycle();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable err) {
                Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage : finally error.");
            }
        }
        // Runs after the stream is closed, so a partial or empty output file can be deleted.
        try {
            if (!bRet) {         // bRet == false
                if (compressedImageFile != null && compressedImageFile.exists() ){
                    compressedImageFile.delete(); // 删除错误文件
                }
            }
        } catch (Throwable e) {
            Log.d(FifaMainActivity.LOG_TAG, "TencentSDK compressImage : clean failed file.");
        }
        NativeOnCompressImageComplete(bRet);
    }

    public void sharePicture(String screenshotFilename) {
        // From Android 10 the picture is copied into the shared media store; earlier versions
        // share the private file through the FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sharePictureThroughMediaStore(screenshotFilename);
        } else {
            sharePictureThroughFileProvider(screenshotFilename);
        }
    }

    /**
     * Inserts a pending image row, copies the file into it, and then clears IS_PENDING so other
     * apps can see it. Before Android 10 it uses the legacy collection with no relative path or
     * pending state.
     */
    public void sharePictureThroughMediaStore(String screenshotFilename) {
        Uri screenshotUri;
        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        Uri contentUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        else
        {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "fcmobile_screenshot.png");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/FCMobile/ScreenShots");
            // While IS_PENDING is 1, the new row is hidden from other apps, so they never see a
            // half-copied image.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }


        screenshotUri = contentResolver.insert(contentUri, contentValues);

        try (OutputStream out = contentResolver.openOutputStream(screenshotUri);

             InputStream in = new FileInputStream(new File(screenshotFilename))) {
            copy(out, in);

        } catch (Exception e) {
            Log.d("", e.toString());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // The pending state is cleared even if the copy threw, so a partly written row is
            // still published.
            contentResolver.update(screenshotUri, contentValues, null, null);
        }
        Log.d("osiris-android", "Shared Picture Uri: " + screenshotUri.toString());

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        share.setType("image/png");

        startActivity(Intent.createChooser(share, "Share screenshot picture..."));
    }

    /**
     * Returns a share URI. From Android 10 the file is copied into Pictures/FCMobile/ScreenShots
     * through the media store; earlier versions get a FileProvider URI to the private file.
     * sharePictureWithText and refreshExternalContent both use it.
     */
    private Uri generatePictureUri(String screenshotFilename)
    {
        Uri screenshotUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            ContentValues cv = new ContentValues();
            Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "fcmobile_screeshot.png");
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/FCMobile/ScreenShots");
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);

            screenshotUri = contentResolver.insert(imageCollection, cv);

            try (OutputStream out = contentResolver.openOutputStream(screenshotUri);

                 InputStream in = new FileInputStream(new File(screenshotFilename))) {
                copy(out, in);
            } catch (Exception e) {
                Log.d("", e.toString());
            }

            cv.clear();

            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);

            contentResolver.update(screenshotUri, cv, null, null);
        } else {
            File file = new File(screenshotFilename);
            screenshotUri = FileProvider.getUriForFile(this, getPackageName() + PICTURE_FILE_PROVIDER, file);
        }
        Log.d("osiris-android", "Shared Picture Uri: " + screenshotUri.toString());

        return screenshotUri;
    }

    /**
     * Always returns true once the chooser is started; the MIME type is text/plain even though an
     * image stream is attached.
     */
    public boolean sharePictureWithText(String screenshotFilename, String textMessage) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, generatePictureUri(screenshotFilename));
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, textMessage);
        startActivity(Intent.createChooser(share, "Share picture and URLs ..."));

        return true;
    }

    public boolean shareTextWithLink(String msg, String shareLink) {
        boolean bRet = false;
        String shareText = "";
        try {
            if (msg != null && !msg.isEmpty()) {
                shareText = shareText + msg;
            }
            if (shareLink != null && !shareLink.isEmpty()) {
                if (!shareText.isEmpty()) {
                    shareText += "\n";
                }
                shareText = shareText + shareLink;
            }

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(share, "Share text and URLs ..."));
            bRet = true;
        } catch (Exception e) {
            bRet = false;
            Log.d(LOG_TAG, "Failed to share content", e);
        }

        return bRet;
    }
    /**
     * Copies in 1024-byte chunks and then closes both streams; any failure, including one from
     * close, is only logged.
     */
    private void copy(OutputStream out, InputStream in) {
        try {
            byte[] buffer = new byte[1024];

            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            out.close();
            in.close();

        } catch (Exception e) {
            Log.d("", e.toString());
        }
    }
    /**
     * Private-file share for versions before Android 10. The URI authority must match the declared
     * provider, and the read grant lets the chosen app open it.
     */
    private void sharePictureThroughFileProvider(String screenshotFilename) {
        File file = new File(screenshotFilename);
        Uri screenshotUri = FileProvider.getUriForFile(this, getPackageName() + PICTURE_FILE_PROVIDER, file);

        Log.d("osiris-android", "Shared Picture Uri: " + screenshotUri.toString());

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        share.setType("image/png");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(share, "Share screenshot picture..."));
    }

    public void refreshExternalContent(String screenshotFilename) {
        boolean bSuccess = true;
        try {
            // From Android 10 the media store refuses a file path (DATA), so the picture is
            // copied in under Pictures as generatePictureUri does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bSuccess = generatePictureUri(screenshotFilename) != null;
            } else {
                // Before Android 10 the row points at the file path through DATA. DATE_MODIFIED is
                // in seconds, so 12,345,678 ms becomes 12,345.
                File imageFile = new File(screenshotFilename);
                ContentValues values = new ContentValues();
                ContentResolver res = getApplicationContext().getContentResolver();
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
                values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());
                values.put(MediaStore.Images.ImageColumns.TITLE, imageFile.getName());
                values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getPath());
                res.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        catch(Exception e) {
            bSuccess = false;
            Log.e(LOG_TAG, "Exception: Failed to refresh external content.");
            e.printStackTrace();
        }
        // Reported exactly once, on success and on failure.
        NativeOnSavePictureComplete(bSuccess);
    }

    public native void NativeOnSavePictureComplete(boolean bSuccess);

    /**
     * Returns whether the caller should show its own copied notice. On Android 13 and later the
     * platform shows its own clipboard confirmation, so the method returns false.
     */
    public boolean copyTextToPasteboard(String label, String text) {
        boolean bNeedTips = true;
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // android 13
            bNeedTips = false;
        }
        return bNeedTips;
    }


    /**
     * Invokes a public static method by reflection, using a null receiver. A missing class, a
     * missing method, an access failure or an exception thrown by the target all produce the same
     * "unavailable" log line and no result.
     */
    private void CallMethod(String classname, String methodName, Class<?>[] argsTypes, Object[] args) {
        Class<?> targetClass;
        try {
            targetClass = Class.forName(classname);
            Method method = targetClass.getMethod(methodName, argsTypes);
            method.invoke(null, args);
        } catch (Exception e) {
            Log.e(FifaMainActivity.LOG_TAG, FifaMainActivity.LOG_TAG + classname + " is unavailable");
        }
    }

    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance(){
        // GameActivity tells the components; nothing is carried across a configuration change.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The notification request code is handled here, with the permission read again rather than
     * from grantResults. Other codes go to MainRecording first and reach super only if it does not
     * claim them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            _onRequestNotificationPermission(false);
        } else if (mMainRecording == null || !mMainRecording.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    // Capture Screen Recording support
    public static boolean IsCaptureSupported() {
        return GetInstance().mMainRecording.isSupported();
    }

    /**
     * The callback runs later with the user's decision about capture permission, and it forwards
     * only the success flag to native code.
     */
    public static void StartCaptureScreen() {
        MainRecording.RecordingPermissionCallback callback = new MainRecording.RecordingPermissionCallback() {
            @Override
            public void Done(boolean success) {
                FifaMainActivity.GetInstance().NativeOnCaptureScreenPermissionComplete(success);
            }
        };
        GetInstance().mMainRecording.startRecording(callback);
    }

    public native void NativeOnCaptureScreenPermissionComplete(boolean bSuccess);

    public static void StopCaptureScreen() {
        GetInstance().mMainRecording.stopRecording();
    }

    public static boolean StoreCaptureScreenFile() {
        return GetInstance().mMainRecording.storeRecordingFile();
    }

    public static boolean ShareCaptureScreenFile() {
        return GetInstance().mMainRecording.shareRecordingFile();
    }
    public static boolean IsCapturingScreen()
    {
        return GetInstance().mMainRecording.isRecording();
    }

    public static String GetCaptureScreenDirectory()
    {
        return GetInstance().mMainRecording.getStoreRecordingDirectory();
    }

    public static int GetMinimumCaptureScreenFileSize()
    {
        return GetInstance().mMainRecording.getMinimumStoreRecordingFileSize();
    }

    /**
     * The surface view's size is passed along with the rectangle, so MainRecording can relate the
     * rectangle to the rendered surface. When capture is unsupported, nothing is called back.
     */
    public void requestScreenshotWithRect(String filename, int x, int y, int width, int height)
    {
        if (IsCaptureSupported())
        {
            MainRecording.SnapshotCallback callback = new MainRecording.SnapshotCallback() {
                public void Done(String filename) {
                    screenshotComplete(filename);
                }
            };
            GetInstance().mMainRecording.takeScreenSnapshot(filename, x, y, width, height, getSurfaceView().getWidth(), getSurfaceView().getHeight(), callback);
        }
    }

    /**
     * Only raises the flag, so it is cheap from any thread; the pixel read is deferred to
     * handleScreenshotRequest.
     */
    @Override
    public void requestScreenshot()
    {
        mScreenshotRequested = true;
    }


    @Override
    public void handleScreenshotRequest()
    {
        // Clears the flag before capturing, so each request produces at most one capture.
        if (mScreenshotRequested)
        {
            mScreenshotRequested = false;

            takeScreenshot();
        }
    }

    /**
     * The capture rectangle in top-left screen coordinates, filled by the static takeScreenshot
     * and read by the private one. The filename is cleared after every save.
     */
    private static String sScreenshotFilename = null;
    private static int sScreenshotX = 0;
    private static int sScreenshotY = 0;
    private static int sScreenshotWidth = 0;
    private static int sScreenshotHeight = 0;

    public static String getScreenshotFilename() {return sScreenshotFilename;}

    public static void clearScreenshotFilename()
    {
        sScreenshotFilename = null;
    }

    /**
     * Stores the rectangle and then only requests a capture; the read itself happens at the next
     * handleScreenshotRequest.
     */
    public static void takeScreenshot(String filename, int x, int y, int width, int height)
    {
        sScreenshotFilename = filename;
        sScreenshotX = x;
        sScreenshotY = y;
        sScreenshotWidth = width;
        sScreenshotHeight = height;

        FifaMainActivity.GetInstance().requestScreenshot();
    }

    /**
     * glReadPixels reads from the current GL context, so this must run on the thread where that
     * context is current. It converts the rectangle to GL's bottom-left origin, flips the rows and
     * swaps channels into the int layout ARGB_8888 bitmaps use.
     */
    private void takeScreenshot()
    {
        Point size = getScreenRealSize();
        // Take the screenshot
        int x = sScreenshotX;
        // GL counts rows from the bottom. For example, a real height of 1080 with y=100 and
        // height=200 gives 1080-100-200 = 780.
        int adjustedY = size.y - sScreenshotY - sScreenshotHeight;
        int width = sScreenshotWidth;
        int height = sScreenshotHeight;
        // One int per pixel, so a 200x100 rectangle needs 20,000 ints, which is 80,000 bytes.
        int totalPixels = width * height;
        int[] pixels = new int[totalPixels];
        IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
        pixelBuffer.position(0);

        try
        {
            GLES20.glReadPixels(x, adjustedY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

            int top = 0;
            int bottom;
            int left;
            int right;

            // Flip the image vertically
            bottom = height / 2;
            while (top < bottom)
            {
                left = 0;
                while (left < width)
                {
                    right = top * width + left;
                    int temp = pixels[right];

                    // Swap the values
                    pixels[right] = pixels[(height - top - 1) * width + left];
                    pixels[(height - top - 1) * width + left] = temp;
                    left++;
                }
                top++;
            }

            // Fix the RGB order
            for (int i = 0; i < totalPixels; ++i)
            {
                int pix = pixels[i];
                // Keeps alpha and green and swaps the other two channels. For example, 0xFF112233
                // becomes 0xFF332211.
                pixels[i] = (pix & 0xFF00FF00) | ((pix & 0xFF0000) >> 16) | ((pix & 0xFF) << 16);
            }
        }
        catch (GLException e)
        {
            Log.e(FifaMainActivity.LOG_TAG, "coy takeScreenshot" + e);
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        screenshotSaveData(bitmap);
    }
    /**
     * Writes the bitmap as PNG to the stored filename, where the quality of 70 has no effect
     * because PNG is lossless. It then clears the stored filename and reports the outcome to
     * native code.
     */
    public void screenshotSaveData(Bitmap bitmap) {
        FileOutputStream out = null;
        boolean bRet = false;
        try {
            String filename = getScreenshotFilename();
            Log.d(FifaMainActivity.LOG_TAG, "TencentSDK takeScreenshot:" + filename);
            File file = new File(filename);
            Log.e(FifaMainActivity.LOG_TAG, "coy screenshotSaveData 1");
            out = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            int mQuality = 70;
            bitmap.compress(Bitmap.CompressFormat.PNG, mQuality, out);
            bRet = true; // 执行到此，则成功
        }
        catch (Throwable e) {
            Log.e(FifaMainActivity.LOG_TAG, "coy screenshotSaveData catch 0 " + e);
        }
        finally {
            try {
                out.flush();
                out.close();
            } catch (Throwable e) {
                Log.e(FifaMainActivity.LOG_TAG, "coy screenshotSaveData catch 0" + e);
            }
        }
        clearScreenshotFilename();
        Log.d(FifaMainActivity.LOG_TAG, "TencentSDK screenshotSaveData Finished");
        NativeOnScreenshotComplete(bRet);
    }

    public native void NativeOnGetWebviewKernelInfo(String webviewKernelUA);
    /**
     * Native code may call this off the UI thread, and a WebView must be created on the UI thread.
     * A throwaway software-layer WebView is made only to read its user-agent, and it is destroyed
     * after the report.
     */
    public void GetWebviewKernelInfo()
    {
        // May be triggered from non-UI threads. Run on UI thread
        Runnable runnable = new Runnable() {
            public void run() {
                WebView webview = new WebView(getApplicationContext());
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                String webviewKernelUA = webview.getSettings().getUserAgentString();
                FifaMainActivity.GetInstance().NativeOnGetWebviewKernelInfo(webviewKernelUA);
                webview.destroy();
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * A null file or key returns "", and so does a missing key, so callers cannot tell an absent
     * value from an empty one.
     */
    public String readSharedPreferences(String fileName, String key) {
        if (fileName == null || key == null) {
            return "";
        }
        SharedPreferences sp =  getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getString(key,"");
    }
    /**
     * A null file or key does nothing; commit writes synchronously before the method returns.
     */
    public void writeSharedPreferences(String fileName, String key, String value) {
        if(fileName == null || key == null){
            return;
        }
        SharedPreferences sp = getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Hashes each signing certificate with the given algorithm and joins the Base64 results with
     * commas, for example two signers with SHA-256 give two 44-character strings joined by one
     * comma. Any exception, such as an unknown algorithm, returns whatever was built so far, which
     * is "" if it fails on the first signer.
     */
    public String GetSData(String _algorithm){
        String SData = "";
        try {
            PackageManager packageManager = getPackageManager();
            Signature[] signatureArray= null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null  || packageInfo.signingInfo == null) {
                    return SData;
                }
                // With multiple signers the current APK signers are used; with one signer the
                // certificate history is used, which can list more than one certificate.
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    signatureArray = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    signatureArray = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                signatureArray = packageInfo.signatures;
            }
            if (signatureArray != null){
                for (Signature signature : signatureArray) {
                    MessageDigest md = MessageDigest.getInstance(_algorithm);
                    md.update(signature.toByteArray());
                    SData += (SData.length() > 0 ? "," : "");
                    SData += Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
        } catch (Exception e) {
        }
        return SData;
    }
    /**
     * Copies the cacert.pem asset into the app's data directory, replacing any older copy. Returns
     * the path, or null when there is no context or the copy fails.
     */
    private String saveCertPemFile() {
        String fileName = null;
        Context context = getApplicationContext();
        if (context == null) {
            Log.i(LOG_TAG, "Context is null");
            return null;
        }
        String filePath = this.getApplicationContext().getApplicationInfo().dataDir + "/cacert.pem";
        File fileTest = new File(filePath);
        if (fileTest.exists()){
            fileTest.delete();
        }
        if (CopyAssets(context, "cacert.pem", filePath) == 1)
            fileName =  filePath;

        Log.i(LOG_TAG, "CertFilePath is " + ((fileName != null) ? fileName : "null"));
        return  fileName;
    }

    /**
     * Returns 1 on success and 0 on any failure, including a missing asset. A failure partway
     * through can leave a partial file at newPath.
     */
    private int CopyAssets(Context context, String oldPath, String newPath) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream is = assetManager.open(oldPath);
            File file = new File(newPath);
            if (file.exists()) {
                file.delete();
            }
            new File(newPath).createNewFile();
            FileOutputStream fos = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "CopyAssets" + e.getMessage());
            return 0;
        }
        return 1;
    }

    /**
     * Starts the pending recording service, as a foreground service from API 26, and clears the
     * slot so it starts only once.
     */
    private void StartMainRecording() {
        if (mMainRecordingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mMainRecordingIntent);
            } else {
                startService(mMainRecordingIntent);
            }
            mMainRecordingIntent = null;
        }
        return;
    }

    /**
     * Before Android 13 there is no runtime notification permission to explain, so this returns
     * true.
     */
    public boolean shouldShowNotificationPermissionRationale() {
        boolean shouldShow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            shouldShow = shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
        }
        return shouldShow;
    }
    /**
     * Before Android 13, or when the permission is already granted, native code is told at once.
     * Otherwise the system dialog opens, and the answer arrives in onRequestPermissionsResult.
     */
    public void checkAndRequestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(FifaMainActivity.LOG_TAG, "checkAndRequestNotificationPermission 1");
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                Log.d(FifaMainActivity.LOG_TAG, "checkAndRequestNotificationPermission 2");
                requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, REQUEST_CODE_POST_NOTIFICATIONS);
            }
            else
            {
                _onRequestNotificationPermission(true);
            }
        }
        else
        {
            _onRequestNotificationPermission(true);
        }
    }

    /**
     * A true argument skips the permission check. With false, the current grant decides whether
     * native code hears enabled or disabled.
     */
    private void _onRequestNotificationPermission(boolean isPushNotificationAllowed)
    {
        Log.d(FifaMainActivity.LOG_TAG, "_onRequestNotificationPermission 3");
        if (isPushNotificationAllowed ||
                checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(FifaMainActivity.LOG_TAG, "_onRequestNotificationPermission 4");
            NativeStartPushNotificationsEnabled();
        }
        else{
            NativeStartPushNotificationsDisabled();
        }
    }


    /**
     * Stores the description under a key named after the error type, plus the user agent, then
     * records the given exception or, if there is none, a RuntimeException carrying the
     * description. Any failure while reporting is only printed.
     */
    private void crashlyticsReportWebError(EAWebView.ErrorType error,
                                           String errorDescription ,
                                           Exception exception ,
                                           String webView_UserAgent) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            switch (error) {
                case JSERROR:
                    crashlytics.setCustomKey("JSError", errorDescription);
                    break;
                case HTTPERROR:
                    crashlytics.setCustomKey("HTTPError", errorDescription);
                    break;
                case SSLERROR:
                    crashlytics.setCustomKey("SSLError", errorDescription);
                    break;
                case WEBVIEWINITERROR:
                    crashlytics.setCustomKey("WebviewInitError", errorDescription);
                    break;
                case OTHERWEBERROR:
                    crashlytics.setCustomKey("OtherWebError", errorDescription);
                    break;
            }
            crashlytics.setCustomKey("WebUserAgent", webView_UserAgent);
            if (exception != null)
                crashlytics.recordException(exception);
            else
                crashlytics.recordException(new RuntimeException(errorDescription));
            Log.d("EAWebView", "FirebaseCrashlytics recordException: " + errorDescription);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Preferences file that holds the hasFirstLaunch flag written in onCreate.
     */
    private static final String GLOBAL_PREF_FILE = "nmeAppPrefs";

    /**
     * Requests review info and, on success, launches the review flow, with both steps asynchronous
     * and their results only logged. Returns true immediately, before any outcome is known.
     */
    public boolean launchInAppReviews()
    {
        Log.d(LOG_TAG, "launchInAppReviews will start.");
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    Log.d(LOG_TAG, "launchInAppReviews requestReviewFlow Success");
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(FifaMainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d(LOG_TAG, "launchInAppReviews launchReviewFlow Success");
                            }
                            else  {
                                Log.d(LOG_TAG, "launchInAppReviews launchReviewFlow Cancel or Fail");
                            }
                        }
                    });
                } else {
                    Log.d(LOG_TAG, "launchInAppReviews requestReviewFlow Fail");
                }
            }
        });
        Log.d(LOG_TAG, "launchInAppReviews started.");
        return true;
    }

    /**
     * Shared by checkAndRequestNotificationPermission and onRequestPermissionsResult. It must not
     * collide with the request codes MainRecording claims, because this code is checked first.
     */
    public static final int REQUEST_CODE_POST_NOTIFICATIONS = 4167;

}
