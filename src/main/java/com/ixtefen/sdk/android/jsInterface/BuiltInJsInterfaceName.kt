/*
 * Declares the reserved JavaScript interface names and a lookup that reports whether a given name
 * is one of them. The annotation only marks places that must hold such a name, while the constants
 * live in its companion and isBuiltIn checks against the set built from them.
 */
package com.ixtefen.sdk.android.jsInterface


/**
 * All js interface names that the sdk already uses.
 * Please don't use them in your webview.
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
/**
 * SOURCE retention means the mark is dropped at compile time, so nothing enforces it at runtime;
 * callers must use isBuiltIn instead.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class BuiltInJsInterfaceName {
    companion object {
        /**
         * This interface is for querying native side api version.
         */
        const val MSDK = "msdk"

        /**
         * This interface is used for webview page to control webView. e.g: close the webView, etc.
         */
        const val MSDK_WEB_VIEW = "msdkWebView"

        /**
         * This interface is used for webview page to access native side account related capabilities.
         */
        const val MSDK_ACCOUNT = "msdkAccount"

        /**
         * This interface is used by webview page for native side announcements.
         */
        const val MSDK_ANNOUNCEMENT = "msdkAnnouncement"

        /**
         * This interface is used by the registration form webview page.
         */
        const val MSDK_REGISTRATION_FORM = "msdkRegistrationForm"

        /**
         * This interface is used by webview page for video playback.
         */
        const val WEB_VIEW_VIDEO_PLAY_HANDLER = "WebViewVideoPlayHandler"

        /**
         * Any new constant must also be added here, or isBuiltIn will report it as free to use.
         */
        private val values =
            setOf(
                MSDK,
                MSDK_WEB_VIEW,
                MSDK_ACCOUNT,
                MSDK_ANNOUNCEMENT,
                MSDK_REGISTRATION_FORM,
                WEB_VIEW_VIDEO_PLAY_HANDLER
            )

        /**
         * Exact, case-sensitive match: "msdk" counts as built in, "MSDK" does not.
         */
        fun isBuiltIn(name: String): Boolean {
            return values.contains(name)
        }
    }
}
