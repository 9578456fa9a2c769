/*
 * Stand-in for Firebase Crashlytics: keys and recorded exceptions are only logged.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.i("Crashlytics", "exception " + throwable);
    }
}
