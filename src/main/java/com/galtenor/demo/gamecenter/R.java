package com.galtenor.demo.gamecenter;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230806;
        public static final int activity_vertical_margin = 2131230891;
    }

    public static final class id {
        public static final int action_settings = 2131493349;
    }

    public static final class layout {
        public static final int activity_main = 2130903083;
        public static final int activity_main2 = 2130903084;
    }

    public static final class menu {
        public static final int main = 2131558400;
    }

    public static final class string {
        public static final int action_settings = 2131099668;
        public static final int backup_cache = 2131099670;
        public static final int cancelproxy = 2131099671;
        public static final int check_app_compatibility = 2131099673;
        public static final int check_encryption = 2131099674;
        public static final int clear_app_data = 2131099675;
        public static final int decrypt_apk = 2131099684;
        public static final int delete_app = 2131099686;
        public static final int download_app = 2131099689;
        public static final int download_complete = 2131099690;
        public static final int download_failed = 2131099691;
        public static final int download_status_done = 2131099692;
        public static final int download_status_icon = 2131099693;
        public static final int download_status_idle = 2131099694;
        public static final int download_status_installed = 2131099695;
        public static final int download_status_interrupt = 2131099696;
        public static final int download_status_ongoing = 2131099697;
        public static final int download_status_pause = 2131099698;
        public static final int encrypt_apk = 2131099699;
        public static final int game_exit = 2131099702;
        public static final int game_starting = 2131099703;
        public static final int get_all_list = 2131099704;
        public static final int get_cached_apps = 2131099705;
        public static final int get_local_list = 2131099706;
        public static final int get_server_list = 2131099707;
        public static final int hello_world = 2131099708;
        public static final int list_empty_query_server_first = 2131099713;
        public static final int make_app_cache = 2131099714;
        public static final int not_support = 2131099717;
        public static final int proxy_test1 = 2131099718;
        public static final int proxy_test2 = 2131099719;
        public static final int quit = 2131099720;
        public static final int restore_cache = 2131099721;
        public static final int set_backup_path = 2131099723;
        public static final int setproxy = 2131099725;
        public static final int start_activity = 2131099726;
        public static final int start_game = 2131099727;
        public static final int stop_download = 2131099728;
        public static final int version_info = 2131099732;
        public static final int backup_caceh_to = 2131099669;
        public static final int make_cache_action = 2131099715;
        public static final int clear_data_action = 2131099676;
        public static final int set_backup_path_to = 2131099724;
        public static final int restore_done = 2131099722;
        public static final int dialog_yes = 2131099688;
        public static final int dialog_hint = 2131099687;
        public static final int decrypted = 2131099685;
        public static final int not_encrypted = 2131099716;
        public static final int list_empty = 2131099712;
        public static final int compatible = 2131099677;
        public static final int incompatible = 2131099711;
        public static final int encrypted = 2131099700;
        public static final int success = 2131099729;
        public static final int fail = 2131099701;
        public static final int unsupported = 2131099730;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296267;
        public static final int AppTheme = 2131296396;
        public static final int lb_Dialog_Activity = 2131296599;
        public static final int lb_Dialog_transparent = 2131296600;
        public static final int lb_activity_proxy = 2131296601;
        public static final int lb_activity_proxy_t = 2131296602;
        public static final int lb_activity_tl = 2131296603;
        public static final int main_app_theme = 2131296605;
        public static final int st_AProxy = 2131296606;
        public static final int st_AProxyT = 2131296607;
    }
}
