/*
 * Reads typed values from the app's manifest meta-data bundle, fetching it again from
 * PackageManagerUtils on every call, and offers one accessor per configuration key. Three private
 * readers handle integers, strings and booleans. Mandatory integer and string reads go through
 * checkDataValid, which throws IllegalStateException naming the missing key. Optional reads return
 * an empty string or a default, so their callers must handle blank results. A few accessors check
 * MSDK.configs first: one prefers its app key, and two pick a key set by environment.
 */
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.toIntOrElse
import com.ixtefen.sdk.android.model.ChannelSource

object MetaDataProvider {

    /**
     * This is the default for integer reads when the key is absent. It is negative, so it fails
     * the mandatory check in getIntegerMetadata.
     */
    const val INVALID_APPLICATION_ID = -1

    private const val MSDK_APPLICATION_ID = "com.ixtefen.sdk.applicationId"
    private const val MSDK_APPLICATION_KEY = "com.ixtefen.sdk.applicationKey"
    private const val MSDK_VARIANT_PROPERTY = "com.ixtefen.sdk.applicationVariant"
    private const val MSDK_CHANNEL_SOURCE = "com.ixtefen.sdk.ApplicationSourceId"
    private const val FACEBOOK_APPLICATION_ID = "com.facebook.sdk.ApplicationId"
    private const val TWITTER_KEY = "com.ixtefen.sdk.twitter.key"
    private const val TWITTER_SECRET = "com.ixtefen.sdk.twitter.secret"
    private const val MSDK_PUSH_APP_KEY = "com.ixtefen.sdk.push.APP_KEY"
    private const val GOOGLE_PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID"
    private const val GOOGLE_PLAY_GAMES_OAUTH_CLIENT_ID =
        "com.ixtefen.sdk.gms.games.OAUTH_CLIENT_ID"
    private const val GOOGLE_CLIENT_ID = "com.ixtefen.sdk.google_client_id"
    private const val TIKTOK_CLIENT_KEY = "com.ixtefen.sdk.tiktok_client_key"
    private const val LINE_CHANNEL_ID = "com.ixtefen.sdk.line.channelId"
    private const val USER_AGREEMENT_URL = "com.ixtefen.sdk.user_agreement_url"
    private const val PRIVACY_POLICY_URL = "com.ixtefen.sdk.privacy_policy_url"
    private const val CHILDREN_PRIVACY_POLICY_URL = "com.ixtefen.sdk.children_privacy_policy_url"
    private const val THIRD_PARTY_SDK_DISCLOSURE_URL = "com.ixtefen.sdk.third_party_sdk_disclosure_url"
    private const val PRIVACY_POLICY_NEXT_ACTIVITY = "com.ixtefen.sdk.privacy_policy_next_activity"
    private const val TAPTAP_CLIENT_ID = "com.ixtefen.sdk.taptap_client_id"
    private const val TAPTAP_CLIENT_TOKEN = "com.ixtefen.sdk.taptap_client_token"
    private const val TENCENT_CLOUD_APP_ID = "com.ixtefen.sdk.tencent_cloud_app_id"
    private const val HYKB_GAME_ID = "com.ixtefen.sdk.haoyoukuaibao.gameId"
    private const val OPPO_APP_KEY = "com.ixtefen.sdk.oppo_app_key"
    private const val OPPO_APP_SECRET = "com.ixtefen.sdk.oppo_app_secret"
    private const val IS_OFFLINE_OPPO_GAME = "com.ixtefen.sdk.is_offline_oppo_game"
    private const val HONOR_APP_ID = "com.ixtefen.sdk.honor_app_id"
    private const val HONOR_CP_ID = "com.ixtefen.sdk.honor_cp_id"
    /**
     * Unlike the other keys, this name has no package prefix, so the manifest entry must use
     * exactly this name.
     */
    private const val VIVO_APP_ID = "vivoUnionAppId"
    private const val LAUNCHER_ACTIVITY = "com.ixtefen.sdk.launcher_activity"
    private const val BILIBILI_MERCHANT_ID = "com.ixtefen.sdk.bilibili_merchant_id"
    private const val BILIBILI_APP_ID = "com.ixtefen.sdk.bilibili_app_id"
    private const val BILIBILI_SERVER_ID = "com.ixtefen.sdk.bilibili_server_id"
    private const val BILIBILI_APP_KEY = "com.ixtefen.sdk.bilibili_app_key"
    private const val ALIPAY_APP_ID = "com.ixtefen.sdk.alipay_app_id"

    private const val WECHAT_APP_ID = "com.ixtefen.sdk.wechat_app_id"
    private const val DOUYIN_CLIENT_KEY = "com.ixtefen.sdk.douyin_client_key"
    private const val TENCENT_FACE_VERIFICATION_APP_ID =
        "com.ixtefen.sdk.tencent_face_verification_app_id"
    private const val TENCENT_FACE_VERIFICATION_LICENCE =
        "com.ixtefen.sdk.tencent_face_verification_licence"
    private const val TENCENT_FACE_VERIFICATION_TEST_APP_ID =
        "com.ixtefen.sdk.tencent_face_verification_test_app_id"
    private const val TENCENT_FACE_VERIFICATION_TEST_LICENCE =
        "com.ixtefen.sdk.tencent_face_verification_test_licence"
    private const val TENCENT_FACE_VERIFICATION_DEV_APP_ID =
        "com.ixtefen.sdk.tencent_face_verification_dev_app_id"
    private const val TENCENT_FACE_VERIFICATION_DEV_LICENCE =
        "com.ixtefen.sdk.tencent_face_verification_dev_licence"

    /**
     * Uses check, so an invalid value throws IllegalStateException. The message is built only on
     * failure and names the key along with the meta-data element to add.
     */
    private fun checkDataValid(value: Boolean, metadataKey: String) {
        check(value) {
            "$metadataKey is invalid, forget to add" +
                    " <meta-data android:name=\"$metadataKey\" android:value=\"xxx\"/> in your AndroidManifest?"
        }
    }

    /**
     * Bundle.getInt returns defaultValue when the key is missing or holds a non-integer. With
     * mandatory set, any negative result throws. Example: no entry gives -1 and check(-1 >= 0)
     * fails, while an entry of 0 passes.
     */
    private fun getIntegerMetadata(
        key: String,
        defaultValue: Int = INVALID_APPLICATION_ID,
        mandatory: Boolean = true
    ): Int {
        val bundle = PackageManagerUtils.getMetaDataBundle()
        val value = bundle.getInt(key, defaultValue)
        if (mandatory) {
            checkDataValid(value >= 0, key)
        }
        return value
    }

    /**
     * A missing key becomes an empty string through orEmpty. So mandatory reads reject both absent
     * and empty values, and optional reads simply return the empty string.
     */
    private fun getStringMetadata(key: String, mandatory: Boolean = true): String {
        val bundle = PackageManagerUtils.getMetaDataBundle()
        val value = bundle.getString(key).orEmpty()
        if (mandatory) {
            checkDataValid(value.isNotEmpty(), key)
        }
        return value
    }

    /**
     * There is no mandatory check here, so an absent key reads as false, the same as an explicit
     * false.
     */
    private fun getBooleanMetadata(key: String): Boolean {
        val bundle = PackageManagerUtils.getMetaDataBundle()
        return bundle.getBoolean(key)
    }

    /**
     * Read as an integer and then turned into text, because meta-data written as digits is stored
     * as an integer that a string read would not return. The other numeric IDs below follow the
     * same pattern.
     */
    fun getAppId(): String = getIntegerMetadata(MSDK_APPLICATION_ID).toString()

    /**
     * Converts the text back to an Int through toIntOrElse. A missing or negative ID has already
     * thrown inside getAppId.
     */
    fun getAppIdInt(): Int = getAppId().toIntOrElse(INVALID_APPLICATION_ID)

    /**
     * A non-empty appKey in MSDK.configs wins. Only an empty one falls back to the mandatory
     * manifest entry.
     */
    fun getAppKey(): String {
        val appKey = MSDK.configs.appKey
        return if (appKey.isEmpty()) getStringMetadata(MSDK_APPLICATION_KEY) else appKey
    }

    fun getAppVariant(): String = getStringMetadata(MSDK_VARIANT_PROPERTY, false)

    /**
     * A missing key yields ChannelSource.GOOGLE instead of -1, and that value still goes through
     * the mandatory non-negative check.
     */
    fun getChannelSource(): Int = getIntegerMetadata(MSDK_CHANNEL_SOURCE, ChannelSource.GOOGLE)

    val appId: String
        @JvmName("appId") get() = getAppId()

    val appIdInt: Int
        @JvmName("appIdInt") get() = getAppIdInt()

    val channelSource: Int
        @JvmName("channelSource") get() = getChannelSource()

    fun getFacebookAppId(): String =
        getStringMetadata(FACEBOOK_APPLICATION_ID)

    fun getPushAppKey(): String =
        getStringMetadata(MSDK_PUSH_APP_KEY)

    fun getTwitterKey(): String =
        getStringMetadata(TWITTER_KEY)

    fun getTwitterSecret(): String =
        getStringMetadata(TWITTER_SECRET)

    /**
     * This is an optional read, so an absent key gives false instead of throwing.
     */
    fun hasGooglePlayGameAppId(): Boolean =
        getStringMetadata(GOOGLE_PLAY_GAMES_APP_ID, mandatory = false).isNotEmpty()

    fun getGooglePlayGamesClientId(): String =
        getStringMetadata(GOOGLE_PLAY_GAMES_OAUTH_CLIENT_ID)

    fun getGoogleClientId(): String =
        getStringMetadata(GOOGLE_CLIENT_ID)

    fun getTiktokClientKey(): String =
        getStringMetadata(TIKTOK_CLIENT_KEY)

    fun getLineChannelId(): String =
        getIntegerMetadata(LINE_CHANNEL_ID).toString()

    /**
     * The policy URLs below are optional and come back as an empty string when not configured.
     */
    fun getUserAgreementUrl(): String =
        getStringMetadata(USER_AGREEMENT_URL, mandatory = false)

    fun getPrivacyPolicyUrl(): String =
        getStringMetadata(PRIVACY_POLICY_URL, mandatory = false)

    fun getChildrenPrivacyPolicyUrl(): String =
        getStringMetadata(CHILDREN_PRIVACY_POLICY_URL, mandatory = false)

    fun get3rdPartySdkDisclosureUrl(): String =
        getStringMetadata(THIRD_PARTY_SDK_DISCLOSURE_URL, mandatory = false)

    fun getPrivacyPolicyNextActivity(): String =
        getStringMetadata(PRIVACY_POLICY_NEXT_ACTIVITY, mandatory = false)

    fun getTaptapClientID(): String = getStringMetadata(TAPTAP_CLIENT_ID)

    fun getTaptapClientToken(): String =
        getStringMetadata(TAPTAP_CLIENT_TOKEN)

    fun getHykbGameId(): String = getIntegerMetadata(HYKB_GAME_ID).toString()

    fun getTencentCloudAppId(): String =
        getIntegerMetadata(TENCENT_CLOUD_APP_ID).toString()

    fun getOppoAppKey(): String =
        getStringMetadata(OPPO_APP_KEY)

    fun getOppoAppSecret(): String =
        getStringMetadata(OPPO_APP_SECRET)

    fun getIsOfflineOppoGame(): Boolean =
        getBooleanMetadata(IS_OFFLINE_OPPO_GAME)

    fun getLauncherActivity(): String =
        getStringMetadata(LAUNCHER_ACTIVITY, mandatory = false)

    fun getHonorAppId(): String = getIntegerMetadata(HONOR_APP_ID).toString()

    fun getHonorCpId(): String = getStringMetadata(HONOR_CP_ID)

    /**
     * Unlike the other integer IDs, this one returns the Int itself rather than its text.
     */
    fun getVivoAppId(): Int = getIntegerMetadata(VIVO_APP_ID)

    fun getBilibiliMerchantId(): String = getIntegerMetadata(BILIBILI_MERCHANT_ID).toString()

    fun getBilibiliAppId(): String = getIntegerMetadata(BILIBILI_APP_ID).toString()

    fun getBilibiliServerId(): String = getIntegerMetadata(BILIBILI_SERVER_ID).toString()

    fun getBilibiliAppKey(): String = getStringMetadata(BILIBILI_APP_KEY)

    /**
     * Optional, unlike the app IDs around it, so an absent entry gives an empty string.
     */
    fun getAliPayAppId(): String = getStringMetadata(ALIPAY_APP_ID, mandatory = false)

    fun getWechatAppId(): String =
        getStringMetadata(WECHAT_APP_ID)

    fun getDouyinClientKey(): String =
        getStringMetadata(DOUYIN_CLIENT_KEY)


    /**
     * The when has no else branch, so it covers every Environment entry. Production and test keys
     * are mandatory, while the dev key may be absent and then yields an empty string.
     */
    fun getTencentFaceVerificationAppId(): String = when (MSDK.configs.environment) {
        MSDK.Environment.PRODUCTION -> getStringMetadata(TENCENT_FACE_VERIFICATION_APP_ID)
        MSDK.Environment.TEST -> getStringMetadata(TENCENT_FACE_VERIFICATION_TEST_APP_ID)
        MSDK.Environment.DEV -> getStringMetadata(TENCENT_FACE_VERIFICATION_DEV_APP_ID, mandatory = false)
    }

    /**
     * Chooses the licence by the same environment rule as the app ID, so both values come from the
     * same set.
     */
    fun getTencentFaceVerificationLicence(): String = when (MSDK.configs.environment) {
        MSDK.Environment.PRODUCTION -> getStringMetadata(TENCENT_FACE_VERIFICATION_LICENCE)
        MSDK.Environment.TEST -> getStringMetadata(TENCENT_FACE_VERIFICATION_TEST_LICENCE)
        MSDK.Environment.DEV -> getStringMetadata(TENCENT_FACE_VERIFICATION_DEV_LICENCE, mandatory = false)
    }

}
