/*
 * Delivers render permits to a GameActivity from a handler loop, reporting unused permits before
 * each release. It quits its looper once the activity reaches the destroyed state.
 */
package com.ea.ironmonkey;

import android.os.Looper;

// Timer-driven vsync substitute: hands out a render permit every 33ms until the activity is destroyed
class VsyncTimerRunnable implements Runnable {
    final GameActivity activity;

    VsyncTimerRunnable(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.m_Lifecycle == GameActivity.Lifecycle_Destroyed) {
            Looper.myLooper().quit();
            return;
        }
        activity.nativeCountMissedVsync(activity.m_EnableRender.drainPermits());
        activity.m_EnableRender.release();
        activity.m_Handler.postDelayed(this, 33L);
    }
}
