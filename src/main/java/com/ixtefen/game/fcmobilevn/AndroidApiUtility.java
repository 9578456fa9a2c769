/*
 * Where the game keeps its own files: the app-specific external files directory, or the internal
 * files directory when no external storage is mounted.
 */
package com.ixtefen.game.fcmobilevn;

import android.app.Activity;

import com.ea.ironmonkey.GameActivity;

import java.io.File;

public class AndroidApiUtility {
    public static String getAppFilesPath() {
        Activity activity = GameActivity.GetActivity();
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
