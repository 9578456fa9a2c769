/*
 * Honours the system's rotation lock: while the lock is enabled here and the user has turned
 * auto-rotate off, the game activity keeps its current orientation; otherwise it goes back to the
 * orientation its manifest entry asks for. The setting is checked again on create, resume and
 * focus, since the user can change it while the game is in the background.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

public class ScreenOrientationComponent extends GameComponent {
    private static final ScreenOrientationComponent sInstance = new ScreenOrientationComponent();
    private static boolean sRotationLockEnabled = false;

    private Activity mActivity;
    private int mDeclaredOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static ScreenOrientationComponent GetInstance() {
        return sInstance;
    }

    public static void setEnableRotationLock(boolean enable) {
        sRotationLockEnabled = enable;
        sInstance.applyRotationLock();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        try {
            mDeclaredOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            mDeclaredOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        applyRotationLock();
    }

    @Override
    public void onResume() {
        applyRotationLock();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            applyRotationLock();
        }
    }

    @Override
    public void onDestroy() {
        mActivity = null;
    }

    private void applyRotationLock() {
        if (mActivity == null) {
            return;
        }
        boolean autoRotateOff = Settings.System.getInt(mActivity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
        int orientation = sRotationLockEnabled && autoRotateOff
                ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : mDeclaredOrientation;
        if (mActivity.getRequestedOrientation() != orientation) {
            mActivity.setRequestedOrientation(orientation);
        }
    }
}
