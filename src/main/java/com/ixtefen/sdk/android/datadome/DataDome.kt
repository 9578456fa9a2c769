package com.ixtefen.sdk.android.datadome

import co.datadome.sdk.DataDomeInterceptor
import co.datadome.sdk.DataDomeSDK
import co.datadome.sdk.DataDomeSDKListener
import com.ixtefen.sdk.android.MSDK

/**
 * The DataDome bot protection for the SDK's requests: an interceptor that shows DataDome's
 * captcha when the server asks for it, telling [listener].
 */
class DataDome(private val bypassAcceptHeader: Boolean, private val listener: OnDataDomeListener?) {

    fun interceptor(): DataDomeInterceptor? {
        val application = MSDK.application
        val builder = DataDomeSDK.with(application, MSDK.versionName)
            .bypassAcceptHeader(bypassAcceptHeader)
            .listener(object : DataDomeSDKListener {
                override fun onCaptchaLoaded() {
                    listener?.onCaptchaShown()
                }

                override fun onCaptchaDismissed() {
                    listener?.onCaptchaDismissed()
                }
            })
        return DataDomeInterceptor(application, builder)
    }
}
