/*
 * Stand-in for Firebase In-App Messaging: keeps its two switches; no message is ever shown.
 */
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging sInstance = new FirebaseInAppMessaging();

    private boolean mDataCollectionEnabled = true;
    private boolean mMessagesSuppressed = false;

    public static FirebaseInAppMessaging getInstance() {
        return sInstance;
    }

    /**
     * Stored but never read here; Firebase acts on it.
     */
    public void setAutomaticDataCollectionEnabled(boolean enabled) {
        mDataCollectionEnabled = enabled;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        mMessagesSuppressed = suppressed;
    }

    public boolean areMessagesSuppressed() {
        return mMessagesSuppressed;
    }
}
