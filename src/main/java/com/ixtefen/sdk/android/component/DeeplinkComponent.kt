package com.ixtefen.sdk.android.component

import android.app.Activity
import kotlin.reflect.KClass

/**
 * Creates new [DeeplinkComponent] to allow custom handling of MSDK deeplink by platform
 */
interface DeeplinkComponent : PlatformComponent {

    /**
     * Activity classes that receive MSDK deeplinks for this platform.
     */
    val deeplinkReceivers: Set<KClass<out Activity>>
}
