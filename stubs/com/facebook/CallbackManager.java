/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-core): routes a Facebook screen's
 * result to the login callback registered with it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new Impl();
        }
    }

    final class ActivityResultParameters {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public ActivityResultParameters(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    final class Impl implements CallbackManager {
        public ResultHandler handler;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Ignores requestCode, so any result goes to the one handler; Facebook's manager
            // dispatches by request code.
            if (handler == null) return false;
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }
}
