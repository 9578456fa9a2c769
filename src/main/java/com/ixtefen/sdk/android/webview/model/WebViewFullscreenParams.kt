/*
 * Holds the display and behaviour settings for a fullscreen WebView and carries them through a
 * Parcel. The outer class writes its two nested configs into the same parcel and then its own
 * fields, and each Creator reads values back by position. Because of this, write and read order
 * must stay identical across all three classes. Booleans travel as ints, 1 or 0, and are read back
 * as "not zero". The system bar behaviour travels by constant name.
 */
package com.ixtefen.sdk.android.webview.model

import android.os.Parcel
import android.os.Parcelable

import androidx.core.view.WindowInsetsControllerCompat

import com.ixtefen.sdk.android.BuildEnv

/**
 * The third argument to WebViewParams is always false here: it is not a constructor parameter and
 * is not parcelled.
 */
class WebViewFullscreenParams @JvmOverloads constructor(
    val systemBarConfig: SystemBarConfig = SystemBarConfig(),
    val navigationBarConfig: NavigationBarConfig = NavigationBarConfig(),
    override val zoomByGesture: Boolean = true,
    override val supportCookie: Boolean = true,
    override val autoPlayMedia: Boolean = true,
    override val jsInterfaceNames: List<String> = emptyList(),
) : WebViewParams(
    zoomByGesture,
    supportCookie,
    false,
    autoPlayMedia,
    jsInterfaceNames
) {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Layout is system bar (int, int, string), then navigation bar (seven ints), then zoom, cookie
     * and autoplay ints, then the name list. With defaults, those three ints are 1, 1, 1.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        systemBarConfig.writeToParcel(dest, flags)
        navigationBarConfig.writeToParcel(dest, flags)
        dest.writeInt(if (zoomByGesture) 1 else 0)
        dest.writeInt(if (supportCookie) 1 else 0)
        dest.writeInt(if (autoPlayMedia) 1 else 0)
        dest.writeStringList(jsInterfaceNames)
    }

    class SystemBarConfig @JvmOverloads constructor(
        val hideStatusBar: Boolean = false,
        val hideNavigationBar: Boolean = false,
        val behavior: SystemBarBehavior = SystemBarBehavior.SHOW_TRANSIENT_BARS_BY_SWIPE,
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (hideStatusBar) 1 else 0)
            dest.writeInt(if (hideNavigationBar) 1 else 0)
            // Stored by name and not by value, so the numeric values below never enter the parcel.
            dest.writeString(behavior.name)
        }

        class Creator : Parcelable.Creator<SystemBarConfig> {
            override fun createFromParcel(parcel: Parcel): SystemBarConfig {
                return SystemBarConfig(
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    SystemBarBehavior.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<SystemBarConfig?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SystemBarConfig> = Creator()
        }
    }

    /**
     * On Android 12 and above, SHOW_BARS_BY_TOUCH has value 2, the same as
     * SHOW_TRANSIENT_BARS_BY_SWIPE. Below 12 it is 0, so value alone cannot tell the two apart.
     */
    enum class SystemBarBehavior(val value: Int) {
        SHOW_BARS_BY_TOUCH(
            if (BuildEnv.Version.isAndroid12orAbove()) {
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH
        ),
        SHOW_BARS_BY_SWIPE(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE),
        SHOW_TRANSIENT_BARS_BY_SWIPE(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE),
    }

    class NavigationBarConfig @JvmOverloads constructor(
        val isOverlay: Boolean = false,
        val isHorizontal: Boolean = true,
        val openInBrowserButtonEnable: Boolean = true,
        val goBackButtonEnable: Boolean = true,
        val goForwardButtonEnable: Boolean = true,
        val closeButtonEnable: Boolean = true,
        val refreshButtonEnable: Boolean = true,
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Seven ints in declaration order, which the Creator reads positionally; adding a field
         * means changing both sides.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (isOverlay) 1 else 0)
            dest.writeInt(if (isHorizontal) 1 else 0)
            dest.writeInt(if (openInBrowserButtonEnable) 1 else 0)
            dest.writeInt(if (goBackButtonEnable) 1 else 0)
            dest.writeInt(if (goForwardButtonEnable) 1 else 0)
            dest.writeInt(if (closeButtonEnable) 1 else 0)
            dest.writeInt(if (refreshButtonEnable) 1 else 0)
        }

        class Creator : Parcelable.Creator<NavigationBarConfig> {
            override fun createFromParcel(parcel: Parcel): NavigationBarConfig {
                return NavigationBarConfig(
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<NavigationBarConfig?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<NavigationBarConfig> = Creator()
        }
    }

    class Creator : Parcelable.Creator<WebViewFullscreenParams> {

        override fun createFromParcel(parcel: Parcel): WebViewFullscreenParams {
            // Each nested creator reads its own part of the parcel first, leaving the read
            // position at zoomByGesture.
            return WebViewFullscreenParams(
                SystemBarConfig.CREATOR.createFromParcel(parcel),
                NavigationBarConfig.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.createStringArrayList()!!
            )
        }

        /**
         * Array slots start as null.
         */
        override fun newArray(size: Int): Array<WebViewFullscreenParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebViewFullscreenParams> = Creator()
    }
}
