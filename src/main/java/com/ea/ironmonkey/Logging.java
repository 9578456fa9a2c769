/*
 * Trace and error logging for the engine's Java parts, under the game's log tag and prefixed with
 * the caller's class.
 */
package com.ea.ironmonkey;

import android.util.Log;

public class Logging {
    public static void IM_TRACE(Object caller, String message) {
        Log.v(GameActivity.TAG, caller.getClass().getName() + ": " + message);
    }

    public static void IM_ERROR(Object caller, String message) {
        Log.e(GameActivity.TAG, caller.getClass().getName() + ": " + message);
    }
}
