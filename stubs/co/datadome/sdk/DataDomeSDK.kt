// Stand-in for the DataDome Android SDK (co.datadome.sdk: DataDomeSDK.Builder, DataDomeSDKListener),
// an outside bot-protection service that cannot run here. Holds the settings the SDK gives it.
package co.datadome.sdk

import android.app.Application

interface DataDomeSDKListener {
    fun onCaptchaLoaded()

    fun onCaptchaDismissed()
}

object DataDomeSDK {
    fun with(application: Application, appVersion: String): Builder = Builder(application, appVersion)

    class Builder(val application: Application, val appVersion: String) {
        var bypassAcceptHeader: Boolean = false
            private set
        var listener: DataDomeSDKListener? = null
            private set

        fun bypassAcceptHeader(bypass: Boolean): Builder = apply { bypassAcceptHeader = bypass }

        fun listener(listener: DataDomeSDKListener): Builder = apply { this.listener = listener }
    }
}
