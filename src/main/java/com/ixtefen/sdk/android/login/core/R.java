package com.ixtefen.sdk.android.login.core;

public final class R {
    private R() {}

    public static final class raw {
        public static int login_core_keep = 2131558406;

        private raw() {}
    }
}
