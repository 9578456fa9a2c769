/*
 * Vibrates the device for the game (vibrate is called from native code) and stops any vibration
 * when the game is paused.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationComponent extends GameComponent {
    private static final VibrationComponent sInstance = new VibrationComponent();

    /**
     * Stays null until onCreate runs, so vibrate calls made before then do nothing.
     */
    private Vibrator mVibrator;

    public static VibrationComponent GetInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(int milliseconds) {
        // Durations of zero or less return here. On newer systems VibrationEffect.createOneShot
        // rejects them with an IllegalArgumentException.
        if (mVibrator == null || !mVibrator.hasVibrator() || milliseconds <= 0) {
            return;
        }
        // From API 26 the one-shot effect at the default amplitude is used. Older systems take the
        // duration in milliseconds, with the int widened to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            mVibrator.vibrate(milliseconds);
        }
    }

    @Override
    public void onPause() {
        if (mVibrator != null) {
            // Cancels a one-shot that is still running, so it does not continue while the game is
            // paused.
            mVibrator.cancel();
        }
    }
}
