package com.ixtefen.sdk.android.log

/**
 * Reports exceptions the SDK caught, to the error log.
 */
object ExceptionReporter {

    @JvmStatic
    fun e(throwable: Throwable) {
        Logger.e(throwable)
    }
}
