/*
 * Stores the login auth token as JSON in a SharedPreferences file chosen per login scenario, and
 * passes every Storage call through to a SharedPrefStorage opened on that file. The companion's
 * build overloads pick the file name from a LoginScenario or from LoginParams. getToken and
 * saveToken convert between an AuthToken and the JSON string kept under a single key.
 */
package com.ixtefen.sdk.android.login.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import com.ixtefen.sdk.android.storage.SharedPrefStorage
import com.ixtefen.sdk.android.storage.Storage
import java.util.concurrent.TimeUnit

/**
 * Persistent storage for the login module. According to the [LoginScenario], this storage creates
 * the corresponding SharedPreferences.
 */
class LoginSharedPref private constructor(sharePrefFileName: String) : Storage {

    /**
     * These names are getters rather than stored values, so the prefix from MSDK is read again
     * each time a name is needed.
     */
    companion object {
        private val DEFAULT_FILE_NAME
            get() = "${MSDK.getStorageNamePrefix()}.token_cache"

        private val BIND_CACHE_FILE_NAME
            get() = "${MSDK.getStorageNamePrefix()}.bind_token"

        private val PLATFORM_BIND_CACHE_FILE_NAME
            get() = "${MSDK.getStorageNamePrefix()}.app_platform_bind_token"

        private val ACCOUNT_SWAP_CACHE_FILE_NAME
            get() = "${MSDK.getStorageNamePrefix()}.account_swap_token"

        private val TOKEN_KEY get() = "${MSDK.getStorageNamePrefix()}.token"

        /**
         * NORMAL and GUEST_SWAP both map to the bind-token file, so a token saved under one of
         * these scenarios is visible to the other.
         */
        fun build(loginScenario: LoginScenario): LoginSharedPref {
            return when (loginScenario) {
                LoginScenario.NORMAL -> LoginSharedPref(BIND_CACHE_FILE_NAME)
                LoginScenario.APP_PLATFORM_BIND -> LoginSharedPref(PLATFORM_BIND_CACHE_FILE_NAME)
                LoginScenario.ACCOUNT_SWAP -> LoginSharedPref(ACCOUNT_SWAP_CACHE_FILE_NAME)
                LoginScenario.GUEST_SWAP -> LoginSharedPref(BIND_CACHE_FILE_NAME)
            }
        }

        /**
         * Params that are not a LoginScenarioCarrier, including null, fall back to the default
         * token-cache file.
         */
        fun build(loginParams: LoginParams? = null): LoginSharedPref {
            return (loginParams as? LoginScenarioCarrier)?.let { build(it.loginScenario) }
                ?: LoginSharedPref(DEFAULT_FILE_NAME)
        }
    }

    private val storage: Storage = SharedPrefStorage(sharePrefFileName)

    fun getToken(): AuthToken? {
        val gson = GsonFactory.gson
        val tokenString = this.read(TOKEN_KEY)
        var token: AuthToken? = null
        // An absent value, an empty value and JSON that Gson cannot parse all yield null, so
        // callers never see a parse exception.
        if (!tokenString.isNullOrEmpty()) {
            token = try {
                gson.fromJson(tokenString, AuthToken::class.java)
            } catch (_: Exception) {
                null
            }
        }
        return token
    }

    fun saveToken(token: AuthToken?) {
        // Passing null removes the stored token instead of writing an empty value.
        if (token == null) {
            delete(TOKEN_KEY)
            return
        }
        val gson = GsonFactory.gson
        write(TOKEN_KEY, gson.toJsonOrEmpty(token))
    }

    // Marks the stored token as inspected now.
    fun saveLastTokenInspectTime() {
        val token = getToken() ?: return
        token.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        saveToken(token)
    }

    override fun clear() = storage.clear()

    override fun delete(vararg keys: String) = storage.delete(*keys)

    override fun read(key: String): String? = storage.read(key)
    override fun read(): Map<String, String> = storage.read()

    override fun write(key: String, value: String): Boolean = storage.write(key, value)

    override fun write(map: Map<String, String>): Boolean = storage.write(map)

}
