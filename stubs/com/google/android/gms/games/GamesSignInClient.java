/*
 * Stand-in for Play Games Services v2's GamesSignInClient (play-services-games-v2): the player
 * signs in at once, and a server client id is granted a one-time auth code for that player. A test
 * can set outcome to "cancel" (the player stays signed out) or "fail" for the next sign-ins.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public static String outcome = "success";

    GamesSignInClient() {}

    public Task<AuthenticationResult> signIn() {
        if (outcome.equals("fail")) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        return Tasks.forResult(new AuthenticationResult(!outcome.equals("cancel")));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return Tasks.forResult("pgs.player@" + serverClientId);
    }
}
