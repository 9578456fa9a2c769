// Stand-in for DataDome's OkHttp interceptor (co.datadome.sdk.DataDomeInterceptor). With no DataDome
// service here no request is ever challenged: requests pass through unchanged, and the cookie jar
// handed in is the one used (there is no DataDome cookie to add).
package co.datadome.sdk

import android.app.Application
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.Response

class DataDomeInterceptor(application: Application, builder: DataDomeSDK.Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())

    fun getDataDomeCookieJar(cookieJar: CookieJar): CookieJar = cookieJar
}
