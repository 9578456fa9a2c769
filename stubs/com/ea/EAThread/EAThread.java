/*
 * Stand-in for the engine's thread module (com.ea.EAThread), which native code uses to create
 * Java-attached threads.
 */
package com.ea.EAThread;

import android.util.Log;

public class EAThread {
    public static void Init() {
        Log.i("EAThread", "Init");
    }
}
