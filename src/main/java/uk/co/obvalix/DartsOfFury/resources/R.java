package uk.co.obvalix.DartsOfFury.resources;

public final class R {
    public static final class string {
        /**  Application id from Facebook */
        public static final int facebook_app_id = 0x7f06004b;

        public static final int fb_login_protocol_scheme = 0x7f06004c;

    }
}
