package ru.fenvolia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f040008;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int textit_red = 0x7f020008;
        public static int textit_red_deep = 0x7f020009;
        public static int textit_navy = 0x7f020006;
        public static int textit_navy_deep = 0x7f020007;
        public static int white = 0x7f02000c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int tab_recordings = 0x7f090071;
        public static int tab_site = 0x7f090072;
        public static int recording_notification_channel = 0x7f090052;
        public static int recording_notification_title = 0x7f090055;
        public static int recording_notification_text = 0x7f090054;
        public static int recording_notification_stop = 0x7f090053;
        public static int recording_screen_title = 0x7f09005a;
        public static int recording_screen_stop = 0x7f090059;
        public static int recording_screen_uploading = 0x7f09005b;
        public static int recording_screen_error = 0x7f090056;
        public static int recording_screen_retry = 0x7f090058;
        public static int recording_screen_paused_hint = 0x7f090057;
        public static int recording_default_title = 0x7f090050;
        public static int recording_meeting_title_template = 0x7f090051;
        public static int permission_rationale = 0x7f09004d;
        public static int permission_grant = 0x7f09004c;
        public static int recordings_list_empty = 0x7f090060;
        public static int recordings_list_error = 0x7f090061;
        public static int recordings_list_retry = 0x7f090062;
        public static int recordings_list_start_error = 0x7f090063;
        public static int settings_open = 0x7f090068;
        public static int settings_back = 0x7f090065;
        public static int settings_network_check_title = 0x7f090067;
        public static int settings_network_check_hint = 0x7f090066;
        public static int recordings_list_badge_uploading = 0x7f09005f;
        public static int recordings_list_badge_synced = 0x7f09005e;
        public static int recordings_list_badge_local = 0x7f09005c;
        public static int recordings_list_badge_server = 0x7f09005d;
        public static int settings_theme_title = 0x7f09006c;
        public static int settings_theme_light = 0x7f09006a;
        public static int settings_theme_dark = 0x7f090069;
        public static int settings_theme_system = 0x7f09006b;
        public static int settings_title = 0x7f09006d;
    }

    public static final class style {
        private style() {}
        public static int Theme_Textit = 0x7f0a0008;
    }
}
