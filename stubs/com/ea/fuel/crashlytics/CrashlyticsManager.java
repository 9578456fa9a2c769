/*
 * Stand-in for the engine's crash-report bridge (com.ea.fuel.crashlytics): one manager per
 * process, bound to the activity that asked first.
 */
package com.ea.fuel.crashlytics;

import android.app.Activity;

public class CrashlyticsManager {
    private static CrashlyticsManager sInstance;

    private final Activity mActivity;

    private CrashlyticsManager(Activity activity) {
        mActivity = activity;
    }

    public static synchronized CrashlyticsManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new CrashlyticsManager(activity);
        }
        return sInstance;
    }
}
