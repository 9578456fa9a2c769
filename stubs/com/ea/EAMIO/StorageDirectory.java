/*
 * Stand-in for the engine's storage-directory module (com.ea.EAMIO): it keeps the app's files
 * directory while started.
 */
package com.ea.EAMIO;

import android.app.Activity;
import android.util.Log;

public class StorageDirectory {
    private static String sFilesDir;

    public static void Startup(Activity activity) {
        sFilesDir = activity.getFilesDir().getAbsolutePath();
        Log.i("EAMIO", "Startup " + sFilesDir);
    }

    public static void Shutdown() {
        sFilesDir = null;
    }
}
