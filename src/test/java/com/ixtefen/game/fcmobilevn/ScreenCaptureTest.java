/*
 * Exercises FifaMainActivity's screenshot and screen recording entry points against the game
 * launched by GameTest, then checks the recorded native callbacks and the intents and services the
 * activity started. beforeLaunch runs AsyncTask work inline and registers a video encoder before
 * the launch. A capture request is answered through answerCaptureRequest, which returns the
 * service intent the activity sends next, and runService runs MainRecording for that intent as the
 * system would. The recording files are checked in the directory GetCaptureScreenDirectory names.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Screenshots and screen recording. Robolectric has no GL frame and no MediaProjection behind a
 * granted capture, so those runs end where the device part starts: the GL read-back gives an empty
 * frame, and the granted capture's projection is null.
 */
public class ScreenCaptureTest extends GameTest {
    @Override
    protected void beforeLaunch() {
        // AsyncTask work runs inline on the calling thread, so work handed to AsyncTask is done
        // before the next line of a test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An AVC encoder taking surface input at 1280x720; without a registered codec the shadow
        // codec list is empty.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /** The capture request the activity started, answered by the user with resultCode. */
    private Intent answerCaptureRequest(int expectedRequestCode, int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request must carry the code the test expects for this kind of capture.
        assertEquals(expectedRequestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
        // Window focus is given back after the result, and the next started service intent is
        // returned, or null if none was started.
        activity.onWindowFocusChanged(true);
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** Runs the recording service as the system would for the intent the activity sent it. */
    private ServiceController<MainRecording> runService(Intent intent) {
        // startCommand with flags 0 and start id 1 runs onStartCommand; the service must then have
        // gone to the foreground with a notification.
        ServiceController<MainRecording> service = Robolectric.buildService(MainRecording.class, intent).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        return service;
    }

    @Test
    public void glScreenshotIsSavedAsPngAndReported() {
        File shot = new File(activity.getFilesDir(), "shot.png");
        // takeScreenshot records the target path and a 4x2 region at the origin;
        // handleScreenshotRequest then does the GL read-back, whose empty frame is still written
        // as a non-empty PNG.
        FifaMainActivity.takeScreenshot(shot.getPath(), 0, 0, 4, 2);
        activity.handleScreenshotRequest();
        assertTrue(nativeCalls().contains("NativeOnScreenshotComplete(true)"));
        assertTrue(shot.length() > 0);
        // The pending file name is cleared once the request has been handled.
        assertEquals(null, FifaMainActivity.getScreenshotFilename());
    }

    @Test
    public void cancelledSnapshotCaptureReportsTheScreenshotAsFailed() {
        activity.requestScreenshotWithRect(new File(activity.getFilesDir(), "s.png").getPath(), 0, 0, 10, 10);
        // A cancelled snapshot request fails the screenshot and never goes through the recording
        // permission callback.
        answerCaptureRequest(0x1113, Activity.RESULT_CANCELED);
        assertTrue(nativeCalls().contains("NativeOnScreenshotComplete(false)"));
        assertFalse(nativeCalls().stream().anyMatch(c -> c.startsWith("NativeOnCaptureScreenPermissionComplete")));
    }

    @Test
    public void grantedSnapshotCaptureRunsInTheForegroundService() {
        activity.requestScreenshotWithRect(new File(activity.getFilesDir(), "s.png").getPath(), 0, 0, 10, 10);
        runService(answerCaptureRequest(0x1113, Activity.RESULT_OK));
        // Even when granted, the projection is null here, so the service run reports the
        // screenshot as failed.
        assertTrue(nativeCalls().contains("NativeOnScreenshotComplete(false)"));
    }

    @Test
    public void startCaptureAsksForCaptureAndRunsTheForegroundService() {
        assertTrue(FifaMainActivity.IsCaptureSupported());
        FifaMainActivity.StartCaptureScreen();
        runService(answerCaptureRequest(0x1111, Activity.RESULT_OK));
        // With a null projection the granted capture reports the permission as false, and after
        // StopCaptureScreen nothing is capturing.
        assertTrue(nativeCalls().contains("NativeOnCaptureScreenPermissionComplete(false)"));
        FifaMainActivity.StopCaptureScreen();
        assertFalse(FifaMainActivity.IsCapturingScreen());
    }

    @Test
    public void refusedCaptureReportsThePermissionAsFailed() {
        FifaMainActivity.StartCaptureScreen();
        // Refused, no service is started and the permission callback reports false.
        answerCaptureRequest(0x1111, Activity.RESULT_CANCELED);
        assertTrue(nativeCalls().contains("NativeOnCaptureScreenPermissionComplete(false)"));
    }

    @Test
    public void storedRecordingIsRenamedAndAnnouncedToTheMediaScanner() throws IOException {
        File dir = new File(FifaMainActivity.GetCaptureScreenDirectory());
        assertTrue(dir.getPath().endsWith("/FCMobileVideo"));
        dir.mkdirs();
        assertTrue(new File(dir, "tmp.capture").createNewFile());

        // The temporary tmp.capture file is renamed to a timestamped mp4 name of eight date and
        // six time digits and announced by a media scanner broadcast; with no temporary file left,
        // a second call returns false.
        assertTrue(FifaMainActivity.StoreCaptureScreenFile());
        String[] stored = dir.list();
        assertEquals(1, stored.length);
        assertTrue(stored[0].matches("FCMobile-Highlights-\\d{8}-\\d{6}\\.mp4"));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertFalse(FifaMainActivity.StoreCaptureScreenFile());
    }

    @Test
    public void sharedRecordingGoesThroughTheFileProvider() throws IOException {
        File dir = new File(FifaMainActivity.GetCaptureScreenDirectory());
        dir.mkdirs();
        new File(dir, "tmp.capture").createNewFile();

        assertTrue(FifaMainActivity.ShareCaptureScreenFile());
        // The started activity wraps the send intent in EXTRA_INTENT; the mp4 is shared by a
        // FileProvider content URI rather than a file path.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.ixtefen.game.fcmobilevn.fileprovider/"));
        // 20 * 1024 * 1024 is 20971520 bytes, 20 MiB.
        assertEquals(20 * 1024 * 1024, FifaMainActivity.GetMinimumCaptureScreenFileSize());
    }
}
