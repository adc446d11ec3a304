package com.peltabex.android.marketplace;

public final class R {
    public static final class raw {
        public static final int configurator_config=0x7f050000;
        public static final int dispatcher_config=0x7f050001;
    }
    public static final class string {
        public static final int peltabex_sdk_build=0x7f060056;
        public static final int peltabex_sdk_version=0x7f060057;
    }
}
