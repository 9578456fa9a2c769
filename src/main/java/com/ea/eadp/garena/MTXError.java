/*
 * Status codes of the catalog and purchase callbacks that GarenaImpl sends to native code.
 */
package com.ea.eadp.garena;

enum MTXError {
    MTXErrorNoError(0),
    BILLING_NOT_AVAILABLE(1),
    INTERNAL_STATE(2),
    INVALID_SKU(3),
    USER_CANCELED(4);

    private final int mCode;

    MTXError(int code) {
        mCode = code;
    }

    int getCode() {
        return mCode;
    }
}
