/*
 * Stand-in for the engine's file I/O module (com.ea.EAIO): it keeps the asset manager native file
 * access would read from.
 */
package com.ea.EAIO;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

public class EAIO {
    private static AssetManager sAssets;

    public static void Startup(Activity activity) {
        sAssets = activity.getAssets();
        Log.i("EAIO", "Startup");
    }
}
