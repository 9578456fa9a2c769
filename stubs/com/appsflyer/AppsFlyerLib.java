/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), an attribution service that cannot
 * be reached here. Events are only logged; an event before init and start is refused, as the SDK
 * does. The install id is made once per install and kept in the app's preferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mDevKey;
    private boolean mStarted;
    private String mCustomerUserId;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setDebugLog(boolean enabled) {}

    public void setCollectIMEI(boolean collect) {}

    public void setCollectAndroidID(boolean collect) {}

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        mDevKey = devKey;
        return this;
    }

    public void start(Context context) {
        mStarted = mDevKey != null && !mDevKey.isEmpty();
    }

    public void setCustomerUserId(String id) {
        mCustomerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        if (!mStarted) {
            if (listener != null) listener.onError(41, "No dev key");
            return;
        }
        Log.i(TAG, "event " + eventName + " " + eventValues + " customer=" + mCustomerUserId);
        if (listener != null) listener.onSuccess();
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
