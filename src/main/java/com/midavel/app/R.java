package com.midavel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;

        private color() {}
    }

    public static final class dimen {
        public static int widget_corner_radius = 0x7f06007f;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_stat_notify = 0x7f070077;
        public static int ic_widget_add = 0x7f070078;
        public static int ic_widget_refresh = 0x7f070079;
        public static int splash = 0x7f070088;
        public static int widget_background = 0x7f07008c;
        public static int widget_circle = 0x7f07008d;
        public static int widget_dot = 0x7f07008e;
        public static int widget_logo_antigravity = 0x7f07008f;
        public static int widget_logo_claude = 0x7f070090;
        public static int widget_logo_codex = 0x7f070091;
        public static int widget_logo_cursor = 0x7f070092;
        public static int widget_logo_github_copilot = 0x7f070093;
        public static int widget_logo_google = 0x7f070094;
        public static int widget_logo_openai = 0x7f070095;
        public static int widget_provider_badge = 0x7f070096;
        public static int widget_ring = 0x7f070097;

        private drawable() {}
    }

    public static final class id {
        public static int usage_provider_badge = 0x7f0800ca;
        public static int usage_provider_initial = 0x7f0800cb;
        public static int usage_provider_logo = 0x7f0800cc;
        public static int usage_provider_name = 0x7f0800cd;
        public static int usage_provider_root = 0x7f0800ce;
        public static int usage_window_bar = 0x7f0800cf;
        public static int usage_window_label = 0x7f0800d0;
        public static int usage_window_root = 0x7f0800d1;
        public static int usage_window_value = 0x7f0800d2;
        public static int widget_attention = 0x7f0800dc;
        public static int widget_bg = 0x7f0800dd;
        public static int widget_header = 0x7f0800de;
        public static int widget_new_session = 0x7f0800df;
        public static int widget_new_session_bg = 0x7f0800e0;
        public static int widget_new_session_icon = 0x7f0800e1;
        public static int widget_refresh = 0x7f0800e2;
        public static int widget_refresh_icon = 0x7f0800e3;
        public static int widget_session_dot = 0x7f0800e4;
        public static int widget_session_name = 0x7f0800e5;
        public static int widget_session_project = 0x7f0800e6;
        public static int widget_session_root = 0x7f0800e7;
        public static int widget_session_status = 0x7f0800e8;
        public static int widget_sessions_empty = 0x7f0800e9;
        public static int widget_sessions_list = 0x7f0800ea;
        public static int widget_subtitle = 0x7f0800eb;
        public static int widget_timestamp = 0x7f0800ec;
        public static int widget_title = 0x7f0800ed;
        public static int widget_usage_empty = 0x7f0800ee;
        public static int widget_usage_list = 0x7f0800ef;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int widget_footer = 0x7f0b002d;
        public static int widget_session_row = 0x7f0b002e;
        public static int widget_sessions = 0x7f0b002f;
        public static int widget_usage = 0x7f0b0030;
        public static int widget_usage_provider = 0x7f0b0031;
        public static int widget_usage_window = 0x7f0b0032;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_monochrome = 0x7f0c0003;
        public static int ic_launcher_round = 0x7f0c0004;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int gcm_defaultSenderId = 0x7f0e0038;
        public static int google_api_key = 0x7f0e0039;
        public static int google_app_id = 0x7f0e003a;
        public static int google_crash_reporting_api_key = 0x7f0e003b;
        public static int google_storage_bucket = 0x7f0e003c;
        public static int package_name = 0x7f0e003e;
        public static int project_id = 0x7f0e003f;
        public static int sealed_push_channel_name = 0x7f0e0040;
        public static int title_activity_main = 0x7f0e0043;
        public static int widget_new_session = 0x7f0e0044;
        public static int widget_open_to_sync = 0x7f0e0045;
        public static int widget_refresh = 0x7f0e0046;
        public static int widget_sessions_description = 0x7f0e0047;
        public static int widget_sessions_label = 0x7f0e0048;
        public static int widget_usage_description = 0x7f0e0049;
        public static int widget_usage_label = 0x7f0e004a;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int network_security_config = 0x7f110002;
        public static int widget_sessions_info = 0x7f110003;
        public static int widget_usage_info = 0x7f110004;

        private xml() {}
    }
}
