/*
 * Stand-in for Google Sign-In's sign-in screen (play-services-auth): the player signs in at once
 * and the screen returns an ID token for the server client id it was asked for. A test can set
 * outcome to "cancel" or "fail" for the next sign-ins.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_STATUS = "status";

    public static String outcome = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (outcome.equals("cancel")) {
            setResult(RESULT_CANCELED);
        } else if (outcome.equals("fail")) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_FAILED));
        } else {
            String clientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, "google.player@" + clientId));
        }
        finish();
    }
}
