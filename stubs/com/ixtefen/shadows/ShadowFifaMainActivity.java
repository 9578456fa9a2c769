/*
 * Stand-in for the native side of FifaMainActivity (libFIFAMobileNeon): records every call the
 * activity makes into native code and answers the four that return a value. The home-menu and
 * back answers are what the game's current screen would say; a run or a test sets them.
 */
package com.ixtefen.shadows;

import com.ixtefen.game.fcmobilevn.FifaMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FifaMainActivity.class)
public class ShadowFifaMainActivity extends ShadowGameActivity {
    /** Whether the game shows its home menu (back then sends the task to the background). */
    public static boolean inHomeMenu = true;
    /** What the game answers to back outside the home menu (true: send the task back). */
    public static boolean backMovesTaskToBack = false;

    @Implementation protected boolean NativeAreWeInHomeMenu() {
        NativeCalls.record("NativeAreWeInHomeMenu");
        return inHomeMenu;
    }

    @Implementation protected boolean NativeOnBackPressedMadden() {
        NativeCalls.record("NativeOnBackPressedMadden");
        return backMovesTaskToBack;
    }

    /** The game has no string table here, so a key reads as itself. */
    @Implementation protected String NativeLocalizeString(String key) {
        return key;
    }

    @Implementation protected void NativeDolphinCancelClicked() { NativeCalls.record("NativeDolphinCancelClicked"); }
    @Implementation protected void NativeDolphinOkClicked() { NativeCalls.record("NativeDolphinOkClicked"); }
    @Implementation protected void NativeDolphinProceedWithDownload() { NativeCalls.record("NativeDolphinProceedWithDownload"); }
    @Implementation protected void NativeDolphinUserCancelledAfterDownload() { NativeCalls.record("NativeDolphinUserCancelledAfterDownload"); }
    @Implementation protected void PreInitialize() { NativeCalls.record("PreInitialize"); }
    @Implementation protected void PreInitNative() { NativeCalls.record("PreInitNative"); }
    @Implementation protected void SetUserAudioOn() { NativeCalls.record("SetUserAudioOn"); }
    @Implementation protected void SetUserAudioOff() { NativeCalls.record("SetUserAudioOff"); }
    @Implementation protected void NativeSocialDialogError(String msg) { NativeCalls.record("NativeSocialDialogError", msg); }
    @Implementation protected void NativeSocialDialogCancelled() { NativeCalls.record("NativeSocialDialogCancelled"); }
    @Implementation protected void NativeSocialDialogCompleted() { NativeCalls.record("NativeSocialDialogCompleted"); }
    @Implementation protected void NativeSocialSessionStateUpdated() { NativeCalls.record("NativeSocialSessionStateUpdated"); }
    @Implementation protected void NativeSetCertPemFilePath(String path) { NativeCalls.record("NativeSetCertPemFilePath", path); }
    @Implementation protected void NativeOnCompressImageComplete(boolean result) { NativeCalls.record("NativeOnCompressImageComplete", result); }
    @Implementation protected void SetStartArgument(String key, String value) { NativeCalls.record("SetStartArgument", key, value); }
    @Implementation protected void InitJNIClasses() { NativeCalls.record("InitJNIClasses"); }
    @Implementation protected void NativeStartPushNotificationsEnabled() { NativeCalls.record("NativeStartPushNotificationsEnabled"); }
    @Implementation protected void NativeStartPushNotificationsDisabled() { NativeCalls.record("NativeStartPushNotificationsDisabled"); }
    @Implementation protected void NativeOnScreenshotComplete(boolean result) { NativeCalls.record("NativeOnScreenshotComplete", result); }
    @Implementation protected void NativeOnSavePictureComplete(boolean success) { NativeCalls.record("NativeOnSavePictureComplete", success); }
    @Implementation protected void NativeOnCaptureScreenPermissionComplete(boolean success) { NativeCalls.record("NativeOnCaptureScreenPermissionComplete", success); }
    @Implementation protected void NativeOnGetWebviewKernelInfo(String userAgent) { NativeCalls.record("NativeOnGetWebviewKernelInfo", userAgent); }
}
