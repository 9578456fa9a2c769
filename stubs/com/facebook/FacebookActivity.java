/*
 * Stand-in for the Facebook SDK's login screen (facebook-core): the player logs in at once and the
 * screen returns an access token for the permissions it was asked for. A test can set outcome to
 * "cancel" or "fail" for the next logins.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    public static String outcome = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (outcome.equals("cancel")) {
            setResult(RESULT_CANCELED);
        } else if (outcome.equals("fail")) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "login failed"));
        } else {
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            String token = "fb.player:" + String.join(",", permissions == null ? new ArrayList<>() : permissions);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, token));
        }
        finish();
    }
}
