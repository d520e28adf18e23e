package ai.prileno.keyboard.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_background = 2131296257;
        public static int ic_launcher_foreground = 2131296258;

        private mipmap() {}
    }

    public static final class xml {
        public static int method = 2131558400;
        public static int update_file_paths = 2131558401;

        private xml() {}
    }

    public static final class id {
        public static int help_reply_clear_source_action = 2131099692;
        public static int keyboard_candidate_binding = 2131099700;
        public static int keyboard_key_press_cleanup = 2131099701;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131361796;
        public static int ime_name = 2131361804;
        public static int keyboard_reconnecting = 2131361805;
        public static int sentry_dist = 2131361806;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        public static int AppThemeDark = 2131427329;
        public static int AppThemeLight = 2131427330;
        public static int PhotoPickerProxyTheme = 2131427331;

        private style() {}
    }

    public static final class drawable {
        public static int app_icon_preview = 2131034112;
        public static int ic_auth_code_key = 2131034113;
        public static int ic_home_stat_accepted = 2131034120;
        public static int ic_home_stat_calendar = 2131034121;
        public static int ic_home_stat_generated = 2131034122;
        public static int ic_home_stat_timer = 2131034123;
        public static int ic_keyboard_arrow_down = 2131034124;
        public static int ic_keyboard_arrow_left = 2131034125;
        public static int ic_keyboard_arrow_up = 2131034126;
        public static int ic_keyboard_caps_lock = 2131034127;
        public static int ic_keyboard_check = 2131034128;
        public static int ic_keyboard_check_circle = 2131034129;
        public static int ic_keyboard_close = 2131034130;
        public static int ic_keyboard_delete = 2131034131;
        public static int ic_keyboard_emoji = 2131034132;
        public static int ic_keyboard_gear = 2131034133;
        public static int ic_keyboard_keyboard = 2131034134;
        public static int ic_keyboard_language_chinese = 2131034135;
        public static int ic_keyboard_language_english = 2131034136;
        public static int ic_keyboard_language_toggle_chinese = 2131034137;
        public static int ic_keyboard_language_toggle_english = 2131034138;
        public static int ic_keyboard_photo = 2131034139;
        public static int ic_keyboard_plus = 2131034140;
        public static int ic_keyboard_refresh = 2131034141;
        public static int ic_keyboard_search = 2131034142;
        public static int ic_keyboard_send = 2131034143;
        public static int ic_keyboard_settings_crown = 2131034144;
        public static int ic_keyboard_settings_feedback = 2131034145;
        public static int ic_keyboard_settings_punctuation = 2131034146;
        public static int ic_keyboard_shift = 2131034147;
        public static int ic_keyboard_sparkles = 2131034148;
        public static int ic_keyboard_swap_horizontal = 2131034149;
        public static int ic_keyboard_swap_vertical = 2131034150;
        public static int ic_keyboard_text_bubble = 2131034151;
        public static int ic_keyboard_visibility = 2131034152;
        public static int ic_onboarding_settings_search = 2131034153;
        public static int ic_onboarding_settings_wireless = 2131034154;
        public static int ic_paywall_back = 2131034155;
        public static int ic_phrase_library_group = 2131034156;
        public static int ic_phrase_library_tag = 2131034157;
        public static int ic_settings_checklist = 2131034158;
        public static int ic_settings_document = 2131034159;
        public static int ic_settings_shield = 2131034160;
        public static int ic_settings_trash = 2131034161;
        public static int ic_tab_home = 2131034162;
        public static int ic_tab_settings = 2131034163;
        public static int ic_template_visibility_off = 2131034164;
        public static int paywall_avatar_1 = 2131034178;
        public static int paywall_avatar_2 = 2131034179;
        public static int paywall_avatar_3 = 2131034180;
        public static int paywall_avatar_4 = 2131034181;
        public static int paywall_avatar_5 = 2131034182;
        public static int paywall_avatar_6 = 2131034183;
        public static int paywall_avatar_7 = 2131034184;
        public static int paywall_avatar_8 = 2131034185;
        public static int paywall_avatar_9 = 2131034186;
        public static int paywall_bubble = 2131034187;
        public static int paywall_romantic_arrow1 = 2131034188;
        public static int paywall_romantic_arrow2 = 2131034189;
        public static int paywall_romantic_badge1 = 2131034190;
        public static int paywall_romantic_badge2 = 2131034191;
        public static int paywall_romantic_badge3 = 2131034192;
        public static int paywall_romantic_card_month = 2131034193;
        public static int paywall_romantic_card_year = 2131034194;
        public static int paywall_romantic_header = 2131034195;
        public static int paywall_romantic_header_spark = 2131034196;
        public static int paywall_romantic_hero = 2131034197;
        public static int paywall_romantic_keyboard = 2131034198;
        public static int paywall_romantic_panel = 2131034199;
        public static int paywall_romantic_price_lifetime = 2131034200;
        public static int paywall_romantic_price_monthly = 2131034201;
        public static int paywall_romantic_price_weekly = 2131034202;
        public static int paywall_romantic_price_weekly_standard = 2131034203;
        public static int paywall_romantic_price_yearly = 2131034204;
        public static int paywall_romantic_retention_burst = 2131034205;
        public static int paywall_romantic_retention_button = 2131034206;
        public static int paywall_romantic_retention_card_top = 2131034207;
        public static int paywall_romantic_retention_close = 2131034208;
        public static int paywall_romantic_retention_continue = 2131034209;
        public static int paywall_romantic_retention_drop_arrow = 2131034210;
        public static int paywall_romantic_retention_emoji = 2131034211;
        public static int paywall_romantic_retention_keyboard = 2131034212;
        public static int paywall_romantic_retention_lightning = 2131034213;
        public static int paywall_romantic_retention_original_price_card = 2131034214;
        public static int paywall_romantic_retention_price_card = 2131034215;
        public static int paywall_romantic_retention_price_card_overlay = 2131034216;
        public static int paywall_romantic_retention_special = 2131034217;
        public static int paywall_romantic_retention_title = 2131034218;
        public static int paywall_romantic_scan_frame = 2131034219;
        public static int paywall_romantic_scan_icon = 2131034220;
        public static int paywall_romantic_title = 2131034221;
        public static int paywall_romantic_title_lifetime = 2131034222;
        public static int paywall_romantic_title_monthly = 2131034223;
        public static int paywall_romantic_title_weekly = 2131034224;
        public static int paywall_romantic_title_yearly = 2131034225;
        public static int paywall_standard_card_month = 2131034226;
        public static int paywall_standard_card_year = 2131034227;
        public static int paywall_standard_hero_title = 2131034228;
        public static int paywall_standard_keyboard_hero = 2131034229;
        public static int paywall_standard_not_open = 2131034230;
        public static int paywall_standard_tile1 = 2131034231;
        public static int paywall_standard_tile2 = 2131034232;
        public static int paywall_standard_tile3 = 2131034233;
        public static int paywall_standard_tile4 = 2131034234;
        public static int settings_crown = 2131034239;
        public static int settings_mascot = 2131034240;

        private drawable() {}
    }
}
