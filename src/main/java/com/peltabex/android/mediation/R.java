package com.peltabex.android.mediation;

public final class R {
    public static final class drawable {
        public static final int close_button_normal=0x7f020055;
        public static final int close_button_pressed=0x7f020056;
        public static final int close_button_red=0x7f020057;
    }
    public static final class id {
        public static final int peltabex_marketing_content_view_close_button=0x7f0b0093;
        public static final int peltabex_marketing_content_view_web_view=0x7f0b0092;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0c0003;
    }
    public static final class layout {
        public static final int peltabex_activity_billboard_management=0x7f030039;
        public static final int peltabex_fragment_billboard=0x7f03003a;
        public static final int peltabex_marketing_content_view=0x7f03003b;
    }
    public static final class raw {
        public static final int configurator_config=0x7f050000;
        public static final int dispatcher_config=0x7f050001;
        public static final int test123=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f060049;
        public static final int common_google_play_services_unknown_issue = 0x7F060031;
        public static final int peltabex_sdk_build=0x7f060056;
        public static final int peltabex_sdk_version=0x7f060057;
    }
    public static final class style {
        public static final int Theme_DeviceDefault_Light_Dialog_NoActionBar_PeltabexDialog = 0x7F080125;

    }
}
