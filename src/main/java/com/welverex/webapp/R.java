package com.welverex.webapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int black = 2131034146;
        public static int nav_item_checked = 2131034860;
        public static int nav_item_color = 2131034861;
        public static int nav_item_default = 2131034862;
        public static int primary = 2131034865;
        public static int primary_dark = 2131034866;
        public static int white = 2131034889;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_about = 2131165318;
        public static int ic_admin = 2131165319;
        public static int ic_back = 2131165321;
        public static int ic_cloud = 2131165330;
        public static int ic_code = 2131165331;
        public static int ic_download = 2131165332;
        public static int ic_folder = 2131165333;
        public static int ic_game = 2131165334;
        public static int ic_home = 2131165335;
        public static int ic_image = 2131165336;
        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int ic_logout = 2131165340;
        public static int ic_mail = 2131165344;
        public static int ic_note = 2131165349;
        public static int ic_refresh = 2131165350;
        public static int ic_share = 2131165352;
        public static int ic_tools = 2131165353;
        public static int login_bg = 2131165354;
        public static int nav_header_bg = 2131165413;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_default_dir = 2131230780;
        public static int action_open_in_browser = 2131230788;
        public static int action_pick_dir = 2131230789;
        public static int action_reload = 2131230790;
        public static int action_show_path = 2131230791;
        public static int actions = 2131230793;
        public static int btn_login = 2131230823;
        public static int btn_primary = 2131230824;
        public static int btn_register = 2131230825;
        public static int btn_secondary = 2131230826;
        public static int btn_send_code = 2131230827;
        public static int content = 2131230855;
        public static int drawer_layout = 2131230895;
        public static int et_code = 2131230910;
        public static int et_confirm = 2131230911;
        public static int et_email = 2131230912;
        public static int et_email_prefix = 2131230913;
        public static int et_password = 2131230914;
        public static int et_username = 2131230915;
        public static int nav_about = 2131231038;
        public static int nav_admin_web = 2131231039;
        public static int nav_downloads = 2131231040;
        public static int nav_logout = 2131231041;
        public static int nav_share = 2131231042;
        public static int nav_view = 2131231043;
        public static int progress = 2131231098;
        public static int progress_bar = 2131231099;
        public static int recycler = 2131231105;
        public static int swipe_refresh = 2131231175;
        public static int tabs = 2131231177;
        public static int toolbar = 2131231212;
        public static int tv_admin_hint = 2131231224;
        public static int tv_back_login = 2131231225;
        public static int tv_empty = 2131231226;
        public static int tv_error = 2131231227;
        public static int tv_file_name = 2131231228;
        public static int tv_progress = 2131231229;
        public static int tv_register = 2131231230;
        public static int tv_size_total = 2131231231;
        public static int tv_speed = 2131231232;
        public static int tv_status = 2131231233;
        public static int web_view = 2131231248;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_downloads = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_register = 2131427359;
        public static int item_download = 2131427378;
        public static int nav_header = 2131427430;

        private layout() {
        }
    }

    public static final class menu {
        public static int activity_main_drawer = 2131558400;
        public static int activity_main_options = 2131558401;
        public static int downloads_options = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int download_action_cancel = 2131755055;
        public static int download_action_delete = 2131755056;
        public static int download_action_open = 2131755057;
        public static int download_action_pause = 2131755058;
        public static int download_action_resume = 2131755059;
        public static int download_action_retry = 2131755060;
        public static int download_status_canceled = 2131755061;
        public static int download_status_completed = 2131755062;
        public static int download_status_failed = 2131755063;
        public static int download_status_paused = 2131755064;
        public static int download_status_pending = 2131755065;
        public static int download_status_running = 2131755066;
        public static int download_tab_active = 2131755067;
        public static int download_tab_done = 2131755068;
        public static int downloads_empty = 2131755069;
        public static int downloads_title = 2131755070;
        public static int menu_about = 2131755117;
        public static int menu_admin = 2131755118;
        public static int menu_admin_web = 2131755119;
        public static int menu_downloads = 2131755120;
        public static int menu_downloads_default_dir = 2131755121;
        public static int menu_downloads_pick_dir = 2131755122;
        public static int menu_downloads_show_path = 2131755123;
        public static int menu_logout = 2131755124;
        public static int menu_open_in_browser = 2131755125;
        public static int menu_other = 2131755126;
        public static int menu_reload = 2131755127;
        public static int menu_services = 2131755128;
        public static int menu_share = 2131755129;
        public static int navigation_drawer_close = 2131755192;
        public static int navigation_drawer_open = 2131755193;
        public static int update_action_cancel = 2131755206;
        public static int update_action_quit = 2131755207;
        public static int update_action_update = 2131755208;
        public static int update_title = 2131755209;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Welverex = 2131821095;
        public static int Theme_Welverex_NoActionBar = 2131821096;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }
}
