/*
 * Stand-in for the native side of GarenaImpl (libFIFAMobileNeon and the AnoSDK in libanogs):
 * records each callback and AnoSDK call, and answers isProdBuild with the build kind a run or a
 * test sets (a test build unless told otherwise).
 */
package com.ixtefen.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ea.eadp.garena.GarenaImpl")
public class ShadowGarenaImpl {
    /**
     * Static and not reset by NativeCalls.clear, so a value set in one test carries into the next
     * unless reset.
     */
    public static boolean prodBuild = false;

    /**
     * The query is recorded before the set build kind is returned.
     */
    @Implementation protected static boolean isProdBuild() {
        NativeCalls.record("isProdBuild");
        return prodBuild;
    }

    @Implementation protected static void onAnoSDKSetUserInfo(int entryId, String openId) { NativeCalls.record("onAnoSDKSetUserInfo", entryId, openId); }
    @Implementation protected static void onAnoSDKInitEx(int gameId, String secret) { NativeCalls.record("onAnoSDKInitEx", gameId, secret); }
    @Implementation protected static void onAnoSDKIoctl(int cmdId, String cmd) { NativeCalls.record("onAnoSDKIoctl", cmdId, cmd); }
    @Implementation protected static void onAnoSDKPause() { NativeCalls.record("onAnoSDKPause"); }
    @Implementation protected static void onAnoSDKResume() { NativeCalls.record("onAnoSDKResume"); }

    @Implementation protected void onLoginCallback(long holder, int status, String msg) { NativeCalls.record("onLoginCallback", holder, status, msg); }
    @Implementation protected void onPurchaseCallback(long holder, int status, String msg) { NativeCalls.record("onPurchaseCallback", holder, status, msg); }
    @Implementation protected void onRefreshCatalogCallback(long holder, int status, String msg) { NativeCalls.record("onRefreshCatalogCallback", holder, status, msg); }
    @Implementation protected static void onGetGuestBindingTokenCallback(long holder, int status, String msg) { NativeCalls.record("onGetGuestBindingTokenCallback", holder, status, msg); }
    @Implementation protected static void onGarenaWebViewClosed(int webViewId) { NativeCalls.record("onGarenaWebViewClosed", webViewId); }
    @Implementation protected static void onFirebasePushNotificationCallback(String eventName, String navlink) { NativeCalls.record("onFirebasePushNotificationCallback", eventName, navlink); }
    @Implementation protected static void onGarenaWebMatchMessage(String messageJson) { NativeCalls.record("onGarenaWebMatchMessage", messageJson); }
}
