package com.mirerex.launcher;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034218;
        private color() {}
    }

    public static final class drawable {
        public static int bg_app_soft = 2131165305;
        public static int bg_button_raid = 2131165306;
        public static int bg_button_settings = 2131165307;
        public static int bg_button_start = 2131165308;
        public static int bg_button_stop = 2131165309;
        public static int bg_card = 2131165310;
        public static int bg_card_tinted = 2131165311;
        public static int bg_chip_blue = 2131165312;
        public static int bg_chip_green = 2131165313;
        public static int bg_console_card = 2131165314;
        public static int bg_console_pill = 2131165315;
        public static int bg_delay_input = 2131165316;
        public static int bg_settings_collapsed = 2131165317;
        public static int bg_settings_expanded = 2131165318;
        public static int ic_btn_raid = 2131165354;
        public static int ic_btn_settings = 2131165355;
        public static int ic_btn_start = 2131165356;
        public static int ic_btn_stop = 2131165357;
        public static int ic_mirerex_ball = 2131165366;
        public static int ic_launcher_foreground = 2131165368;
        public static int pija = 2131165450;
        private drawable() {}
    }

    public static final class id {
        public static int app_icon_image = 2131230796;
        public static int app_title = 2131230797;
        public static int btn_accounts = 2131230812;
        public static int btn_auto_relaunch = 2131230813;
        public static int btn_disable_automation = 2131230814;
        public static int btn_dump_logcat = 2131230815;
        public static int btn_settings = 2131230816;
        public static int btn_start = 2131230817;
        public static int btn_stop = 2131230818;
        public static int btn_teleport = 2131230819;
        public static int compatibility_badge = 2131230838;
        public static int compatibility_card = 2131230839;
        public static int console_card = 2131230842;
        public static int console_collapsed_bar = 2131230843;
        public static int console_header_bar = 2131230844;
        public static int control_buttons_card = 2131230849;
        public static int dashboard_columns = 2131230858;
        public static int dashboard_full_width = 2131230859;
        public static int dashboard_left_column = 2131230860;
        public static int dashboard_right_column = 2131230861;
        public static int dashboard_settings_root = 2131230862;
        public static int dashboard_subtitle = 2131230863;
        public static int dashboard_title = 2131230864;
        public static int delay_card = 2131230870;
        public static int delay_input = 2131230871;
        public static int mirerex_settings_summary = 2131230921;
        public static int header_row = 2131230932;
        public static int installed_version_text = 2131230948;
        public static int lat_input = 2131230956;
        public static int lng_input = 2131230967;
        public static int log_count = 2131230968;
        public static int log_count_expanded = 2131230969;
        public static int log_view = 2131230970;
        public static int main_root = 2131230972;
        public static int mode_spinner = 2131231000;
        public static int quick_actions_card = 2131231081;
        public static int script_mode_card = 2131231098;
        public static int script_supported_text = 2131231099;
        public static int scroll_view = 2131231104;
        public static int settings_collapsed_bar = 2131231119;
        public static int settings_compact_count = 2131231120;
        public static int settings_compact_text = 2131231121;
        public static int settings_expanded_panel = 2131231122;
        public static int status_text = 2131231151;
        public static int summary_area = 2131231156;
        public static int summary_watermark = 2131231157;
        public static int tv_active_account = 2131231207;
        public static int version_text = 2131231213;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_main22 = 2131427357;
        public static int activity_main4444 = 2131427358;
        public static int activity_mainold = 2131427359;
        public static int activity_mainold2 = 2131427360;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755078;
        public static int google_api_key = 2131755079;
        public static int google_app_id = 2131755080;
        public static int google_crash_reporting_api_key = 2131755081;
        public static int google_storage_bucket = 2131755082;
        public static int project_id = 2131755191;
        private string() {}
    }

    public static final class style {
        public static int Theme_MirerexLauncher = 2131821095;
        private style() {}
    }
}
