/*
 * Stand-in for the engine's metrics module (com.ea.fuel): no metrics are sent.
 */
package com.ea.fuel;

import android.app.Activity;
import android.util.Log;

public class FuelMetrics {
    public static void Startup(Activity activity) {
        Log.i("FuelMetrics", "Startup");
    }

    public static void Shutdown() {
        Log.i("FuelMetrics", "Shutdown");
    }
}
