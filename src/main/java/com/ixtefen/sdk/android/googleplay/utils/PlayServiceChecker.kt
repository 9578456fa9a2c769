/*
 * Instantiable checker that forwards every SystemServiceChecker call to the
 * GooglePlayServiceChecker singleton.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.app.SystemServiceChecker

class PlayServiceChecker : SystemServiceChecker by GooglePlayServiceChecker
