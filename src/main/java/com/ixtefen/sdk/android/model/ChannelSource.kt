/*
 * Marks Int values as channel source codes and holds the allowed values in its companion. Apple
 * and Google use 1 and 2, other stores use 2001 and 2002, CN device stores use 3001 to 3006, and
 * CN platforms use 3101 to 3103.
 */
package com.ixtefen.sdk.android.model


/**
 * Defines the channel source
 *
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
/**
 * With SOURCE retention the annotation is dropped at compile time, so nothing checks it at runtime
 * and any Int is accepted.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ChannelSource {
    /**
     * HUAWEI (2002) and CN_HUAWEI (3003) are separate codes, so the two stores never share a
     * value.
     */
    companion object {
        /**
         * Apple
         */
        const val APPLE = 1

        /**
         * Google
         */
        const val GOOGLE = 2

        /**
         * Samsung
         */
        const val SAMSUNG = 2001

        /**
         * Huawei
         */
        const val HUAWEI = 2002

        /**
         * CN: Android
         */
        const val CN_ANDROID = 3001

        /**
         * CN: Xiaomi
         */
        const val CN_XIAOMI = 3002

        /**
         * CN: Huawei
         */
        const val CN_HUAWEI = 3003

        /**
         * CN: Oppo
         */
        const val CN_OPPO = 3004

        /**
         * CN: Vivo
         */
        const val CN_VIVO = 3005

        /**
         * CN: Honor
         */
        const val CN_HONOR = 3006

        /**
         * CN: TapTap
         */
        const val CN_TAPTAP = 3101

        /**
         * CN: bilibili
         */
        const val CN_BILIBILI = 3102

        /**
         * CN: hykb
         */
        const val CN_HYKB = 3103
    }
}
