package com.taldazo.tmr.app;

/**
 * 应用程序资源引用类。
 * <p>提供对应用程序资源的引用，包括布局、字符串、颜色等资源。
 * </p>
 */
public final class R {

    /** 私有构造函数，防止实例化 */
    private R() {
    }

    /** 颜色资源类 */
    public static final class color {

        /** 私有构造函数，防止实例化 */
        private color() {
        }

        public static int black = 0x7f050021;
        public static int colorAccent = 0x7f050030;
        public static int colorAccentDark = 0x7f050031;
        public static int colorPrimary = 0x7f050032;
        public static int colorPrimaryDark = 0x7f050033;
        public static int colorPrimaryLight = 0x7f050034;
        public static int dialog_confirm_bg = 0x7f05005b;
        public static int dialog_confirm_btn_cancel = 0x7f05005c;
        public static int dialog_confirm_btn_confirm = 0x7f05005d;
        public static int dialog_confirm_orange_btn_cancel = 0x7f05005e;
        public static int dialog_confirm_orange_btn_confirm = 0x7f05005f;
        public static int dialog_feed_switch_bg = 0x7f050060;
        public static int dialog_feed_switch_btn_cancel = 0x7f050061;
        public static int dialog_feed_switch_btn_confirm = 0x7f050062;
        public static int divider = 0x7f050067;
        public static int error = 0x7f050068;
        public static int gray = 0x7f05006d;
        public static int green = 0x7f05006e;
        public static int light_gray = 0x7f050071;
        public static int success = 0x7f05030d;
        public static int text_primary = 0x7f050314;
        public static int text_secondary = 0x7f050315;
        public static int warning = 0x7f050318;
        public static int white = 0x7f050319;
    }

    /** 可绘制资源类 */
    public static final class drawable {

        /** 私有构造函数，防止实例化 */
        private drawable() {
        }

        public static int bg_admin_triangle = 0x7f070079;
        public static int bg_ble_dot_green = 0x7f07007a;
        public static int bg_ble_dot_red = 0x7f07007b;
        public static int bg_ble_scanning = 0x7f07007c;
        public static int bg_btn_scan = 0x7f07007d;
        public static int bg_cap_icon = 0x7f07007e;
        public static int bg_card = 0x7f07007f;
        public static int bg_circle_blue = 0x7f070080;
        public static int bg_connection_status = 0x7f070081;
        public static int bg_control_button = 0x7f070082;
        public static int bg_input_round = 0x7f070083;
        public static int bg_kb_button = 0x7f070084;
        public static int bg_login_panel = 0x7f070085;
        public static int bg_play_button = 0x7f070086;
        public static int bg_qrcode_dialog = 0x7f070087;
        public static int bg_stat_card = 0x7f070088;
        public static int bg_tag = 0x7f070089;
        public static int bg_tuiliao_photo_left = 0x7f07008a;
        public static int bg_tuiliao_photo_right = 0x7f07008b;
        public static int bg_user_triangle = 0x7f07008c;
        public static int bg_yelow_card = 0x7f07008d;
        public static int dialog_confirm_bg = 0x7f07009b;
        public static int dialog_confirm_btn_cancel = 0x7f07009c;
        public static int dialog_confirm_btn_confirm = 0x7f07009d;
        public static int dialog_confirm_orange_btn_cancel = 0x7f07009e;
        public static int dialog_confirm_orange_btn_confirm = 0x7f07009f;
        public static int dialog_feed_switch_bg = 0x7f0700a0;
        public static int dialog_feed_switch_btn_cancel = 0x7f0700a1;
        public static int dialog_feed_switch_btn_confirm = 0x7f0700a2;
        public static int dialog_round_bg = 0x7f0700a3;
        public static int ic_arrow_back = 0x7f0700a4;
        public static int ic_camera = 0x7f0700ac;
        public static int ic_chevron_left = 0x7f0700ad;
        public static int ic_chevron_right = 0x7f0700ae;
        public static int ic_close = 0x7f0700b1;
        public static int ic_launcher_background = 0x7f0700b3;
        public static int ic_launcher_foreground = 0x7f0700b4;
        public static int ic_location = 0x7f0700b5;
        public static int ic_pause = 0x7f0700bd;
        public static int ic_play = 0x7f0700be;
        public static int ic_qrcode = 0x7f0700bf;
        public static int ic_refresh = 0x7f0700c0;
        public static int ic_upload = 0x7f0700c2;
        public static int item_work_order_press_bg = 0x7f0700c3;
        public static int item_work_order_selected_bg = 0x7f0700c4;
        public static int progress_bar_vertical = 0x7f07010d;
        public static int table_h_divider = 0x7f07010e;
        public static int table_v_divider = 0x7f07010f;
    }

    /** ID资源类 */
    public static final class id {

        /** 私有构造函数，防止实例化 */
        private id() {
        }

        public static int action_logout = 0x7f08003e;
        public static int beacon_map_view = 0x7f08005a;
        public static int bs_beacon_address = 0x7f080064;
        public static int bs_beacon_back = 0x7f080065;
        public static int bs_beacon_battery = 0x7f080066;
        public static int bs_beacon_battery_bar = 0x7f080067;
        public static int bs_beacon_btn_connect = 0x7f080068;
        public static int bs_beacon_btn_disconnect = 0x7f080069;
        public static int bs_beacon_btn_location = 0x7f08006a;
        public static int bs_beacon_distance = 0x7f08006b;
        public static int bs_beacon_gps = 0x7f08006c;
        public static int bs_beacon_humidity = 0x7f08006d;
        public static int bs_beacon_name = 0x7f08006e;
        public static int bs_beacon_name_edit = 0x7f08006f;
        public static int bs_beacon_rssi = 0x7f080070;
        public static int bs_beacon_status = 0x7f080071;
        public static int bs_beacon_temperature = 0x7f080072;
        public static int bs_option_exit = 0x7f080073;
        public static int bs_option_exit_container = 0x7f080074;
        public static int bs_option_logout = 0x7f080075;
        public static int bs_option_logout_container = 0x7f080076;
        public static int bs_option_privacy = 0x7f080077;
        public static int bs_option_privacy_container = 0x7f080078;
        public static int bs_option_server_config = 0x7f080079;
        public static int bs_option_server_config_container = 0x7f08007a;
        public static int bs_option_update = 0x7f08007b;
        public static int bs_option_update_container = 0x7f08007c;
        public static int bs_option_vehicle = 0x7f08007d;
        public static int bs_option_vehicle_container = 0x7f08007e;
        public static int btn_admin_toggle = 0x7f08007f;
        public static int btn_agree = 0x7f080080;
        public static int btn_back = 0x7f080081;
        public static int btn_bluetooth = 0x7f080082;
        public static int btn_channel_cancel = 0x7f080083;
        public static int btn_close = 0x7f080084;
        public static int btn_close_map = 0x7f080085;
        public static int btn_close_work_order_list = 0x7f080086;
        public static int btn_confirm_cancel = 0x7f080087;
        public static int btn_confirm_confirm = 0x7f080088;
        public static int btn_dialog_cancel = 0x7f080089;
        public static int btn_dialog_confirm = 0x7f08008a;
        public static int btn_divider = 0x7f08008b;
        public static int btn_execute = 0x7f08008c;
        public static int btn_export_trajectory = 0x7f08008d;
        public static int btn_feed_switch = 0x7f08008e;
        public static int btn_feed_switch_l = 0x7f08008f;
        public static int btn_fit_trajectory = 0x7f080090;
        public static int btn_info_check = 0x7f080091;
        public static int btn_info_clean = 0x7f080092;
        public static int btn_info_device = 0x7f080093;
        public static int btn_info_upgrade = 0x7f080094;
        public static int btn_kb = 0x7f080095;
        public static int btn_location = 0x7f080096;
        public static int btn_login = 0x7f080097;
        public static int btn_menu = 0x7f080098;
        public static int btn_menu_toggle = 0x7f080099;
        public static int btn_mixing_force = 0x7f08009a;
        public static int btn_next_day = 0x7f08009b;
        public static int btn_next_feed = 0x7f08009c;
        public static int btn_next_map = 0x7f08009d;
        public static int btn_open_work_order = 0x7f08009e;
        public static int btn_open_work_order_list = 0x7f08009f;
        public static int btn_photo = 0x7f0800a0;
        public static int btn_prev_map = 0x7f0800a1;
        public static int btn_qcode_toggle = 0x7f0800a2;
        public static int btn_refresh_trajectory = 0x7f0800a3;
        public static int btn_reject = 0x7f0800a4;
        public static int btn_scan = 0x7f0800a5;
        public static int btn_server_config = 0x7f0800a6;
        public static int btn_sort = 0x7f0800a7;
        public static int btn_timer_close = 0x7f0800a8;
        public static int btn_today = 0x7f0800a9;
        public static int btn_toggle_axes = 0x7f0800aa;
        public static int btn_toggle_grid = 0x7f0800ab;
        public static int btn_toggle_left_panel = 0x7f0800ac;
        public static int btn_toggle_orders = 0x7f0800ad;
        public static int btn_upload = 0x7f0800ae;
        public static int cb_agree = 0x7f0800b4;
        public static int cb_checked = 0x7f0800b5;
        public static int cb_remember = 0x7f0800b6;
        public static int cb_show_all_feeding = 0x7f0800b7;
        public static int cb_show_all_processing = 0x7f0800b8;
        public static int cb_show_dashboard = 0x7f0800b9;
        public static int detail_panel = 0x7f0800e8;
        public static int dialog_title = 0x7f0800ea;
        public static int drawer_layout = 0x7f0800fa;
        public static int drawer_menu = 0x7f0800fb;
        public static int et_dlg_new_pwd = 0x7f08010a;
        public static int et_dlg_old_pwd = 0x7f08010b;
        public static int et_dlg_user_no = 0x7f08010c;
        public static int et_password = 0x7f08010d;
        public static int et_remark = 0x7f08010e;
        public static int et_shift = 0x7f08010f;
        public static int et_user_no = 0x7f080110;
        public static int et_vehicle_no = 0x7f080111;
        public static int et_worker_id = 0x7f080112;
        public static int fragment_container = 0x7f080124;
        public static int fragmenttitle = 0x7f080126;
        public static int grid_panels = 0x7f08012e;
        public static int gv_stats = 0x7f080132;
        public static int iv_close = 0x7f080149;
        public static int iv_kanban_qr = 0x7f08014a;
        public static int iv_photo_preview = 0x7f08014b;
        public static int iv_qr_close = 0x7f08014c;
        public static int iv_refresh = 0x7f08014d;
        public static int iv_wechat_qr = 0x7f08014e;
        public static int layout_capabilities = 0x7f080153;
        public static int layout_detail_header = 0x7f080154;
        public static int layout_dynamic_menu = 0x7f080155;
        public static int layout_fixed_menu = 0x7f080156;
        public static int layout_left_work_orders = 0x7f080157;
        public static int layout_order_list = 0x7f080158;
        public static int layout_panel_left = 0x7f080159;
        public static int layout_panel_right = 0x7f08015a;
        public static int layout_title_bar = 0x7f08015b;
        public static int layout_toggle_icons = 0x7f08015c;
        public static int layout_user_header = 0x7f08015d;
        public static int login_panel = 0x7f080166;
        public static int login_scroll_view = 0x7f080167;
        public static int lv_ble_devices = 0x7f080168;
        public static int lv_channels = 0x7f080169;
        public static int ordertitle = 0x7f0801c9;
        public static int pb_kanban_loading = 0x7f0801d6;
        public static int pb_wechat_loading = 0x7f0801d7;
        public static int progress_bar = 0x7f0801df;
        public static int progress_collapse = 0x7f0801e1;
        public static int progress_feeding = 0x7f0801e2;
        public static int progress_processing = 0x7f0801e4;
        public static int qr_codes_container = 0x7f0801e5;
        public static int recycler_feeding_orders = 0x7f0801e9;
        public static int recycler_processing_orders = 0x7f0801ea;
        public static int recycler_work_order_list = 0x7f0801eb;
        public static int recycler_work_orders = 0x7f0801ec;
        public static int rv_detail_items = 0x7f0801f5;
        public static int rv_work_orders = 0x7f0801f6;
        public static int swipe_refresh = 0x7f080234;
        public static int swipe_refresh_work_orders = 0x7f080235;
        public static int tab_all = 0x7f080237;
        public static int tab_mixing = 0x7f080238;
        public static int tab_pending_feeding = 0x7f080239;
        public static int tab_pending_spreading = 0x7f08023a;
        public static int til_dlg_new_pwd = 0x7f080258;
        public static int til_dlg_old_pwd = 0x7f080259;
        public static int til_dlg_user_no = 0x7f08025a;
        public static int til_password = 0x7f08025b;
        public static int til_shift = 0x7f08025c;
        public static int til_title_name = 0x7f08025d;
        public static int til_user_no = 0x7f08025e;
        public static int til_vehicle_no = 0x7f08025f;
        public static int totalweight = 0x7f080267;
        public static int trajectory_view = 0x7f080269;
        public static int tv_avatar = 0x7f080272;
        public static int tv_barn_name = 0x7f080273;
        public static int tv_ble_status = 0x7f080274;
        public static int tv_cap_icon = 0x7f080275;
        public static int tv_cap_name = 0x7f080276;
        public static int tv_change_password = 0x7f080277;
        public static int tv_channel_name = 0x7f080278;
        public static int tv_check_progress_msg = 0x7f080279;
        public static int tv_confirm_message = 0x7f08027a;
        public static int tv_confirm_title = 0x7f08027b;
        public static int tv_connection_status = 0x7f08027c;
        public static int tv_copyright = 0x7f08027d;
        public static int tv_current_time = 0x7f08027e;
        public static int tv_cutoff = 0x7f08027f;
        public static int tv_date = 0x7f080280;
        public static int tv_detail_bc = 0x7f080281;
        public static int tv_detail_info = 0x7f080282;
        public static int tv_detail_nsmc = 0x7f080283;
        public static int tv_detail_rq = 0x7f080284;
        public static int tv_detail_rw = 0x7f080285;
        public static int tv_detail_slmc = 0x7f080286;
        public static int tv_detail_wc = 0x7f080287;
        public static int tv_detail_wwc = 0x7f080288;
        public static int tv_device_address = 0x7f080289;
        public static int tv_device_distance = 0x7f08028a;
        public static int tv_device_name = 0x7f08028b;
        public static int tv_device_rssi = 0x7f08028c;
        public static int tv_dialog_message = 0x7f08028d;
        public static int tv_drawer_user_name = 0x7f08028e;
        public static int tv_empty_detail = 0x7f08028f;
        public static int tv_empty_hint = 0x7f080290;
        public static int tv_empty_orders = 0x7f080291;
        public static int tv_empty_work_orders = 0x7f080292;
        public static int tv_feed_type = 0x7f080293;
        public static int tv_feeding_empty = 0x7f080294;
        public static int tv_feeding_no = 0x7f080295;
        public static int tv_forgot_password = 0x7f080296;
        public static int tv_header_nsmc = 0x7f080297;
        public static int tv_header_swrq = 0x7f080298;
        public static int tv_header_tlrq = 0x7f080299;
        public static int tv_info_biz_addr = 0x7f08029a;
        public static int tv_info_close = 0x7f08029b;
        public static int tv_info_ip = 0x7f08029c;
        public static int tv_info_led_addr = 0x7f08029d;
        public static int tv_info_led_status = 0x7f08029e;
        public static int tv_info_min_jump_amount = 0x7f08029f;
        public static int tv_info_min_jump_time = 0x7f0802a0;
        public static int tv_info_scale_addr = 0x7f0802a1;
        public static int tv_info_scale_status = 0x7f0802a2;
        public static int tv_info_spread_interval = 0x7f0802a3;
        public static int tv_info_user = 0x7f0802a4;
        public static int tv_info_version = 0x7f0802a5;
        public static int tv_jgcl = 0x7f0802a6;
        public static int tv_jhsl = 0x7f0802a7;
        public static int tv_line1 = 0x7f0802a8;
        public static int tv_line2 = 0x7f0802a9;
        public static int tv_line3 = 0x7f0802aa;
        public static int tv_menu_icon = 0x7f0802ab;
        public static int tv_menu_title = 0x7f0802ac;
        public static int tv_mixing_countdown = 0x7f0802ad;
        public static int tv_mixing_error = 0x7f0802ae;
        public static int tv_mixing_info = 0x7f0802af;
        public static int tv_mixing_title = 0x7f0802b0;
        public static int tv_nslb = 0x7f0802b1;
        public static int tv_order_no = 0x7f0802b2;
        public static int tv_pfmc = 0x7f0802b3;
        public static int tv_photo_hint = 0x7f0802b4;
        public static int tv_processing_empty = 0x7f0802b5;
        public static int tv_processing_no = 0x7f0802b6;
        public static int tv_rlmc = 0x7f0802b7;
        public static int tv_rlrq = 0x7f0802b8;
        public static int tv_rlzt = 0x7f0802b9;
        public static int tv_row_nsmc = 0x7f0802ba;
        public static int tv_row_swrq = 0x7f0802bb;
        public static int tv_row_tlrq = 0x7f0802bc;
        public static int tv_spmc = 0x7f0802bd;
        public static int tv_spsl = 0x7f0802be;
        public static int tv_stat_label = 0x7f0802bf;
        public static int tv_stat_value = 0x7f0802c0;
        public static int tv_status = 0x7f0802c1;
        public static int tv_swcl = 0x7f0802c2;
        public static int tv_timer = 0x7f0802c3;
        public static int tv_timer_display = 0x7f0802c4;
        public static int tv_timer_title = 0x7f0802c5;
        public static int tv_udp_line1 = 0x7f0802c6;
        public static int tv_udp_line2 = 0x7f0802c7;
        public static int tv_udp_line3 = 0x7f0802c8;
        public static int tv_udp_line4 = 0x7f0802c9;
        public static int tv_weight = 0x7f0802ca;
        public static int tv_work_order_name = 0x7f0802cb;
        public static int tv_zsl = 0x7f0802cc;
        public static int v_detail_slmc = 0x7f0802d2;
        public static int v_detail_wc = 0x7f0802d3;
        public static int v_detail_wwc = 0x7f0802d4;
        public static int video_layout = 0x7f0802d6;
        public static int view_ble_dot = 0x7f0802d7;
        public static int view_ble_scanning = 0x7f0802d8;
        public static int webView = 0x7f0802e1;
        public static int wv_privacy = 0x7f0802e9;
    }

    /** 布局资源类 */
    public static final class layout {

        /** 私有构造函数，防止实例化 */
        private layout() {
        }

        public static int activity_admin = 0x7f0b001c;
        public static int activity_beacon_map = 0x7f0b001d;
        public static int activity_ble_device = 0x7f0b001e;
        public static int activity_dashboard = 0x7f0b001f;
        public static int activity_login = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_tencent_map = 0x7f0b0022;
        public static int activity_tui_liao = 0x7f0b0023;
        public static int activity_video = 0x7f0b0024;
        public static int activity_work_order = 0x7f0b0025;
        public static int admin_menu_item = 0x7f0b0026;
        public static int bottom_sheet_ble_beacon = 0x7f0b0027;
        public static int bottom_sheet_server_menu = 0x7f0b0028;
        public static int capability_item = 0x7f0b0029;
        public static int dashboard_panel_item = 0x7f0b002b;
        public static int dialog_ble_device_list = 0x7f0b003b;
        public static int dialog_change_password = 0x7f0b003c;
        public static int dialog_channel_list = 0x7f0b003d;
        public static int dialog_check_progress = 0x7f0b003e;
        public static int dialog_confirm = 0x7f0b003f;
        public static int dialog_feed_switch = 0x7f0b0040;
        public static int dialog_info_panel = 0x7f0b0041;
        public static int dialog_mixing_countdown = 0x7f0b0042;
        public static int dialog_privacy_policy = 0x7f0b0043;
        public static int dialog_qrcode = 0x7f0b0044;
        public static int dialog_timer = 0x7f0b0045;
        public static int dialog_work_order_list = 0x7f0b0046;
        public static int fragment_feeding = 0x7f0b0047;
        public static int fragment_processing = 0x7f0b0048;
        public static int item_ble_device = 0x7f0b004b;
        public static int item_channel_row = 0x7f0b004c;
        public static int item_detail_block = 0x7f0b004d;
        public static int item_feeding_order = 0x7f0b004e;
        public static int item_processing_order = 0x7f0b004f;
        public static int item_work_order = 0x7f0b0050;
        public static int item_work_order_card = 0x7f0b0051;
        public static int item_work_order_detail = 0x7f0b0052;
        public static int stat_grid_item = 0x7f0b008f;
    }

    /** 菜单资源类 */
    public static final class menu {

        /** 私有构造函数，防止实例化 */
        private menu() {
        }

        public static int main_menu = 0x7f0d0000;
    }

    /** Mipmap资源类 */
    public static final class mipmap {

        /** 私有构造函数，防止实例化 */
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int kb = 0x7f0e0002;
    }

    /** 字符串资源类 */
    public static final class string {

        /** 私有构造函数，防止实例化 */
        private string() {
        }

        public static int app_name = 0x7f10001c;
        public static int kanban_download_failed = 0x7f100037;
        public static int kanban_install_failed = 0x7f100038;
        public static int kanban_not_installed = 0x7f100039;
        public static int kanban_open = 0x7f10003a;
    }

    /** 样式资源类 */
    public static final class style {

        /** 私有构造函数，防止实例化 */
        private style() {
        }

        public static int Theme_ConfirmDialog = 0x7f110221;
        public static int Theme_FeedSwitchDialog = 0x7f110228;
        public static int Theme_TMRApp = 0x7f110273;
        public static int Theme_TMRApp_QrDialog = 0x7f110274;
        public static int Theme_TMRApp_Splash = 0x7f110275;
    }

    /** XML资源类 */
    public static final class xml {

        /** 私有构造函数，防止实例化 */
        private xml() {
        }

        public static int file_paths = 0x7f130000;
    }
}
