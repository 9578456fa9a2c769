/*
 * Stand-in for AppsFlyer's event request listener (com.appsflyer.attribution).
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
