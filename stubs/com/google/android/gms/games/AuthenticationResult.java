/*
 * Stand-in for Play Games Services v2's AuthenticationResult (play-services-games-v2): whether the
 * player is signed in to Play Games.
 */
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
