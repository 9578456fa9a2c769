/*
 * The CPU facts the game library needs before it is loaded: the ABIs the device runs and the
 * feature flags the kernel reports in /proc/cpuinfo. NEON is part of every ARMv8 CPU (arm64-v8a);
 * on a 32-bit ARM CPU (armeabi-v7a) it is present only when the kernel lists the neon feature.
 */
package com.ixtefen.game.fcmobilevn;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class DeviceMetrics {
    private static final String TAG = "DeviceMetrics";

    private static String[] sAbis = new String[0];
    private static String sCpuFeatures = "";

    static void initCpuMetrics() {
        sAbis = Build.SUPPORTED_ABIS;
        sCpuFeatures = "";
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Features")) {
                    sCpuFeatures = line.substring(line.indexOf(':') + 1).trim();
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read /proc/cpuinfo: " + e.getMessage());
        }
        Log.i(TAG, "ABIs " + Arrays.toString(sAbis) + ", CPU features: " + sCpuFeatures);
    }

    static boolean isNeonSupported() {
        for (String abi : sAbis) {
            if ("arm64-v8a".equals(abi)) {
                return true;
            }
            if ("armeabi-v7a".equals(abi) && Arrays.asList(sCpuFeatures.split("\\s+")).contains("neon")) {
                return true;
            }
        }
        return false;
    }
}
