/*
 * Google Play Games login for platform type 14: the player signs in to Play Games, the game's
 * server client is granted a one-time auth code, and that code is exchanged for an SDK token. A
 * player who does not sign in has cancelled.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import com.google.android.gms.games.PlayGames
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.pgs.api.PlayGamesApi
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlayGamesAuthHandler(
    private val activity: Activity,
) : ThirdPartyAuthHandler(activity) {

    override val platformType: Int = PlatformType.GOOGLE_PLAY_GAMES

    override fun authorize(loginParams: LoginParams) {
        launch(Dispatchers.Main.immediate) {
            val client = PlayGames.getGamesSignInClient(activity)
            val signIn = client.signIn().await(LoginError.LOGIN_FAILED)
            if (signIn is Result.Failure) {
                callback?.onResult(signIn)
                return@launch
            }
            if (!(signIn as Result.Success).data.isAuthenticated) {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED withCauseMessage "not signed in to Play Games"))
                return@launch
            }
            when (val code = client.requestServerSideAccess(MetaDataProvider.getGooglePlayGamesClientId(), false).await(LoginError.LOGIN_FAILED)) {
                is Result.Success -> exchangeToken(code.data)
                is Result.Failure -> callback?.onResult(code)
            }
        }
    }

    override suspend fun requestExchangeToken(
        tokenParams: StringTokenParams,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        return when (val result = PlayGamesApi.exchangeGooglePlayGamesToken(tokenParams.token, grant, scenario.value)) {
            is Result.Success -> result.data?.let { Result.Success(it) } ?: Result.Failure(LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)
            is Result.Failure -> result
        }
    }

    // Play Games keeps the player signed in to the device; there is no app session to clear.
    override suspend fun clearThirdPartySession(): Boolean = true
}
