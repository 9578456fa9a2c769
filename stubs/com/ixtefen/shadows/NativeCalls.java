/*
 * Stand-in for the native game's side of the JNI calls (libFIFAMobileNeon, libanogs): the shadows
 * in this package hand each call that reaches native code to record, which logs it under the tag
 * "native" and keeps it, in order, for a run or a test to read.
 */
package com.ixtefen.shadows;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> sCalls = new ArrayList<>();

    private NativeCalls() {
    }

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        call.append(')');
        synchronized (sCalls) {
            sCalls.add(call.toString());
        }
        Log.i("native", call.toString());
    }

    /** The calls so far, oldest first, each as name(arg, arg). */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<>(sCalls);
        }
    }

    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }
}
