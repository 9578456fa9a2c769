/*
 * Stand-in for the engine's audio module (com.ea.EAAudioCore), whose output runs in native code:
 * it only keeps whether audio is started and with how many channels.
 */
package com.ea.EAAudioCore;

import android.app.Activity;
import android.util.Log;

public class AndroidEAAudioCore {
    private static int sChannels = 0;

    public static void Startup(Activity activity, int channels) {
        sChannels = channels;
        Log.i("EAAudioCore", "Startup channels=" + channels);
    }

    public static void Shutdown() {
        if (sChannels != 0) {
            Log.i("EAAudioCore", "Shutdown");
        }
        sChannels = 0;
    }
}
