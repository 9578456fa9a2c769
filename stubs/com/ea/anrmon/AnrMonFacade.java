/*
 * Stand-in for the engine's ANR monitor (com.ea.anrmon): the surface callbacks mark where they
 * begin and end, so a hang inside one can be told apart; here the marks are only logged.
 */
package com.ea.anrmon;

import android.util.Log;

public class AnrMonFacade {
    private static final String TAG = "AnrMon";

    public static void NotifySurfaceCreatedBegin() { Log.v(TAG, "surfaceCreated begin"); }
    public static void NotifySurfaceCreatedEnd() { Log.v(TAG, "surfaceCreated end"); }
    public static void NotifySurfaceChangedBegin() { Log.v(TAG, "surfaceChanged begin"); }
    public static void NotifySurfaceChangedEnd() { Log.v(TAG, "surfaceChanged end"); }
    public static void NotifySurfaceDestroyedBegin() { Log.v(TAG, "surfaceDestroyed begin"); }
    public static void NotifySurfaceDestroyedEnd() { Log.v(TAG, "surfaceDestroyed end"); }
}
