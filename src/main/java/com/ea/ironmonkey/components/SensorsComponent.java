/*
 * Listens to the accelerometer while the game is in the foreground and keeps the latest reading;
 * the listener is registered on resume and removed on pause, so no sensor runs in the background.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class SensorsComponent extends GameComponent implements SensorEventListener {
    private static final SensorsComponent sInstance = new SensorsComponent();

    private SensorManager mSensorManager;
    private final float[] mAcceleration = new float[3];

    public static SensorsComponent GetInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        if (mSensorManager == null) {
            return;
        }
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mAcceleration) {
            System.arraycopy(event.values, 0, mAcceleration, 0, mAcceleration.length);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
