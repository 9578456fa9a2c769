/*
 * Maps each login platform name to its numeric id. PlatformType.getName searches these entries by
 * value, so each value must agree with the matching constant in PlatformType.
 */
package com.ixtefen.sdk.android.model

internal enum class PlatformName(
    val value: Int,
) {
    UNKNOWN(0),
    GARENA(1),
    FACEBOOK(3),
    GUEST(4),
    VK(5),
    LINE(6),
    HUAWEI(7),
    GOOGLE(8),
    WECHAT(9),
    TWITTER(11),
    EMAIL(13),
    GOOGLE_PLAY_GAMES(14),
    TIKTOK(15),
    YOUTUBE(16),
    /**
     * getName returns this name for 17, not USERNAME_PASSWORD.
     */
    USERNAME_PWD(17),
    SYSTEM(-1),
    WHATSAPP(-3),
    TELEGRAM(-4),
    INSTAGRAM(-5),
    APPLE(10),
    TAPTAP(31),
    BILIBILI(32),
    HAO_YOU_KUAI_BAO(33),
    MOBILE_NUMBER(21),
    XIAO_MI(22),
    HUAWEI_CN(23),
    OPPO(24),
    VIVO(25),
    HONOR(26),
    DOUYIN(-6),
    KUAISHOU(-7),
}
