/*
 * Base for web login parameters, adding an optional page title that the web login screen shows.
 */
package com.ixtefen.sdk.android.login.web.model

import com.ixtefen.sdk.android.login.model.LoginParams

abstract class WebLoginParams @JvmOverloads constructor(
    open val pageTitle: String? = null,
    override val platformType: Int,
) : LoginParams(platformType)
