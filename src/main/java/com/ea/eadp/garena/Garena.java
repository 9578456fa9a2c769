/*
 * The public face of the Garena bridge: the game activity starts it, and native code holds the one
 * IGarena instance that getInstance creates on first use, on which the native login, catalog and
 * purchase callbacks then arrive.
 */
package com.ea.eadp.garena;

import android.app.Activity;

public class Garena {
    private static IGarena sInstance;

    public static synchronized IGarena getInstance() {
        if (sInstance == null) {
            sInstance = new GarenaImpl();
        }
        return sInstance;
    }

    public static void Startup(Activity activity) {
        GarenaImpl.Startup(activity);
    }

    public static void setFirebaseInAppMessagingActive(boolean isActive) {
        GarenaImpl.setFirebaseInAppMessagingActive(isActive);
    }
}
