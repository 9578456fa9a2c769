/*
 * Checks at start-up whether Google Play services are usable on the device; the game's Google
 * sign-in and store parts need them.
 */
package com.ixtefen.game.fcmobilevn;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class FifaGooglePlayServices {
    private static final String TAG = "FifaGooglePlayServices";
    private static final FifaGooglePlayServices sInstance = new FifaGooglePlayServices();

    public static FifaGooglePlayServices getInstance() {
        return sInstance;
    }

    public void Init(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services available");
        } else {
            Log.w(TAG, "Google Play services unavailable: " + availability.getErrorString(status));
        }
    }
}
