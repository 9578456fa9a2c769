/*
 * Command ids of the AnoSDK (anti-cheat) ioctl call; the value is the library's command number.
 */
package com.ea.eadp.garena;

enum AnoSdkRequestCmdID {
    AnoSDKCmd_CommQuery(18);

    private final int mValue;

    AnoSdkRequestCmdID(int value) {
        mValue = value;
    }

    int getValue() {
        return mValue;
    }
}
