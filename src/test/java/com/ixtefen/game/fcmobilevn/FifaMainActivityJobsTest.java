/*
 * Tests the jobs native code and the framework start on FifaMainActivity, each on an activity
 * launched by the shared GameTest set-up: image compression, notification permission and settings,
 * the back press, the boot video, warning popups, system UI, shared preferences, the signing
 * digest, in-app review and social dialogs. Most checks read nativeCalls(), the record of calls
 * the activity made into native code, or the next intent the activity started. Work the activity
 * posts to the main looper is let run with idle() before the result is read, so idle() must come
 * after the call and before the assertion.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.ixtefen.shadows.ShadowFifaMainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/** Jobs native code (and the framework) start on FifaMainActivity besides sharing and capture. */
public class FifaMainActivityJobsTest extends GameTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressImageScalesAndEncodesThenReportsToNative() throws Exception {
        File src = new File(activity.getFilesDir(), "src.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            // NATIVE graphics mode lets a real PNG be written and read back, so the size check
            // below measures a real decoded file.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File dst = new File(activity.getFilesDir(), "dst.jpg");

        // The 0.5 scale halves each side, 200 by 100 becoming 100 by 50; 80 is passed as the last
        // argument with the jpeg type.
        activity.compressImage(src.getPath(), dst.getPath(), "jpeg", 0.5f, 80);

        assertTrue(nativeCalls().contains("NativeOnCompressImageComplete(true)"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile only fills in the width and height, which is all
        // the test needs.
        BitmapFactory.decodeFile(dst.getPath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(50, bounds.outHeight);
    }

    @Test
    public void compressImageOfAnUnknownTypeFailsAndLeavesNoFile() {
        File dst = new File(activity.getFilesDir(), "dst.gif");
        // Both the source path and the gif type make this call invalid; the test expects a false
        // report to native code and no output file.
        activity.compressImage("/missing.png", dst.getPath(), "gif", 1f, 80);
        assertTrue(nativeCalls().contains("NativeOnCompressImageComplete(false)"));
        assertFalse(dst.exists());
    }

    @Test
    public void notificationPermissionRequestedThenResultReachesNative() {
        activity.checkAndRequestNotificationPermission();
        // The request must carry the activity's own constant, since onRequestPermissionsResult is
        // matched by that code.
        assertEquals(FifaMainActivity.REQUEST_CODE_POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(FifaMainActivity.REQUEST_CODE_POST_NOTIFICATIONS,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(nativeCalls().contains("NativeStartPushNotificationsEnabled()"));
    }

    @Test
    public void deniedNotificationPermissionReachesNativeAsDisabled() {
        activity.onRequestPermissionsResult(FifaMainActivity.REQUEST_CODE_POST_NOTIFICATIONS,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        // No request precedes this call; the result alone with the same code is enough to report
        // push notifications as disabled.
        assertTrue(nativeCalls().contains("NativeStartPushNotificationsDisabled()"));
    }

    @Test
    public void notificationSettingsAndRationale() {
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(activity.ArePushNotificationsEnabled());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(activity.shouldShowNotificationPermissionRationale());

        // The settings intent must name the app's package in EXTRA_APP_PACKAGE so the system opens
        // this app's notification page.
        activity.OpenAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void backInTheHomeMenuSendsTheTaskToTheBackground() {
        activity.onBackPressed();
        // The back press first asks native code whether the home menu is open; with the shadow's
        // default answer the task goes to the background.
        assertTrue(nativeCalls().contains("NativeAreWeInHomeMenu()"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backInAMatchIsLeftToTheGame() {
        // Setting the shadow flag to false makes the home-menu query answer no, so the press goes
        // to the game instead of moving the task back.
        ShadowFifaMainActivity.inHomeMenu = false;
        activity.onBackPressed();
        assertTrue(nativeCalls().contains("NativeOnBackPressedMadden()"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void bootVideoPlaysLogoThenLoadingUntilStopped() {
        VideoView video = activity.findViewById(R.id.bootflowVideo);
        ShadowVideoView shadowVideo = Shadow.extract(video);
        // The video URI ends in the raw resource id, so comparing the suffix tells which clip is
        // loaded.
        assertTrue(shadowVideo.getVideoURIString().endsWith("/" + R.raw.logo));
        assertFalse(activity.IsVideoCompleted());

        // Firing the completion listener by hand stands for the logo clip ending, which the test
        // expects to switch to the loading clip.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.IsVideoCompleted());
        assertTrue(shadowVideo.getVideoURIString().endsWith("/" + R.raw.loading));

        activity.StopLoadingVideo();
        // StopLoadingVideo takes effect only after the posted work runs, hence idle() before the
        // view is looked up.
        idle();
        assertNull(activity.findViewById(R.id.bootflowVideo));
    }

    @Test
    public void warningPopupWithLinkReportsOkAndStaysUntilDismissed() {
        // The popup is raised through a static method, as native code would, and is shown on the
        // next main-looper turn, which idle() runs.
        FifaMainActivity.SendWarningPopup("Update", "A new version is out.", "Get it here:", "https://example.com/app", true);
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Update", ((TextView) popup.findViewById(R.id.updateRequiredTitle)).getText().toString());

        popup.findViewById(R.id.okButton).performClick();
        assertTrue(nativeCalls().contains("NativeDolphinOkClicked()"));
        // Clicking OK both reports to native code and opens the link, yet the popup stays up until
        // DismissDolphinPopup.
        assertEquals("https://example.com/app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(popup.isShowing());

        FifaMainActivity.DismissDolphinPopup();
        idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void warningPopupWithoutLinkCancels() {
        FifaMainActivity.SendWarningPopup("Notice", "Maintenance tonight.", "", "", false);
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.cancelButton).performClick();
        // With no link, the cancel button reports to native code and closes the popup by itself.
        assertTrue(nativeCalls().contains("NativeDolphinCancelClicked()"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void hideSplashScreenLetsInAppMessagesThrough() {
        FifaMainActivity.HideSplashScreen();
        assertFalse(FirebaseInAppMessaging.getInstance().areMessagesSuppressed());
    }

    @Test
    public void hideSystemNavigationHidesTheBars() {
        FifaMainActivity.HideSystemNavigation();
        idle();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking with the one flag checks that navigation is hidden while other system UI flags
        // may be set too.
        assertEquals(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void webviewKernelInfoReachesNative() {
        activity.GetWebviewKernelInfo();
        idle();
        // The report comes later, after idle(), so the test only requires some call whose argument
        // text holds no null.
        assertTrue(nativeCalls().stream().anyMatch(c -> c.startsWith("NativeOnGetWebviewKernelInfo(") && !c.contains("null")));
    }

    @Test
    public void sharedPreferencesRoundTrip() {
        activity.writeSharedPreferences("game", "lastTeam", "Hanoi FC");
        assertEquals("Hanoi FC", activity.readSharedPreferences("game", "lastTeam"));
        // A key never written reads back as an empty string, not null.
        assertEquals("", activity.readSharedPreferences("game", "missing"));
    }

    @Test
    public void sDataDigestsTheSigningCertificate() throws Exception {
        byte[] certificate = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getSigningCertificateHistory()[0].toByteArray();
        // The expected value is the SHA-256 of the first certificate in the signing history,
        // Base64 encoded with no line breaks.
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP);
        assertEquals(expected, activity.GetSData("SHA-256"));
        // An unknown digest name gives an empty string instead of an exception.
        assertEquals("", activity.GetSData("NO-SUCH-DIGEST"));
    }

    @Test
    public void inAppReviewFlowRuns() {
        // The result of the review flow is seen only in the log after idle(); the return value
        // just says the flow was started.
        assertTrue(activity.launchInAppReviews());
        idle();
        assertTrue(ShadowLog.getLogsForTag("FifaMainActivity").stream()
                .anyMatch(l -> l.msg.equals("launchInAppReviews launchReviewFlow Success")));
    }

    @Test
    public void openQQStartsTheQQApp() {
        FifaMainActivity.OpenQQ();
        assertEquals("com.tencent.mobileqq", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void socialDialogOutcomesReachNative() {
        activity.onSocialDialogError("network");
        activity.onSocialDialogCancelled();
        activity.onSocialDialogCompleted();
        activity.onSessionStateUpdated();
        assertTrue(nativeCalls().containsAll(java.util.Arrays.asList("NativeSocialDialogError(network)",
                "NativeSocialDialogCancelled()", "NativeSocialDialogCompleted()", "NativeSocialSessionStateUpdated()")));
        // The four outcomes each reach native code with their own call, and the error text passes
        // through unchanged.
        assertEquals(activity.getPackageName(), activity.GetPackageName());
    }
}
