/*
 * Stand-in for the engine's web view module (com.ea.EAWebView): it keeps the logger the game
 * hands it for web errors; no engine web view runs here, so no error is ever logged.
 */
package com.ea.EAWebView;

import android.app.Activity;
import android.util.Log;

public class EAWebView {
    public enum ErrorType { JSERROR, HTTPERROR, SSLERROR, WEBVIEWINITERROR, OTHERWEBERROR }

    public interface FirebaseLogger {
        void Log(ErrorType error, String errorDescription, Exception exception, String webViewUserAgent);
    }

    private static FirebaseLogger sLogger;

    public static void Startup(Activity activity) {
        Log.i("EAWebView", "Startup");
    }

    public static void ShutDown() {
        sLogger = null;
    }

    public static void setFirebaseLogger(FirebaseLogger logger) {
        sLogger = logger;
    }
}
