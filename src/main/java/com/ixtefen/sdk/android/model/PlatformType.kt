/*
 * Declares the integer ids for login platforms as constants, together with an IntDef annotation,
 * so that lint can flag Int values outside this set wherever the annotation is applied.
 */
package com.ixtefen.sdk.android.model

import androidx.annotation.IntDef

/**
 * SOURCE retention leaves the annotation out of compiled code, so it only serves static checks.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE,
)
/**
 * Each constant in the companion must also be listed here, or lint rejects it at annotated sites.
 */
@IntDef(
    PlatformType.UNKNOWN,
    PlatformType.GARENA,
    PlatformType.FACEBOOK,
    PlatformType.GUEST,
    PlatformType.VK,
    PlatformType.LINE,
    PlatformType.HUAWEI,
    PlatformType.GOOGLE,
    PlatformType.WECHAT,
    PlatformType.TWITTER,
    PlatformType.EMAIL,
    PlatformType.GOOGLE_PLAY_GAMES,
    PlatformType.TIKTOK,
    PlatformType.YOUTUBE,
    PlatformType.USERNAME_PASSWORD,
    PlatformType.SYSTEM,
    PlatformType.WHATSAPP,
    PlatformType.TELEGRAM,
    PlatformType.INSTAGRAM,
    PlatformType.APPLE,
    PlatformType.TAPTAP,
    PlatformType.BILIBILI,
    PlatformType.HAO_YOU_KUAI_BAO,
    PlatformType.MOBILE_NUMBER,
    PlatformType.XIAO_MI,
    PlatformType.HUAWEI_CN,
    PlatformType.OPPO,
    PlatformType.VIVO,
    PlatformType.HONOR,
    PlatformType.DOUYIN,
    PlatformType.KUAISHOU,
)
annotation class PlatformType {
    companion object {
        /**
         * Does a linear search over PlatformName entries, and a null or unmatched id gives an
         * empty string. For example, 17 gives USERNAME_PWD, so names can differ from these
         * constants.
         */
        fun getName(platformType: Int?): String = PlatformName.entries.find { it.value == platformType }?.name ?: ""

        const val UNKNOWN = 0

        const val GARENA = 1

        const val FACEBOOK = 3

        const val GUEST = 4

        const val VK = 5

        const val LINE = 6

        const val HUAWEI = 7

        const val GOOGLE = 8

        const val WECHAT = 9

        const val TWITTER = 11

        const val EMAIL = 13

        const val GOOGLE_PLAY_GAMES = 14

        const val TIKTOK = 15

        const val YOUTUBE = 16

        const val USERNAME_PASSWORD = 17

        /**
         * Ids are not contiguous and some are negative, and no constant uses 2, 12 or -2.
         */
        const val SYSTEM = -1

        const val WHATSAPP = -3

        const val TELEGRAM = -4

        const val INSTAGRAM = -5

        const val APPLE = 10

        const val TAPTAP = 31

        const val BILIBILI = 32

        const val HAO_YOU_KUAI_BAO = 33

        const val MOBILE_NUMBER = 21

        const val XIAO_MI = 22

        const val HUAWEI_CN = 23

        const val OPPO = 24

        const val VIVO = 25

        const val HONOR = 26

        const val DOUYIN = -6

        const val KUAISHOU = -7
    }
}
