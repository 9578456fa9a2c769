/*
 * Builds copies of a Retrofit whose OkHttp client carries a DataDome interceptor and cookie jar,
 * and runs service calls so that they yield a Result. When the object is created, it registers an
 * activity lifecycle hook that makes the DataDome captcha web view transparent.
 */
package com.ixtefen.sdk.android.datadome

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView

import co.datadome.sdk.CaptchaActivity

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.UserAgentInterceptor
import com.ixtefen.sdk.android.lifecycle.NoOpActivityLifecycleCallbacks
import com.ixtefen.sdk.android.runCatchingError

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit

internal object DataDomeApiManager {

  private const val FORCE_USER_AGENT = "BLOCKUA"

  /**
   * Runs on first access of the object, so the hook exists only after the manager is first used.
   */
  init {
    // Render the DataDome captcha web view with a transparent background.
    MSDK.application.registerActivityLifecycleCallbacks(
      object : NoOpActivityLifecycleCallbacks() {
        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
          super.onActivityPostCreated(activity, savedInstanceState)
          if (activity is CaptchaActivity) {
            // Null when the view is absent, hence the safe calls below.
            val captchaView = activity.findViewById<WebView?>(co.datadome.sdk.R.id.captcha_view)
            captchaView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            captchaView?.setBackgroundColor(Color.TRANSPARENT)
            captchaView?.setBackgroundResource(android.R.color.transparent)
          }
        }
      }
    )
  }

  /**
   * Creates service T from this Retrofit and runs block on it inside runCatchingError, which
   * yields the Result.
   */
  suspend inline fun <reified T, R> Retrofit.request(noinline block: suspend T.() -> R): Result<R> =
    runCatchingError { create(T::class.java).block() }

  /**
   * Runs block on service T of a DataDome copy of [retrofit].
   */
  @JvmName("requestWithDataDome")
  suspend inline fun <reified T, R> request(retrofit: Retrofit, noinline block: suspend T.() -> R): Result<R> =
    retrofit.buildDataDomeRetrofit(null).request(block)

  fun Retrofit.buildDataDomeRetrofit(
    dataDomeListener: OnDataDomeListener?,
    forceEnable: Boolean = false,
  ): Retrofit {
    // Assumes the call factory is an OkHttpClient; any other factory makes this cast throw.
    val client = callFactory() as OkHttpClient
    val dataDomeInterceptor = DataDome(false, dataDomeListener).interceptor()
    val dataDomeCookieJar = dataDomeInterceptor?.getDataDomeCookieJar(client.cookieJar)
    return buildList<Interceptor?> {
        // With forceEnable, the fixed user agent is added ahead of the DataDome interceptor, so it
        // runs first.
        if (forceEnable) {
          add(UserAgentInterceptor(userAgent = FORCE_USER_AGENT))
        }
        add(dataDomeInterceptor)
      }
      .filterNotNull()
      .let { interceptors ->
        newBuilder()
          .client(
            client
              .newBuilder()
              .apply {
                // Keeps the client's own cookie jar when no DataDome cookie jar is available.
                if (dataDomeCookieJar != null) {
                  cookieJar(dataDomeCookieJar)
                }
                // These are appended after the client's existing interceptors, and the original
                // client and Retrofit stay unchanged.
                interceptors().addAll(interceptors)
              }
              .build()
          )
          .build()
      }
  }
}
