package com.peltabex.android.unitybindingmarketing;

public final class R
{
    public static final class drawable
    {
        public static final int close_button_normal = 2130837589;
        public static final int close_button_pressed = 2130837590;
        public static final int close_button_red = 2130837591;
    }

    public static final class id
    {
        public static final int peltabex_marketing_content_view_close_button = 2131427475;
        public static final int peltabex_marketing_content_view_web_view = 2131427474;
    }

    public static final class integer
    {
        public static final int google_play_services_version = 2131492867;
    }

    public static final class layout
    {
        public static final int peltabex_activity_billboard_management = 2130903097;
        public static final int peltabex_fragment_billboard = 2130903098;
        public static final int peltabex_marketing_content_view = 2130903099;
    }

    public static final class raw
    {
        public static final int configurator_config = 2131034112;
        public static final int dispatcher_config = 2131034113;
        public static final int test123 = 2131034114;
        public static final int uxm_schema = 2131034115;
    }

    public static final class string
    {
        public static final int app_name = 2131099721;
        public static final int common_google_play_services_unknown_issue = 2131099697;
        public static final int peltabex_sdk_build = 2131099734;
        public static final int peltabex_sdk_version = 2131099735;
    }

    public static final class style
    {
        public static final int Theme_DeviceDefault_Light_Dialog_NoActionBar_PeltabexDialog = 2131231013;
    }
}
