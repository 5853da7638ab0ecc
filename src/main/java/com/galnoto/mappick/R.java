package com.galnoto.mappick;

public final class R {

    public static final class anim {
        public static final int appear = 2130968576;
        public static final int disappear = 2130968577;
        public static final int shake = 2130968578;
        public static final int shake_big = 2130968579;
    }

    public static final class array {
        public static final int name_presentation_arrays = 2131361792;
    }

    public static final class attr {
    }

    public static final class bool {
        public static final int is_large_screen = 2131165184;
    }

    public static final class color {
        public static final int app_icon_text_color = 2131034112;
        public static final int app_info_description_text_color = 2131034115;
        public static final int app_info_holo_bright = 2131034116;
        public static final int app_info_holo_dark = 2131034117;
        public static final int app_info_holo_light = 2131034118;
        public static final int app_info_text_color = 2131034113;
        public static final int app_info_text_color_dark = 2131034114;
        public static final int background_near_black = 2131034120;
        public static final int splase_yttro_now_background_color = 2131034122;
        public static final int tab_text_color = 2131034119;
        public static final int transparent_backgroung_black = 2131034121;
    }

    public static final class dimen {
        public static final int all_apps_button_vertical_padding = 2131230743;
        public static final int app_icon_drawable_padding = 2131230721;
        public static final int app_icon_drawable_padding_land = 2131230722;
        public static final int app_icon_padding_top = 2131230723;
        public static final int app_icon_text_size = 2131230720;
        public static final int app_info_pane_border = 2131230724;
        public static final int app_info_pane_by_text_size = 2131230727;
        public static final int app_info_pane_category_text_size = 2131230733;
        public static final int app_info_pane_description_hint_text_size = 2131230735;
        public static final int app_info_pane_description_text_size = 2131230736;
        public static final int app_info_pane_developer_text_size = 2131230728;
        public static final int app_info_pane_install_count_hint_text_size = 2131230731;
        public static final int app_info_pane_install_count_text_size = 2131230732;
        public static final int app_info_pane_market_hint_text_size = 2131230734;
        public static final int app_info_pane_name_text_size = 2131230725;
        public static final int app_info_pane_price_text_size = 2131230726;
        public static final int app_info_pane_rating_count_text_size = 2131230730;
        public static final int app_info_pane_rating_text_size = 2131230729;
        public static final int apps_customize_tab_bar_height = 2131230741;
        public static final int apps_customize_tab_bar_margin_top = 2131230742;
        public static final int splashscreen_waitdialog_marginTop = 2131230740;
        public static final int tabhost_appname_marginLeft = 2131230738;
        public static final int tabhost_appname_marginRight = 2131230739;
        public static final int tabhost_layout_marginLeft = 2131230737;
        public static final int tutorial_message_text_size = 2131230745;
        public static final int tutorial_tap_continue_text_size = 2131230746;
        public static final int tutorial_title_layout_marginLeft = 2131230747;
        public static final int tutorial_title_layout_marginTop = 2131230748;
        public static final int tutorial_title_text_size = 2131230744;
    }

    public static final class drawable {
        public static final int app_info_pane_dark = 2130837504;
        public static final int app_info_separator_bottom = 2130837505;
        public static final int app_info_separator_top = 2130837506;
        public static final int apptheme_btn_default_disabled_focused_holo_light = 2130837507;
        public static final int apptheme_btn_default_disabled_holo_light = 2130837508;
        public static final int apptheme_btn_default_focused_holo_light = 2130837509;
        public static final int apptheme_btn_default_holo_light = 2130837510;
        public static final int apptheme_btn_default_normal_holo_light = 2130837511;
        public static final int apptheme_btn_default_pressed_holo_light = 2130837512;
        public static final int arrow_down = 2130837513;
        public static final int arrow_left = 2130837514;
        public static final int arrow_right = 2130837515;
        public static final int arrow_up = 2130837516;
        public static final int blank_screen_dark = 2130837517;
        public static final int button_black = 2130837518;
        public static final int button_blue = 2130837519;
        public static final int button_green = 2130837520;
        public static final int button_purple = 2130837521;
        public static final int button_red = 2130837522;
        public static final int button_yellow = 2130837523;
        public static final int dialog_background = 2130837524;
        public static final int error_message_background = 2130837525;
        public static final int facebook = 2130837526;
        public static final int focusable_view_bg = 2130837527;
        public static final int focused_bg = 2130837528;
        public static final int four_direction_arrow = 2130837529;
        public static final int googleplay_button_background = 2130837530;
        public static final int googleplay_down = 2130837531;
        public static final int googleplay_up = 2130837532;
        public static final int ic_action_search = 2130837533;
        public static final int ic_launcher = 2130837534;
        public static final int imagebutton_googleplay = 2130837535;
        public static final int kakaotalk = 2130837536;
        public static final int left_right_arrow = 2130837537;
        public static final int line_icon = 2130837538;
        public static final int message_list_bg = 2130837539;
        public static final int message_list_bg_hover = 2130837540;
        public static final int message_list_selector = 2130837541;
        public static final int near_dark_background = 2130837542;
        public static final int near_dark_gradient_background = 2130837543;
        public static final int overscroll_horizontal_glow_left = 2130837544;
        public static final int overscroll_horizontal_glow_right = 2130837545;
        public static final int overscroll_vertical_glow_bottom = 2130837546;
        public static final int overscroll_vertical_glow_top = 2130837547;
        public static final int pin36x36 = 2130837548;
        public static final int pin48x48 = 2130837549;
        public static final int pin72x72 = 2130837550;
        public static final int playstore = 2130837551;
        public static final int price_background = 2130837552;
        public static final int rate_star_med_half = 2130837553;
        public static final int rate_star_med_off = 2130837554;
        public static final int rate_star_med_on = 2130837555;
        public static final int scrollbar_vertical_thumb = 2130837556;
        public static final int tab_selected_focused_holo = 2130837557;
        public static final int tab_selected_holo = 2130837558;
        public static final int tab_selected_pressed_focused_holo = 2130837559;
        public static final int tab_selected_pressed_holo = 2130837560;
        public static final int tab_unselected_focused_holo = 2130837561;
        public static final int tab_unselected_holo = 2130837562;
        public static final int tab_unselected_pressed_focused_holo = 2130837563;
        public static final int tab_unselected_pressed_holo = 2130837564;
        public static final int tab_widget_indicator_selector = 2130837565;
        public static final int thin_message_background = 2130837566;
        public static final int toggle_button_green = 2130837567;
        public static final int toggle_button_purple = 2130837568;
        public static final int toggle_button_red = 2130837569;
        public static final int transparent_dark_background = 2130837570;
        public static final int wechat_icon = 2130837571;
    }

    public static final class id {
        public static final int MarketTableTow = 2131492882;
        public static final int RelativeLayout01 = 2131492866;
        public static final int RelativeLayoutMarket = 2131492883;
        public static final int app_info_pane_content = 2131492989;
        public static final int appinfo_pane_init_message = 2131492889;
        public static final int appinfopane_bottom_hider = 2131492995;
        public static final int appinfotableview = 2131492865;
        public static final int appinfoview_layout = 2131492864;
        public static final int application_icon = 2131492890;
        public static final int apps_customize_content = 2131492983;
        public static final int checkbox_chat_1 = 2131492920;
        public static final int checkbox_chat_2 = 2131492922;
        public static final int checkbox_pinner_1 = 2131492916;
        public static final int checkbox_pinner_2 = 2131492918;
        public static final int connect_chat_1_button = 2131492921;
        public static final int connect_chat_2_button = 2131492923;
        public static final int connect_chat_button = 2131492915;
        public static final int connect_chat_heading = 2131492914;
        public static final int connect_pinner_1_button = 2131492917;
        public static final int connect_pinner_2_button = 2131492919;
        public static final int connect_sayhi_button = 2131492913;
        public static final int connect_sayhi_heading = 2131492912;
        public static final int enableshake_dialog_button_cancel = 2131492894;
        public static final int enableshake_dialog_button_okay = 2131492893;
        public static final int enableshake_dialog_feature = 2131492892;
        public static final int enableshake_dialog_heading = 2131492891;
        public static final int explore_pane_content = 2131492895;
        public static final int explore_pane_init_message = 2131492897;
        public static final int googleplaybutton = 2131492980;
        public static final int hint_arrow = 2131492965;
        public static final int info_pane_app_icon = 2131492867;
        public static final int info_pane_app_name = 2131492869;
        public static final int info_pane_by = 2131492870;
        public static final int info_pane_category = 2131492879;
        public static final int info_pane_description = 2131492888;
        public static final int info_pane_description_hint = 2131492886;
        public static final int info_pane_description_scroll_wrapper = 2131492887;
        public static final int info_pane_developer = 2131492871;
        public static final int info_pane_heart1 = 2131492872;
        public static final int info_pane_heart2 = 2131492873;
        public static final int info_pane_heart3 = 2131492874;
        public static final int info_pane_heart4 = 2131492875;
        public static final int info_pane_heart5 = 2131492876;
        public static final int info_pane_install_count = 2131492881;
        public static final int info_pane_install_count_hint = 2131492880;
        public static final int info_pane_market_hint = 2131492884;
        public static final int info_pane_market_icon = 2131492885;
        public static final int info_pane_price = 2131492868;
        public static final int info_pane_rating = 2131492877;
        public static final int info_pane_rating_count = 2131492878;
        public static final int installed_app_list = 2131492903;
        public static final int installed_app_list_icon = 2131492905;
        public static final int installed_app_list_name = 2131492906;
        public static final int installed_app_listrow = 2131492904;
        public static final int invitechat_heading = 2131492925;
        public static final int invitechat_kakaotalk_install = 2131492934;
        public static final int invitechat_linetalk_install = 2131492938;
        public static final int invitechat_send_button = 2131492931;
        public static final int invitechat_send_text = 2131492929;
        public static final int invitechat_wechat_install = 2131492928;
        public static final int kakaotalk_icon = 2131492933;
        public static final int kakaotalk_id_text = 2131492935;
        public static final int linetalk_icon = 2131492937;
        public static final int linetalk_id_text = 2131492939;
        public static final int map_image_pane_content = 2131492988;
        public static final int map_navigation_pane_content = 2131492896;
        public static final int map_pins_button = 2131492964;
        public static final int mapimage_layout = 2131492908;
        public static final int mapimage_view = 2131492909;
        public static final int mapimage_view_wrapper = 2131492907;
        public static final int mappinner_connect_layout = 2131492911;
        public static final int mappinner_invitechat_layout = 2131492924;
        public static final int mappinner_kakaotalk_layout = 2131492932;
        public static final int mappinner_linetalk_layout = 2131492936;
        public static final int mappinner_sayhi_layout = 2131492940;
        public static final int mappinner_sayhi_spinner = 2131492942;
        public static final int mappinner_wechat_layout = 2131492926;
        public static final int message_body = 2131492949;
        public static final int message_copy_kakaotalkid_button = 2131492953;
        public static final int message_copy_linechatid_button = 2131492955;
        public static final int message_copy_wechatid_button = 2131492951;
        public static final int message_kakaotalk_hint = 2131492954;
        public static final int message_linechat_hint = 2131492956;
        public static final int message_list = 2131492946;
        public static final int message_list_image = 2131492948;
        public static final int message_list_image_layout = 2131492947;
        public static final int message_list_layout = 2131492945;
        public static final int message_list_vew = 2131492910;
        public static final int message_show_pin_button = 2131492950;
        public static final int message_wechat_hint = 2131492952;
        public static final int pick_flag_image = 2131492959;
        public static final int pick_flag_layout = 2131492958;
        public static final int pick_flag_view = 2131492957;
        public static final int pins_and_share_view = 2131492986;
        public static final int pinshare_close_button = 2131492960;
        public static final int pinshare_message_button = 2131492963;
        public static final int pinshare_toggle_button_1 = 2131492961;
        public static final int pinshare_toggle_button_2 = 2131492962;
        public static final int sayhi_foot = 2131492943;
        public static final int sayhi_heading = 2131492941;
        public static final int scroll_hint_view = 2131492987;
        public static final int send_hi_button = 2131492944;
        public static final int shake_dialog_relativelayout = 2131492966;
        public static final int shake_dialog_text = 2131492967;
        public static final int share_dialog_button_agree = 2131492900;
        public static final int share_dialog_button_cancel = 2131492901;
        public static final int share_dialog_feature = 2131492899;
        public static final int share_dialog_heading = 2131492898;
        public static final int share_dialog_hint_apps = 2131492902;
        public static final int share_facebook_button = 2131492968;
        public static final int share_facebook_view = 2131492985;
        public static final int splash_screen = 2131492969;
        public static final int splashscreen_error = 2131492974;
        public static final int splashscreen_layout = 2131492970;
        public static final int splashscreen_memory_error = 2131492973;
        public static final int splashscreen_title = 2131492971;
        public static final int splashscreen_type = 2131492972;
        public static final int splashscreen_yttro_now = 2131492975;
        public static final int splashscreen_yttro_now_download = 2131492979;
        public static final int splashscreen_yttro_now_layout = 2131492976;
        public static final int splashscreen_yttro_now_mission = 2131492981;
        public static final int splashscreen_yttro_now_subtitle = 2131492978;
        public static final int splashscreen_yttro_now_title = 2131492977;
        public static final int tabhost_customize_view = 2131492982;
        public static final int tabs_container = 2131492984;
        public static final int tutorial_page_click_continue = 2131492994;
        public static final int tutorial_page_layout = 2131492991;
        public static final int tutorial_page_message = 2131492993;
        public static final int tutorial_page_title = 2131492992;
        public static final int tutorial_screen = 2131492990;
        public static final int wechat_icon = 2131492927;
        public static final int wechat_id_text = 2131492930;
    }

    public static final class integer {
        public static final int config_tabTransitionDuration = 2131099648;
    }

    public static final class layout {
        public static final int app_info_pane = 2130903040;
        public static final int apps_customize_application = 2130903041;
        public static final int enable_shake_dialog = 2130903042;
        public static final int explore_pane = 2130903043;
        public static final int installed_app_dialog = 2130903044;
        public static final int installed_app_list = 2130903045;
        public static final int main_view = 2130903046;
        public static final int map_image_pane = 2130903047;
        public static final int mappinner_connect = 2130903048;
        public static final int mappinner_connect_for2 = 2130903049;
        public static final int mappinner_invitechat = 2130903050;
        public static final int mappinner_invitechat_kakao = 2130903051;
        public static final int mappinner_invitechat_linechat = 2130903052;
        public static final int mappinner_sayhi = 2130903053;
        public static final int message_list = 2130903054;
        public static final int message_list_row = 2130903055;
        public static final int message_list_row_kakao = 2130903056;
        public static final int message_list_row_linechat = 2130903057;
        public static final int pick_flag_view = 2130903058;
        public static final int pins_and_share = 2130903059;
        public static final int scroll_hint = 2130903060;
        public static final int shake_how_to_dialog = 2130903061;
        public static final int share_facebook = 2130903062;
        public static final int splash_screen = 2130903063;
        public static final int splash_screen_yttro_now = 2130903064;
        public static final int tab_widget_indicator = 2130903065;
        public static final int tabhost_customize = 2130903066;
        public static final int tutorial_page = 2130903067;
    }

    public static final class string {
        public static final int app_info_tab_label = 2131296260;
        public static final int app_name = 2131296256;
        public static final int button_connect_label = 2131296265;
        public static final int button_discover_label = 2131296262;
        public static final int button_fb_label = 2131296267;
        public static final int button_message_label = 2131296266;
        public static final int button_mypicks_label = 2131296261;
        public static final int button_shake_label = 2131296264;
        public static final int button_share_label = 2131296263;
        public static final int fb_app_id = 2131296268;
        public static final int map_image_tab_label = 2131296258;
        public static final int navigation_button_label = 2131296259;
        public static final int none = 2131296257;
    }

    public static final class style {
        public static final int AppTheme = 2131427328;
        public static final int ButtonAppTheme = 2131427339;
        public static final int ButtonText = 2131427338;
        public static final int CellViewIcon = 2131427331;
        public static final int CellViewIcon_Landscape = 2131427333;
        public static final int CellViewIcon_Landscape_AppsCustomize = 2131427335;
        public static final int CellViewIcon_Portrait = 2131427332;
        public static final int CellViewIcon_Portrait_AppsCustomize = 2131427334;
        public static final int CustomProgressDialog = 2131427330;
        public static final int CustomTransparentDialog = 2131427329;
        public static final int ImageButtonAppTheme = 2131427340;
        public static final int TabIndicator = 2131427336;
        public static final int TabIndicator_AppsCustomize = 2131427337;
    }
}
