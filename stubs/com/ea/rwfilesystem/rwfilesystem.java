/*
 * Stand-in for the engine's read-write file system module (com.ea.rwfilesystem).
 */
package com.ea.rwfilesystem;

import android.app.Activity;
import android.util.Log;

public class rwfilesystem {
    public static void Startup(Activity activity) {
        Log.i("rwfilesystem", "Startup");
    }

    public static void Shutdown() {
        Log.i("rwfilesystem", "Shutdown");
    }
}
