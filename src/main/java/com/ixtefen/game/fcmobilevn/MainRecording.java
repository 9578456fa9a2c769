/*
 * Runs screen capture through the platform MediaProjection API for two jobs: recording the screen
 * to a temporary video file that is later renamed into a timestamped MP4 (stored or shared), and
 * saving one PNG of a screen region. Init must run first: it stores the host activity and texts in
 * static fields and starts background lookups of AVC and AAC encoders. A request first checks
 * runtime permissions, then launches the system capture-consent screen with a request code.
 * onStartCommand later reads that code, the result code and the consent data from intent extras
 * and either builds a ScreenAudioRecorder or starts a snapshot worker thread. Outcomes reach the
 * caller only through the RecordingPermissionCallback or SnapshotCallback stored at request time.
 */
package com.ixtefen.game.fcmobilevn;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainRecording extends Service {
    private static final String TAG = "MainRecording";

    /**
     * Id passed to startForeground; stopForeground removes the notification again, in stopRecorder
     * and in onDestroy.
     */
    private static final int FOREGROUND_ID = 9999; // 自定义唯一id来标识该通知
    private static final String CHANNEL_ID = "recording.channel.Id"; // 给通知渠道自定义一个渠道id
    /**
     * Set only after startForeground succeeds on Android O or later, so stopRecorder leaves
     * foreground state only when this instance entered it.
     */
    private boolean mStartedForeground = false;

    private static final boolean Verbose = false;
    private static final String REPLAY_FILE_PROVIDER = ".fileprovider";
    private static final boolean USE_APP_SPECIFIC_EXTERNAL_STORAGE = true;

    /**
     * Display size the snapshot caller works in, taken from takeScreenSnapshot; the worker thread
     * compares it with the real screen size to decide whether an extra crop is needed.
     */
    private static int mDisplayWidth;
    private static int mDisplayHeight;

    /**
     * All state below is static, so every instance of this class, the snapshot thread and the
     * AsyncTask callbacks read the values last written by Init and the request methods.
     */
    private static Activity mActivityCtx;
    private static String mReqPermissionText;
    private static String mRecordingFailedText;
    private static String mVideoSavingDir;
    private static MediaProjectionManager mMediaProjectionManager;
    /**
     * Non-null exactly while a recorder has been created and not yet stopped; isRecording reports
     * this.
     */
    private static ScreenAudioRecorder mRecorder;
    /**
     * Fixed "tmp.capture" path inside the saving directory, set by Init; the recorder writes here
     * and store/share rename it away.
     */
    private static String mTmpVideoFilePath;
    /**
     * Absolute path of the last successfully stored or shared video; every start, stop, store and
     * share resets it to null first, so it stays null unless the latest rename worked.
     */
    private static String mFormerVideoFilePath = null;

    /**
     * Value-to-name tables for codec profile and level constants, filled lazily by
     * initProfileLevels the first time a conversion method finds one empty.
     */
    private static SparseArray<String> sAACProfiles = new SparseArray<>();
    private static SparseArray<String> sAVCProfiles = new SparseArray<>();
    private static SparseArray<String> sAVCLevels = new SparseArray<>();
    /**
     * Encoder names in MediaCodecList order, written on the main thread when the lookups started
     * by Init finish; they stay null until then, or if no matching encoder exists.
     */
    private static String[] mAudioCodec;
    private static String[] mVideoCodec;

    /**
     * mRequestPermissionIntent turns true once a consent screen is launched; stop() turns that
     * into mRequestPermissionDlgPopup, which makes the snapshot thread wait and is handed to each
     * new recorder.
     */
    private static boolean mRequestPermissionIntent;
    private static boolean mRequestPermissionDlgPopup;

    /**
     * Request codes for the recording consent screen and the recording permission request;
     * onStartCommand and onRequestPermissionsResult read them back to pick the matching path.
     */
    private static final int REQUEST_CAPTURE_SCREEN_MEDIA_PROJECTION = 0x1111;
    private static final int REQUEST_CAPTURE_SCREEN_PERMISSIONS = 0x1112;

    /**
     * True from the moment a snapshot thread is being set up until snapshotCallback reports its
     * result.
     */
    private static boolean mIsInSnapshoting;

    /**
     * Used for both the snapshot permission request and its consent screen, so one code routes
     * both results.
     */
    private static final int REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION = 0x1113;
    /**
     * Output path and crop rectangle (top-left origin) computed by takeScreenSnapshot and read
     * later by the worker thread.
     */
    private static String mSnapshotFilePath;
    private static int mSnapshotX;
    private static int mSnapshotY;
    private static int mSnapshotWidth;
    private static int mSnapshotHeight;

    /**
     * Callback of the latest snapshot request; a new request replaces it even while an older
     * snapshot is still running.
     */
    private static SnapshotCallback mSnapshotCallback;

    private static BroadcastReceiver mRequestPermissionsResultReceiver;

    /**
     * Receives encoder infos on the main thread after a background lookup; infos is null when the
     * lookup threw.
     */
    private interface IFindCodecCallback {
        void onResult(MediaCodecInfo[] infos);
    }

    /**
     * Done gets the saved PNG path on success and null on every failure.
     */
    public static interface SnapshotCallback {
        public void Done(String filePath);
    }

    /**
     * Must run before any other public method, since they all dereference mActivityCtx and the
     * projection manager set here. The encoder lookups finish later on the main thread, so
     * startRecording called right after Init can still see mVideoCodec as null and report failure.
     */
    public void Init(Activity activity, String reqPermText, String recordingFailedText, String videoSavingDir) {
        mActivityCtx = activity;
        mReqPermissionText = reqPermText;
        mRecordingFailedText = recordingFailedText;
        mVideoSavingDir = videoSavingDir;

        // isSupported returns true unconditionally, so the manager and both codec lookups are
        // always set up.
        if (isSupported()) {
            mMediaProjectionManager = (MediaProjectionManager) mActivityCtx.getApplicationContext()
                    .getSystemService(MEDIA_PROJECTION_SERVICE);

            findEncodersByTypeAsync("video/avc", new IFindCodecCallback() {
                @Override
                public void onResult(MediaCodecInfo[] infos) {
                    mVideoCodec = codecInfoNames(infos);
                }
            });
            findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, new IFindCodecCallback() {
                @Override
                public void onResult(MediaCodecInfo[] infos) {
                    mAudioCodec = codecInfoNames(infos);
                }
            });
        }

        // Computed once from mVideoSavingDir; a different saving directory takes effect only
        // through another Init call.
        mTmpVideoFilePath = getSavingDir().getAbsolutePath() + "/tmp.capture";
    }

    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes.
     */
    public int getMinimumStoreRecordingFileSize() {
        return 1024 * 1024 * 20;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local binding only: the binder hands out this service object so the caller can call its
        // methods directly.
        return new MainRecordingBinder();
    }

    @Override
    public void onDestroy() {
        // Ends any running recording before the service is destroyed; stopRecorder also leaves
        // foreground on O and later.
        stopRecording();

        stopForeground(true);
        stopSelf();

        super.onDestroy();
    }

    /**
     * Gives a bound client direct access to the running MainRecording instance.
     */
    public class MainRecordingBinder extends Binder {
        public MainRecording getMainRecording() {
            return MainRecording.this;
        }
    }

    /**
     * Done(true) once the recorder reports it started; Done(false) on refusal, missing encoder,
     * file errors or cancellation.
     */
    public static interface RecordingPermissionCallback {
        public void Done(boolean res);
    }

    /**
     * Only the latest recording callback is kept; each startRecording overwrites it.
     */
    private static RecordingPermissionCallback mAquiredPermissionCB;

    public void startRecording(RecordingPermissionCallback callback) {
        // Fails fast when no AVC encoder name is known yet, either because the async lookup has
        // not finished or because none exists.
        if (mVideoCodec == null) {
            Log.e("MainRecording", "Haven't get Video Codec from device!");
            if (callback != null) {
                callback.Done(false);
            }
            return;
        }

        // Clears state from any earlier request so a stale stored path or dialog flag does not
        // leak into this one.
        mFormerVideoFilePath = null;
        mAquiredPermissionCB = callback;
        mRequestPermissionIntent = false;
        mRequestPermissionDlgPopup = false;

        // useAudio returns false, so the permission list is empty, hasPermissions returns true and
        // the consent screen launches straight away.
        if (hasPermissions()) {
            startCaptureIntent();
        } else {
            requestPermissions(REQUEST_CAPTURE_SCREEN_PERMISSIONS);
        }
    }

    public void stopRecording() {
        // A stopped recording has not been stored yet, so no stored path is reported until
        // storeRecordingFile or shareRecordingFile renames it.
        mFormerVideoFilePath = null;

        stopRecorder();
    }

    /**
     * Lets the host activity route its activity results; true for the recording and snapshot
     * consent codes, not for the permission-request code.
     */
    public boolean isRecordingRequest(int requestCode) {
        return requestCode == REQUEST_CAPTURE_SCREEN_MEDIA_PROJECTION || requestCode == REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION;
    }

    public boolean storeRecordingFile() {
        // Renames the temp recording to "FCMobile-Highlights-" plus a yyyyMMdd-HHmmss timestamp
        // and ".mp4" in the saving directory. After a rename the temp file is gone, so a second
        // call returns false until a new recording writes it.
        mFormerVideoFilePath = null;
        File tmpFile = new File(mTmpVideoFilePath);
        if (tmpFile.exists()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            File aimFile = new File(getSavingDir(), "FCMobile-Highlights-" + format.format(new Date()) + ".mp4");
            if (tmpFile.renameTo(aimFile) == true) {
                mFormerVideoFilePath = aimFile.getAbsolutePath();

                // Asks the media scanner to index the new file so gallery apps can list it.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(aimFile);
                scanIntent.setData(uri);
                mActivityCtx.sendBroadcast(scanIntent);
                return true;
            }
        }

        return false;
    }

    public boolean shareRecordingFile() {
        // Same rename step as storeRecordingFile, but hands the renamed file to the share sheet
        // instead of the media scanner.
        mFormerVideoFilePath = null;
        File tmpFile = new File(mTmpVideoFilePath);
        if (tmpFile.exists()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            File aimFile = new File(getSavingDir(), "FCMobile-Highlights-" + format.format(new Date()) + ".mp4");
            if (tmpFile.renameTo(aimFile) == true) {
                mFormerVideoFilePath = aimFile.getAbsolutePath();
                return shareFile(aimFile);
            }
        }

        return false;
    }

    private boolean shareFile(File file) {
        // The authority is the package name plus ".fileprovider"; FileProvider needs a provider
        // with that authority declared in the manifest, and throws IllegalArgumentException if the
        // file lies outside its configured paths.
        Uri sharedVideoUri = FileProvider.getUriForFile(
                mActivityCtx,
                mActivityCtx.getPackageName() + REPLAY_FILE_PROVIDER,
                file
        );
        Log.d(TAG, "Shared Video Uri: " + sharedVideoUri.toString());

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedVideoUri);
        shareIntent.setType("video/mp4");
        // Lets the app chosen in the share sheet read the content URI without any storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareChooser = Intent.createChooser(shareIntent, "Share replay video...");
        mActivityCtx.startActivity(shareChooser);

        // True means only that the chooser was launched, not that anything was shared.
        return true;
    }

    public String getStoreRecordingDirectory() {
        return getSavingDir().getAbsolutePath();
    }

    public String getStoredVideoFilePath() {
        return mFormerVideoFilePath;
    }

    /**
     * Recording counts as active from newRecorder until stopRecorder clears the field.
     */
    public boolean isRecording() {
        return mRecorder != null;
    }

    public boolean isSupported() {
        return true;
    }

    private boolean useAudio() {
        // Only logs the SDK level; the constant false keeps audio capture and the RECORD_AUDIO
        // request switched off everywhere.
        Log.i("MainRecording", String.format("Cur Version:%d Min Version:%d", Build.VERSION.SDK_INT, Build.VERSION_CODES.Q));
        return false;
    }

    private File getSavingDir() {
        // Videos and the temp file live in the mVideoSavingDir sub-directory of the app files
        // path; snapshots go to the caller's own path.
        File rootDir = new File(AndroidApiUtility.getAppFilesPath());
        return new File(rootDir, mVideoSavingDir);
    }

    private void toast(String format, Object... args) {
    }

    public void stop() {
        // If a consent screen was launched before this stop, remember that a dialog was shown so
        // the next snapshot thread first waits 500 ms.
        if (mRequestPermissionIntent == true) {
            mRequestPermissionDlgPopup = true;
        }

        stopRecording();
    }

    private Rect GetDeviceScreenSize() {
        // getRealMetrics gives the full physical pixel size in the current orientation, including
        // areas covered by system bars.
        DisplayMetrics metrics = new DisplayMetrics();
        mActivityCtx.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * x∈[0,+∞]
     * y∈[0,+∞]
     * width∈[1,+∞]
     * height∈[1,+∞]
     */
    public boolean takeScreenSnapshot(String filePath, int x, int y, int width, int height, int displayWidth, int displayHeight, SnapshotCallback callback) {
        // The incoming rectangle uses a bottom-left origin and is converted to the top-left origin
        // Bitmap cropping expects. Example on a 1920x1080 display with x=100, y=50, width=400,
        // height=300: clipped size stays 400x300 and saveroiY = 1080 - 50 - 300 = 730, giving crop
        // (100, 730, 400, 300).
        mSnapshotCallback = callback;
        mRequestPermissionIntent = false;
        mRequestPermissionDlgPopup = false;

        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;

        int saveroiX = 0;
        int saveroiY = 0;
        int saveroiWidth = displayWidth;
        int saveroiHeight = displayHeight;

        // A negative origin or a non-positive size keeps the full-display default of (0, 0,
        // displayWidth, displayHeight).
        if (x >= 0 && y >= 0 && width > 0 && height > 0) {
            int clippedX = Math.max(0, x);
            int clippedY = Math.max(0, y);
            // Clipping trims the rectangle at the right and top edges; for x=1800, width=400 on a
            // 1920-wide display the width becomes 1920 - 1800 = 120.
            int clippedWidth = Math.min(mDisplayWidth, x + width) - clippedX;
            int clippedHeight = Math.min(mDisplayHeight, y + height) - clippedY;

            saveroiX = x;
            saveroiY = y;
            saveroiWidth = width;
            saveroiHeight = height;

            // When the clipped area is empty, as for x at or beyond displayWidth, the raw
            // unclipped values from above are kept.
            if (clippedWidth > 0 && clippedHeight > 0) {
                // Flip the origin from bottom-left to top-left
                saveroiX = clippedX;
                saveroiY = mDisplayHeight - clippedY - clippedHeight;
                if (saveroiY < 0) {
                    saveroiY = 0;
                }
                saveroiWidth = clippedWidth;
                saveroiHeight = clippedHeight;
            }
        }

        mSnapshotFilePath = String.format("%s", filePath);
        mSnapshotX = saveroiX;
        mSnapshotY = saveroiY;
        mSnapshotWidth = saveroiWidth;
        mSnapshotHeight = saveroiHeight;

        // Snapshot permission results return under the snapshot code, so
        // onRequestPermissionsResult continues with startSnapshotIntent.
        if (hasPermissions()) {
            startSnapshotIntent();
        } else {
            requestPermissions(REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION);
        }

        // Always true; whether the PNG was written is reported only through the callback.
        return true;
    }

    private boolean AreAllPermissionsGranted(String[] permissions, int[] grantResults, Set<String> excluePermissions) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so OR-ing the results stays 0 only
        // if every permission not excluded was granted. Excluded ones are skipped, and empty
        // arrays count as granted. The two arrays must be the same length.
        Integer allNotGranted = 0;
        for (int i = 0; i < permissions.length; i++) {
            boolean included = excluePermissions != null && excluePermissions.contains(permissions[i]);
            if (included == false) {
                allNotGranted |= grantResults[i];
            }
        }
        return allNotGranted == 0;// PackageManager.PERMISSION_GRANTED
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns false for foreign codes so the host activity can handle them itself.
        if (requestCode != REQUEST_CAPTURE_SCREEN_PERMISSIONS && requestCode != REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION) {
            return false;
        }

        // RECORD_AUDIO is excluded, so refusing audio never blocks recording or snapshots.
        HashSet<String> excluePermissions = new HashSet<String>(Arrays.asList(Manifest.permission.RECORD_AUDIO));
        boolean granted = AreAllPermissionsGranted(permissions, grantResults, excluePermissions);

        if (requestCode == REQUEST_CAPTURE_SCREEN_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i("MainRecording", String.format(Locale.US, "onRequestPermissionsResult %s = %d", permissions[i], grantResults[i]));
            }
            Log.i("MainRecording", String.format(Locale.US, "onRequestPermissionsResult %s = %d", "granted", granted ? PackageManager.PERMISSION_GRANTED : -1));

            if (granted == true) {
                startCaptureIntent();
            } else {
                recordingCallback("granted != PackageManager.PERMISSION_GRANTED");
            }
        } else if (requestCode == REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION) {
            if (granted == true) {
                startSnapshotIntent();
            } else {
                snapshotCallback("granted != PackageManager.PERMISSION_GRANTED");
            }
        }

        return true;
    }

    private void recordingCallback(String error) {
        // Only success or failure reaches the caller; the error text serves as a label here. The
        // callback is not cleared, so a later report reaches the same callback again.
        if (mAquiredPermissionCB != null) {
            mAquiredPermissionCB.Done(error == null);
        }
    }

    /**
     * Reports failure to the pending snapshot or recording callback, whichever made the request.
     */
    public void CancelRequest(int requestCode) {
        // Any code other than the snapshot code, including the permission-request code, is
        // reported as a recording failure.
        if (requestCode == REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION) snapshotCallback("Snapshot Cancelled!");
        else recordingCallback("Recording Cancelled!");
    }

    /**
     * Expects the intent extras "requestCode", "resultCode" and "data" carrying a consent result;
     * a snapshot result goes to startSnashot, a recording result builds and starts the recorder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before anything else, including the null-intent return, so the
        // notification is up while the projection is created.
        doStartForeground();
        // A null intent carries no consent result; START_NOT_STICKY means the system will not
        // recreate the service after killing it.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        // Missing extras fall back to -1 for the codes and null for the data.
        final int requestCode = intent.getIntExtra("requestCode", -1);
        final int resultCode = intent.getIntExtra("resultCode", -1);
        final Intent data = intent.getParcelableExtra("data");
        if (requestCode == REQUEST_CAPTURE_SCREEN_MEDIA_PROJECTION) {
            if (resultCode != Activity.RESULT_OK) {
                recordingCallback("user refused to record");
                return Service.START_NOT_STICKY;
            }
            // Turns the consent result into a MediaProjection; every failure path below stops it
            // so the capture session does not outlive the request.
            final MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                recordingCallback("mediaProjection == null");
                return Service.START_NOT_STICKY;
            }
            // The video config is null when no AVC encoder was found; the audio config is null
            // when no AAC encoder was found, which is allowed.
            final VideoEncodeConfig video = createVideoConfig();
            final AudioEncodeConfig audio = createAudioConfig(); // audio can be null


            if (video == null) {
                recordingCallback("video == null");
                mediaProjection.stop();
                return Service.START_NOT_STICKY;
            }
            final File dir = getSavingDir();
            // The directory must exist before the recorder writes the temp file into it.
            if (!dir.exists() && !dir.mkdirs()) {
                recordingCallback("!dir.exists() && !dir.mkdirs()");
                mediaProjection.stop();
                return Service.START_NOT_STICKY;
            }
            File tmpFile = new File(mTmpVideoFilePath);
            // Any older temp recording that was never stored or shared is discarded here so the
            // recorder starts on a fresh file.
            if (tmpFile.exists() && !tmpFile.delete()) {
                recordingCallback("tmpFile.exists() && !tmpFile.delete()");
                mediaProjection.stop();
                return Service.START_NOT_STICKY;
            }

            // Ignores RECORD_AUDIO; audio only decides inside newRecorder whether sound is
            // recorded.
            final boolean acquiredPermission = hasPermissionsWithoutAudio();

            Log.i("MainRecording", "onStartCommand acquiredPermission " + acquiredPermission);
            Log.i("MainRecording", "onStartCommand MediaProjection " + mediaProjection);
            Log.i("MainRecording", "onStartCommand intent " + intent);

            if (acquiredPermission) {
                // Success is reported from the Runnable handed to the recorder, so when Done(true)
                // fires depends on ScreenAudioRecorder.
                mRecorder = newRecorder(mediaProjection, video, audio, mTmpVideoFilePath);
                startRecorder(new Runnable() {
                    @Override
                    public void run() {
                        recordingCallback(null);
                    }
                });
            } else {
                recordingCallback("acquiredPermission == false");
                mediaProjection.stop();
                cancelRecorder();
            }
        } else if (requestCode == REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION) {
            // Snapshot results skip the encoder and temp-file checks; startSnashot does its own
            // directory check.
            startSnashot(resultCode, data);
        }
        return Service.START_NOT_STICKY;
    }

    private void snapshotCallback(String error) {
        // Runs on the worker thread for most snapshot outcomes, so the callback must not assume
        // the main thread.
        if (mSnapshotCallback != null) {
            mSnapshotCallback.Done(error != null ? null : mSnapshotFilePath);
        }

        // Clearing the flag after the callback lets the callback start another snapshot only after
        // this one is fully reported.
        mIsInSnapshoting = false;
    }

    private void startSnashot(int resultCode, Intent data) {
        // Only one snapshot runs at a time. Every exit path of the running one goes through
        // snapshotCallback, which clears this flag again; a refused one reports without clearing it.
        if (mIsInSnapshoting == true) {
            if (mSnapshotCallback != null) {
                mSnapshotCallback.Done(null);
            }
        } else {
            // Set before any work so that a second consent result arriving during this snapshot is
            // refused.
            mIsInSnapshoting = true;

            final MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                snapshotCallback("mediaProjection == null");
            } else {
                File dir = getSavingDir();
                if (!dir.exists() && !dir.mkdirs()) {
                    mediaProjection.stop();
                    snapshotCallback("!dir.exists() && !dir.mkdirs()");
                } else {
                    // Capture runs on its own thread because it sleeps and polls for a frame.
                    try {
                        new Thread() {
                            @Override
                            public void run() {
                                // Wait briefly if the capture permission dialog was just shown
                                if (mRequestPermissionDlgPopup == true) {
                                    SystemClock.sleep(500);
                                    mRequestPermissionDlgPopup = false;
                                }

                                // The virtual display uses the real screen size so captured pixels
                                // map one to one; the reader keeps at most 2 images in RGBA_8888.
                                Rect size = GetDeviceScreenSize();
                                ImageReader reader = ImageReader.newInstance(size.width(), size.height(), PixelFormat.RGBA_8888, 2);
                                // AUTO_MIRROR makes the virtual display show the content of the
                                // default display, which the reader then receives as frames.
                                VirtualDisplay vd = mediaProjection.createVirtualDisplay("ScreenSnapshot",
                                        size.width(), size.height(),
                                        1,
                                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                        reader.getSurface(), null, null);
                                if (vd != null) {
                                    Image image = null;

                                    // Polls for a first frame up to 10 times with 100 ms sleeps,
                                    // about one second at most, and stops as soon as an image
                                    // arrives.
                                    int countdown = 10;
                                    while (countdown-- > 0) {
                                        if (image == null) {
                                            SystemClock.sleep(100);

                                            image = reader.acquireLatestImage();
                                        } else {
                                            break;
                                        }
                                    }

                                    if (image == null) {
                                        snapshotCallback("image == null!");
                                    } else {
                                        try {
                                            final int width = image.getWidth();
                                            final int height = image.getHeight();
                                            final Image.Plane[] planes = image.getPlanes();
                                            final ByteBuffer buffer = planes[0].getBuffer();
                                            //每个像素的间距
                                            int pixelStride = planes[0].getPixelStride();
                                            //总的间距
                                            int rowStride = planes[0].getRowStride();
                                            // Rows may be padded past the visible width. Example:
                                            // width 1080, pixelStride 4, rowStride 4352 gives
                                            // rowPadding 4352 - 4320 = 32 bytes, so the bitmap is
                                            // 1080 + 8 = 1088 pixels wide and the buffer copies
                                            // row for row, with padding landing in extra
                                            // right-hand columns.
                                            int rowPadding = rowStride - pixelStride * width;
                                            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);

                                            if (bitmap != null) {
                                                bitmap.copyPixelsFromBuffer(buffer);

                                                // When the caller's display size differs from the
                                                // real screen, the caller's area is cut out:
                                                // anchored at the bottom for ROTATION_0, at the
                                                // right for ROTATION_90, at the top-left for other
                                                // rotations. Example: real 2400x1080 at ROTATION_90
                                                // with a 2200x1080 caller gives startX = 200.
                                                if (mDisplayWidth != size.width() || mDisplayHeight != size.height()) {
                                                    Display disp = mActivityCtx.getWindowManager().getDefaultDisplay();
                                                    int startX = 0;
                                                    int startY = 0;
                                                    switch (disp.getRotation()) {
                                                        case Surface.ROTATION_0:
                                                            startY = size.height() - mDisplayHeight;
                                                            break;
                                                        case Surface.ROTATION_90:
                                                            startX = size.width() - mDisplayWidth;
                                                            break;
                                                    }

                                                    bitmap = Bitmap.createBitmap(bitmap, startX, startY, mDisplayWidth, mDisplayHeight);
                                                }

                                                int x = mSnapshotX;
                                                int y = mSnapshotY;
                                                int snapshotWidth = mSnapshotWidth;
                                                int snapshotHeight = mSnapshotHeight;

                                                // Crops to the rectangle from takeScreenSnapshot; a
                                                // rectangle that runs past the bitmap makes
                                                // createBitmap throw IllegalArgumentException, which
                                                // ends in the catch below and a null result.
                                                bitmap = Bitmap.createBitmap(bitmap, x, y, snapshotWidth, snapshotHeight);

                                                File savingFile = new File(mSnapshotFilePath);
                                                FileOutputStream fos = new FileOutputStream(savingFile);
                                                try {
                                                    // PNG is lossless, so the quality value 100 has no
                                                    // effect on the output.
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                    fos.flush();
                                                } finally {
                                                    fos.close();
                                                }

                                                snapshotCallback(null);
                                            } else {
                                                snapshotCallback("bitmap == null");
                                            }
                                        } catch (Exception e) {
                                            snapshotCallback(e.toString());
                                        } finally {
                                            //处理完后及时关闭Image
                                            image.close();
                                        }
                                    }

                                    // Display and projection are torn down after each snapshot, so
                                    // each snapshot needs its own consent result.
                                    vd.release();
                                    mediaProjection.stop();
                                } else {
                                    snapshotCallback("vd == null!");
                                    mediaProjection.stop();
                                }
                                // Closed on both branches, after the virtual display that drew
                                // into its surface has been handled.
                                reader.close();
                            }
                        }.start();
                    } catch (Exception e) {
                        // Covers failures while creating or starting the thread itself; nothing
                        // from inside run() reaches this catch.
                        snapshotCallback(e.getLocalizedMessage());
                        mediaProjection.stop();
                    }
                }
            }
        }
    }

    private MediaCodecInfo.CodecProfileLevel getSelectedProfileLevel() {
        // "Default" has no '-', is neither an AVC nor an AAC name and fails Integer.parseInt, so
        // toProfileLevel returns null and the video config always gets a null profile level.
        String profileLevel = "Default";
        return toProfileLevel(profileLevel);
    }

    private int[] getSelectedWithHeight() {
        // Landscape and portrait order of these two numbers is chosen in createVideoConfig.
        return new int[]{1280, 720};
    }

    private String getSelectedAudioCodec() {
        // Picks the first AAC encoder in MediaCodecList order, or null when none is known yet.
        return (mAudioCodec != null && mAudioCodec.length != 0) ? mAudioCodec[0] : null;
    }

    private void startCaptureIntent() {
        // Without the projection manager from Init nothing is launched and the recording callback
        // never fires.
        if (mMediaProjectionManager != null) {
            mRequestPermissionIntent = true;
            Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
            // The result arrives in the host activity's onActivityResult under this code;
            // isRecordingRequest recognizes it there.
            mActivityCtx.startActivityForResult(intent, REQUEST_CAPTURE_SCREEN_MEDIA_PROJECTION);
        }
    }

    private void startSnapshotIntent() {
        if (mMediaProjectionManager != null) {
            mRequestPermissionIntent = true;
            Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
            mActivityCtx.startActivityForResult(intent, REQUEST_CAPTURE_SCREEN_SNAPSHOT_PROJECTION);
        }
    }

    private void cancelRecorder() {
        // Does nothing when no recorder exists; otherwise it is the same as stopRecorder.
        if (mRecorder == null) {
            return;
        }
        stopRecorder();
    }

    private void stopRecorder() {
        // Clears the field even when it was already null, so isRecording reports false afterwards.
        if (mRecorder != null) {
            mRecorder.quit();
        }

        mRecorder = null;
        // Foreground state is dropped only on O and later and only if doStartForeground entered
        // it, removing the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mStartedForeground) {
                stopForeground(true);
                mStartedForeground = false;
            }
        }
    }

    private void startRecorder(Runnable callback) {
        // A missing recorder means the callback never runs, so no success is reported.
        if (mRecorder == null) {
            return;
        }
        mRecorder.start(callback);
    }

    private String[] GetPermissionIdsToRequest(Set<String> allowedPermissions) {
        // allowedPermissions lists permissions to leave out; with useAudio false the result is an
        // empty array whatever the argument.
        List<String> permissionRequests = new ArrayList<String>();
        if (useAudio()) {
            if (allowedPermissions == null || allowedPermissions.contains(Manifest.permission.RECORD_AUDIO) == false) {
                permissionRequests.add(Manifest.permission.RECORD_AUDIO);
            }
        }

        return permissionRequests.toArray(new String[permissionRequests.size()]);
    }

    private String[] GetPermissionIdsToRequest() {
        return GetPermissionIdsToRequest(null);
    }

    private void requestPermissions(final int requestId) {
        // The request is posted to the UI thread, so this method returns before any dialog
        // appears; results come back through the activity's onRequestPermissionsResult.
        mActivityCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivityCtx.requestPermissions(
                        GetPermissionIdsToRequest(),
                        requestId
                );
            }
        });
    }

    private boolean hasPermissions(Set<String> allowedPermissions) {
        PackageManager pm = mActivityCtx.getPackageManager();
        String packageName = mActivityCtx.getPackageName();

        // Same OR trick as AreAllPermissionsGranted: any -1 result makes the sum non-zero, and an
        // empty list yields true.
        Integer allNotGranted = 0;

        String[] permissionIds = GetPermissionIdsToRequest(allowedPermissions);
        for (int i = 0; i < permissionIds.length; i++) {
            allNotGranted |= pm.checkPermission(permissionIds[i], packageName);
            Log.i(TAG, "hasPermissions " + permissionIds[i] + " " + pm.checkPermission(permissionIds[i], packageName));
        }

        return allNotGranted == 0; // PackageManager.PERMISSION_GRANTED
    }

    private boolean hasPermissions() {
        return hasPermissions(null);
    }

    private boolean hasPermissionsWithoutAudio() {
        // Skips RECORD_AUDIO so only the permissions needed for video decide the result.
        HashSet<String> excluePermissions = new HashSet<String>(Arrays.asList(Manifest.permission.RECORD_AUDIO));
        return hasPermissions(excluePermissions);
    }

    private ScreenAudioRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video, AudioEncodeConfig audio, final String output) {
        // Audio is enabled only when useAudio is true and RECORD_AUDIO is already granted.
        boolean acquiredPermission = false;
        PackageManager pm = mActivityCtx.getPackageManager();
        String packageName = mActivityCtx.getPackageName();
        if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName) == PackageManager.PERMISSION_GRANTED) {
            acquiredPermission = true;
        }

        ScreenAudioRecorder recorder = new ScreenAudioRecorder(video, audio, useAudio() && acquiredPermission, 1, mediaProjection, output, mRequestPermissionDlgPopup);
        recorder.setCallback(new ScreenAudioRecorder.IRecordingCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onRecording(long presentationTimeUs) {

            }

            // A stop, with or without error, clears mRecorder on the UI thread; on error the
            // partly written output file is deleted.
            @Override
            public void onStop(Throwable error) {
                mActivityCtx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRecorder();
                    }
                });
                if (error != null) {
                    toast("Recorder error ! See logcat for more details");
                    error.printStackTrace();
                    new File(output).delete();
                }
            }
        });
        return recorder;
    }

    private String[] codecInfoNames(MediaCodecInfo[] infos) {
        // Returns null both for a failed lookup and for an empty one, so callers test only for
        // null or length.
        if (infos == null || infos.length == 0) {
            return null;
        }
        String[] names = new String[infos.length];
        for (int i = 0; i < infos.length; i++) {
            names[i] = infos[i].getName();
        }
        return names;
    }

    private AudioEncodeConfig createAudioConfig() {
        // No AAC encoder name means a video-only recording.
        String codec = getSelectedAudioCodec();

        if (codec == null) {
            return null;
        }

        Log.i("MainRecording", "createAudioConfig " + codec);

        // Fixed choices: 80,000 bps, 44,100 Hz, one channel and the AAC Main object profile.
        int bitrate = getSelectedAudioBitrate();
        int samplerate = getSelectedAudioSampleRate();
        int channelCount = getSelectedAudioChannelCount();
        int profile = getSelectedAudioProfile();
        return new AudioEncodeConfig(codec, MediaFormat.MIMETYPE_AUDIO_AAC, bitrate, samplerate, channelCount, profile);
    }

    private VideoEncodeConfig createVideoConfig() {
        // No AVC encoder name makes onStartCommand report "video == null".
        final String codec = getSelectedVideoCodec();

        if (codec == null) {
            return null;
        }

        int width;
        int height;
        int[] wh = getSelectedWithHeight();
        // Landscape gives index 1, so width = wh[0] = 1280 and height = wh[1] = 720; portrait
        // gives index 0, so width = 720 and height = 1280.
        int index = isLandscape() ? 1 : 0;
        width = wh[index ^ 1];
        height = wh[index];
        // Fixed choices: 30 fps, one second between key frames and 5,000,000 bps.
        int framerate = getSelectedFramerate();
        int iframe = getSelectedIFrameInterval();
        int bitrate = getSelectedVideoBitrate();
        MediaCodecInfo.CodecProfileLevel profileLevel = getSelectedProfileLevel();
        VideoEncodeConfig config = new VideoEncodeConfig(width, height, bitrate,
                framerate, iframe, codec, MediaFormat.MIMETYPE_VIDEO_AVC, profileLevel);
        return config;
    }

    private int getSelectedFramerate() {
        // These fixed getters are the single place where encoder settings are chosen.
        return 30;
    }

    private int getSelectedIFrameInterval() {
        return 1;
    }

    private int getSelectedVideoBitrate() {
        return 5000000;
    }

    private int getSelectedAudioBitrate() {
        return 80000;
    }

    private int getSelectedAudioSampleRate() {
        return 44100;
    }

    private int getSelectedAudioChannelCount() {
        return 1;
    }

    private int getSelectedAudioProfile() {
        return MediaCodecInfo.CodecProfileLevel.AACObjectMain;
    }

    private String getSelectedVideoCodec() {
        return (mVideoCodec != null && mVideoCodec.length != 0) ? mVideoCodec[0] : null;
    }

    private boolean isLandscape() {
        // Read on each call, so the orientation when onStartCommand runs decides the video size.
        return mActivityCtx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String avcProfileLevelToString(MediaCodecInfo.CodecProfileLevel pl) {
        // Builds the tables on first use; profiles or levels missing from them fall back to their
        // raw numbers, giving "<profile>-<level>".
        if (sAVCProfiles.size() == 0 || sAVCLevels.size() == 0) {
            initProfileLevels();
        }

        String profile = null, level = null;
        int i = sAVCProfiles.indexOfKey(pl.profile);
        if (i >= 0) {
            profile = sAVCProfiles.valueAt(i);
        }

        i = sAVCLevels.indexOfKey(pl.level);
        if (i >= 0) {
            level = sAVCLevels.valueAt(i);
        }

        if (profile == null) {
            profile = String.valueOf(pl.profile);
        }

        if (level == null) {
            level = String.valueOf(pl.level);
        }

        return profile + "-" + level;
    }

    public static String[] aacProfiles() {
        // SparseArray iterates in ascending key order, so names come back sorted by constant
        // value.
        if (sAACProfiles.size() == 0)
            initProfileLevels();

        String[] profiles = new String[sAACProfiles.size()];
        for (int i = 0; i < sAACProfiles.size(); i++) {
            profiles[i] = sAACProfiles.valueAt(i);
        }
        return profiles;
    }

    public static MediaCodecInfo.CodecProfileLevel toProfileLevel(String name) {
        // Accepts "PROFILE" or "PROFILE-LEVEL", each given as a constant field name or a number. A
        // '-' at index 0 counts as no separator. A missing level stays at the default 0. Unknown
        // names map to -1 through keyOfValue and then fail the final range check, returning null.
        if (sAVCProfiles.size() == 0 || sAVCLevels.size() == 0 || sAACProfiles.size() == 0)
            initProfileLevels();

        String profile = null, level = null;
        int i = name.indexOf('-');
        if (i > 0) {
            profile = name.substring(0, i);
            level = name.substring(i + 1);
        } else {
            profile = name;
        }

        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        if (profile.startsWith("AVC")) {
            pl.profile = keyOfValue(sAVCProfiles, profile);
        } else if (profile.startsWith("AAC")) {
            pl.profile = keyOfValue(sAACProfiles, profile);
        } else {
            try {
                pl.profile = Integer.parseInt(profile);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        if (level != null) {
            if (level.startsWith("AVC")) {
                pl.level = keyOfValue(sAVCLevels, level);
            } else {
                try {
                    pl.level = Integer.parseInt(level);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        }

        if (pl.profile <= 0 || pl.level < 0) {
            return null;
        }

        return pl;
    }

    private static <T> int keyOfValue(SparseArray<T> array, T value) {
        // Linear search comparing by identity or equals; -1 when no entry matches.
        for (int i = 0, N = array.size(); i < N; i++) {
            T v = array.valueAt(i);
            if (v == value || v.equals(value))
                return array.keyAt(i);
        }
        return -1;
    }

    private static void initProfileLevels() {
        // Collects public constants of CodecProfileLevel by name prefix into value-to-name tables.
        // Fields with neither STATIC nor FINAL are skipped. When two constants share a value the
        // later put wins, and getFields gives no guaranteed order.
        Field[] fields = MediaCodecInfo.CodecProfileLevel.class.getFields();
        for (Field f : fields) {
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
                continue;

            String name = f.getName();
            int value;
            SparseArray<String> map;
            if (name.startsWith("AVCProfile")) {
                map = sAVCProfiles;
            } else if (name.startsWith("AVCLevel")) {
                map = sAVCLevels;
            } else if (name.startsWith("AACObject")) {
                map = sAACProfiles;
            } else {
                continue;
            }

            try {
                value = f.getInt(null);
                map.put(value, name);
            } catch (IllegalAccessException ex) {
            }
        }
    }

    private static void findEncodersByTypeAsync(final String mime, final IFindCodecCallback callback) {
        // Looks up encoders on a background thread; onPostExecute delivers the result on the main
        // thread, where the callbacks from Init write the static codec fields.
        new AsyncTask<String, Void, MediaCodecInfo[]>() {
            @Override
            protected MediaCodecInfo[] doInBackground(String... strings) {
                return findEncodersByType(strings[0]);
            }

            @Override
            protected void onPostExecute(MediaCodecInfo[] result) {
                callback.onResult(result);
            }
        }.execute(mime);
    }

    private static MediaCodecInfo[] findEncodersByType(String mime) {
        try {
            // ALL_CODECS lists every codec on the device; only encoders reporting capabilities for
            // the MIME type are kept, in list order.
            MediaCodecList codecs = new MediaCodecList(MediaCodecList.ALL_CODECS);

            List<MediaCodecInfo> infos = new ArrayList<MediaCodecInfo>();
            MediaCodecInfo[] mediaCodecInfos = codecs.getCodecInfos();
            for (MediaCodecInfo info : mediaCodecInfos) {

                if (!info.isEncoder()) {
                    continue;
                }
                try {
                    // getCapabilitiesForType throws IllegalArgumentException for a type the codec
                    // does not handle, so such codecs are skipped.
                    MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mime);
                    if (cap == null) {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    // unsupported
                    continue;
                }

                infos.add(info);
            }

            return infos.toArray(new MediaCodecInfo[infos.size()]);
        } catch (Exception ex) {
            Log.e("MainRecording", "error findEncodersByType " + ex);
            return null;
        }
    }

    private void doStartForeground() {
        // Below Android O no notification is built and the service never enters foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID); //与channelId对应
            Intent nfIntent = new Intent(this, FifaMainActivity.class); //点击后跳转的界面，可以设置跳转数据

            // Resource strings are looked up by name with English fallbacks when they are missing.
            String title = getResString("recording_title");
            if(title.equals("")){
                title = "Recording";
            }
            String text = getResString("recording_content_text");
            if(text.equals("")){
                text = "The recording service is running.";
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE)) // 设置PendingIntent
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)) // 设置下拉列表中的图标(大图标)
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置小图标
                    .setWhen(System.currentTimeMillis())  // 设置上边的状态栏的时间显示
                    .setContentTitle(title)
                    .setContentText(text);

            builder.setChannelId(CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelName = getResString("recording_channel_name");
            if (channelName.equals("")) {
                channelName = "General";
            }
            //channelName是渠道的名字
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = builder.build();
            // mStartedForeground lets stopRecorder undo this exactly once.
            startForeground(FOREGROUND_ID, notification);
            mStartedForeground = true;
        }
    }

    private String getResString(String name) {
        // Returns "" when Init has not supplied an activity yet, so callers use their fallback
        // texts.
        if (mActivityCtx == null) {
            return "";
        }
        String packageName = mActivityCtx.getPackageName();
        Resources res = mActivityCtx.getResources();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, which is caught so the method returns "".
        int resId = res.getIdentifier(name, "string", packageName);
        String text = "";
        try {
            text = res.getString(resId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get string with id:" + name);
        }

        return text;
    }
}
