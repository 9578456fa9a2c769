package com.ixtefen.sdk.android.datadome

/**
 * Hears of the DataDome captcha while it is shown.
 */
interface OnDataDomeListener {
    fun onCaptchaShown() {}

    fun onCaptchaDismissed() {}
}
