/*
 * Keeps the activity event observers (GarenaImpl registers itself in init) and hands them the
 * activity events: created, paused and resumed come from the Application's activity callbacks,
 * which initialize hooks once; new intents and activity results are reported by the game activity
 * through the notify methods. Observers may unregister while an event is handed out.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationLifecycle {
    private static final ApplicationLifecycle sInstance = new ApplicationLifecycle();

    private final CopyOnWriteArrayList<ActivityEventHandler> mObservers = new CopyOnWriteArrayList<>();
    private Application mApplication;

    public static ApplicationLifecycle getInstance() {
        return sInstance;
    }

    /**
     * Base of the observers; every event is ignored unless overridden.
     */
    public static class ActivityEventHandler {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onNewIntent(Activity activity, Intent intent) {}
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
    }

    /**
     * Called from the game activity's onCreate: the activity being created is reported at once,
     * and later activities through the Application's callbacks, which are registered only once
     * per Application.
     */
    public void initialize(Activity activity, Bundle savedInstanceState) {
        Application application = activity.getApplication();
        if (mApplication != application) {
            mApplication = application;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity created, Bundle state) {
                    notifyActivityCreated(created, state);
                }

                @Override
                public void onActivityResumed(Activity resumed) {
                    for (ActivityEventHandler observer : mObservers) observer.onActivityResumed(resumed);
                }

                @Override
                public void onActivityPaused(Activity paused) {
                    for (ActivityEventHandler observer : mObservers) observer.onActivityPaused(paused);
                }

                @Override
                public void onActivityStarted(Activity started) {}

                @Override
                public void onActivityStopped(Activity stopped) {}

                @Override
                public void onActivitySaveInstanceState(Activity saved, Bundle outState) {}

                @Override
                public void onActivityDestroyed(Activity destroyed) {}
            });
        }
        notifyActivityCreated(activity, savedInstanceState);
    }

    public void registerActivityEventObserver(ActivityEventHandler observer) {
        mObservers.addIfAbsent(observer);
    }

    public void unregisterActivityEventObserver(ActivityEventHandler observer) {
        mObservers.remove(observer);
    }

    private void notifyActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityEventHandler observer : mObservers) observer.onActivityCreated(activity, savedInstanceState);
    }

    public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        for (ActivityEventHandler observer : mObservers) observer.onNewIntent(activity, intent);
    }

    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventHandler observer : mObservers) observer.onActivityResult(activity, requestCode, resultCode, data);
    }
}
