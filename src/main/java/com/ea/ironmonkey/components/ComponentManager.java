/*
 * Keeps the game components and fans every activity and surface callback out to each of them, in
 * the order they were added. Components may add or remove themselves while a callback runs (the
 * video player does), so each fan-out walks a snapshot of the list.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentManager {
    /**
     * Created when the class loads, so getInstance hands every caller this same manager and its
     * one component list.
     */
    private static final ComponentManager sInstance = new ComponentManager();

    /**
     * Each loop below iterates the array as it stood when the loop began. A component added during
     * a callback first hears the next callback, and a removed one still gets the current one.
     */
    private final CopyOnWriteArrayList<GameComponent> mComponents = new CopyOnWriteArrayList<>();

    public static ComponentManager getInstance() {
        return sInstance;
    }

    public void add(GameComponent component) {
        // Matching uses equals, so adding a component twice keeps one entry at its first position,
        // and it gets each callback once.
        mComponents.addIfAbsent(component);
    }

    public void remove(GameComponent component) {
        // Removing a component that was never added does nothing.
        mComponents.remove(component);
    }

    /**
     * Only components added before this call get the activity. If a component throws here or in
     * any loop below, the components after it miss that callback.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for (GameComponent c : mComponents) c.onCreate(activity, savedInstanceState);
    }

    public void onRestart() {
        for (GameComponent c : mComponents) c.onRestart();
    }

    public void onStart() {
        for (GameComponent c : mComponents) c.onStart();
    }

    public void onResume() {
        for (GameComponent c : mComponents) c.onResume();
    }

    public void onPause() {
        for (GameComponent c : mComponents) c.onPause();
    }

    public void onStop() {
        for (GameComponent c : mComponents) c.onStop();
    }

    public void onDestroy() {
        for (GameComponent c : mComponents) c.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        for (GameComponent c : mComponents) c.onWindowFocusChanged(hasFocus);
    }

    public void onSaveInstanceState(Bundle outState) {
        for (GameComponent c : mComponents) c.onSaveInstanceState(outState);
    }

    /**
     * Nothing is returned, so components cannot hand back an object to keep across the
     * configuration change.
     */
    public void onRetainNonConfigurationInstance() {
        for (GameComponent c : mComponents) c.onRetainNonConfigurationInstance();
    }

    /**
     * Unlike onCreate, no activity is passed, so a component that needs one keeps it from
     * onCreate.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (GameComponent c : mComponents) c.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        for (GameComponent c : mComponents) c.onNewIntent(intent);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (GameComponent c : mComponents) c.onConfigurationChanged(newConfig);
    }

    public void onBackPressed() {
        for (GameComponent c : mComponents) c.onBackPressed();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        for (GameComponent c : mComponents) c.surfaceCreated(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        for (GameComponent c : mComponents) c.surfaceChanged(holder, format, width, height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        for (GameComponent c : mComponents) c.surfaceDestroyed(holder);
    }

    /**
     * The extra object is passed on unchecked and unchanged; each component decides whether it
     * applies.
     */
    public void createSurface(SurfaceView surfaceView, Object extra) {
        for (GameComponent c : mComponents) c.createSurface(surfaceView, extra);
    }
}
