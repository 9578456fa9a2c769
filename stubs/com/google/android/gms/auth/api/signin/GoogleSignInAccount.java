/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): a signed-in account and
 * the ID token it was given.
 */
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return false;
    }
}
