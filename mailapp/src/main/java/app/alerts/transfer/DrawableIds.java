/*
 * Declares 397 named int constants, each a distinct identifier, with no methods and no instance
 * state; other code reads them by name. Names run in alphabetical order and the values strictly
 * ascend with that order, from 2131230726 at aa11 to 2131231134 at zz11. Twelve values inside that
 * span are skipped, so the span of 409 integers holds 397 constants. Every field is public static
 * final with a literal initializer, so each is a compile-time constant that javac copies into the
 * classes that use it. A changed value therefore reaches only the classes that are compiled again.
 */
package app.alerts.transfer;

/**
 * Being final, the class cannot be subclassed. Because it declares no constructor, Java supplies a
 * public no-argument one, but an instance would carry nothing since every member is static. The
 * values strictly ascend, so no two constants are equal and any of them can share one switch as
 * case labels without a duplicate-label error. All are positive and stay well under
 * Integer.MAX_VALUE, so none overflows int.
 */
public final class DrawableIds {
    /**
     * aa11 holds the lowest value, 2131230726, which is one below the first abc_ constant that
     * follows.
     */
    public static final int aa11 = 2131230726;
    /**
     * The 79 constants from here through abc_vector_test run contiguously from 2131230727 to
     * 2131230805, one value per declaration with none skipped.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    public static final int abc_btn_check_material_anim = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;
    public static final int abc_btn_colored_material = 2131230734;
    public static final int abc_btn_default_mtrl_shape = 2131230735;
    public static final int abc_btn_radio_material = 2131230736;
    public static final int abc_btn_radio_material_anim = 2131230737;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
    public static final int abc_cab_background_internal_bg = 2131230742;
    public static final int abc_cab_background_top_material = 2131230743;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;
    public static final int abc_control_background_material = 2131230745;
    public static final int abc_dialog_material_background = 2131230746;
    public static final int abc_edit_text_material = 2131230747;
    public static final int abc_ic_ab_back_material = 2131230748;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
    public static final int abc_ic_clear_material = 2131230750;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
    public static final int abc_ic_go_search_api_material = 2131230752;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_overflow_material = 2131230755;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
    public static final int abc_ic_search_api_material = 2131230759;
    public static final int abc_ic_voice_search_api_material = 2131230760;
    public static final int abc_item_background_holo_dark = 2131230761;
    public static final int abc_item_background_holo_light = 2131230762;
    public static final int abc_list_divider_material = 2131230763;
    public static final int abc_list_divider_mtrl_alpha = 2131230764;
    public static final int abc_list_focused_holo = 2131230765;
    public static final int abc_list_longpressed_holo = 2131230766;
    public static final int abc_list_pressed_holo_dark = 2131230767;
    public static final int abc_list_pressed_holo_light = 2131230768;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230769;
    public static final int abc_list_selector_background_transition_holo_light = 2131230770;
    public static final int abc_list_selector_disabled_holo_dark = 2131230771;
    public static final int abc_list_selector_disabled_holo_light = 2131230772;
    public static final int abc_list_selector_holo_dark = 2131230773;
    public static final int abc_list_selector_holo_light = 2131230774;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230775;
    public static final int abc_popup_background_mtrl_mult = 2131230776;
    public static final int abc_ratingbar_indicator_material = 2131230777;
    public static final int abc_ratingbar_material = 2131230778;
    public static final int abc_ratingbar_small_material = 2131230779;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230780;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230781;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230782;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230783;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230784;
    public static final int abc_seekbar_thumb_material = 2131230785;
    public static final int abc_seekbar_tick_mark_material = 2131230786;
    public static final int abc_seekbar_track_material = 2131230787;
    public static final int abc_spinner_mtrl_am_alpha = 2131230788;
    public static final int abc_spinner_textfield_background_material = 2131230789;
    public static final int abc_star_black_48dp = 2131230790;
    public static final int abc_star_half_black_48dp = 2131230791;
    public static final int abc_switch_thumb_material = 2131230792;
    public static final int abc_switch_track_mtrl_alpha = 2131230793;
    public static final int abc_tab_indicator_material = 2131230794;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
    public static final int abc_text_cursor_material = 2131230796;
    public static final int abc_text_select_handle_left_mtrl = 2131230797;
    public static final int abc_text_select_handle_middle_mtrl = 2131230798;
    public static final int abc_text_select_handle_right_mtrl = 2131230799;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230800;
    public static final int abc_textfield_default_mtrl_alpha = 2131230801;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230802;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230803;
    public static final int abc_textfield_search_material = 2131230804;
    public static final int abc_vector_test = 2131230805;
    /**
     * ad_bg continues the run directly at 2131230806, right after abc_vector_test.
     */
    public static final int ad_bg = 2131230806;
    /**
     * auto_ham takes 2131230808 while 2131230807 is unused. This is the first of the twelve
     * skipped values, so a constant's value cannot be worked out by counting declarations from
     * aa11.
     */
    public static final int auto_ham = 2131230808;
    public static final int auto_spam = 2131230809;
    public static final int avd_hide_password = 2131230810;
    public static final int avd_show_password = 2131230811;
    public static final int badge_counter = 2131230812;
    /**
     * bg sorts before the bg_ names because it is their prefix, and it takes 2131230813. The 17
     * names starting with bg_ run from 2131230814 to 2131230830 without a gap, with bg_image
     * (2131230821) interleaved in alphabetical position.
     */
    public static final int bg = 2131230813;
    public static final int bg_abstract_navy = 2131230814;
    public static final int bg_blue_galaxy = 2131230815;
    public static final int bg_bright_fractal = 2131230816;
    public static final int bg_broken_glass_dark = 2131230817;
    public static final int bg_broken_glass_light = 2131230818;
    public static final int bg_green_fireflys = 2131230819;
    public static final int bg_grey_flowers = 2131230820;
    public static final int bg_image = 2131230821;
    public static final int bg_material_dark = 2131230822;
    public static final int bg_material_light = 2131230823;
    public static final int bg_mountain_sky = 2131230824;
    public static final int bg_pink_ballet = 2131230825;
    public static final int bg_red_raindrops = 2131230826;
    public static final int bg_silver_cubes = 2131230827;
    public static final int bg_striking_colors = 2131230828;
    public static final int bg_surreal_wisp = 2131230829;
    public static final int bg_yellow_sunflower = 2131230830;
    public static final int blue_divider = 2131230831;
    /**
     * The fifteen btn_check_on and btn_check_off names here take 2131230832 through 2131230846.
     * Their values follow spelling, not any on/off pairing, so off and on variants of the same
     * state are eight apart. For example, btn_check_off_disable_holo_light is 2131230833 and
     * btn_check_on_disable_holo_light is 2131230841.
     */
    public static final int btn_check_off_disable_focused_holo_light = 2131230832;
    public static final int btn_check_off_disable_holo_light = 2131230833;
    public static final int btn_check_off_disabled_focused_holo_light = 2131230834;
    public static final int btn_check_off_disabled_holo_light = 2131230835;
    public static final int btn_check_off_focused_holo_light = 2131230836;
    public static final int btn_check_off_holo_light = 2131230837;
    public static final int btn_check_off_normal_holo_light = 2131230838;
    public static final int btn_check_off_pressed_holo_light = 2131230839;
    public static final int btn_check_on_disable_focused_holo_light = 2131230840;
    public static final int btn_check_on_disable_holo_light = 2131230841;
    public static final int btn_check_on_disabled_focused_holo_light = 2131230842;
    public static final int btn_check_on_disabled_holo_light = 2131230843;
    public static final int btn_check_on_focused_holo_light = 2131230844;
    public static final int btn_check_on_holo_light = 2131230845;
    public static final int btn_check_on_pressed_holo_light = 2131230846;
    /**
     * The four btn_checkbox_ names (2131230847 to 2131230850) and the four btn_radio_ names
     * (2131230851 to 2131230854) continue the sequence without a gap.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230847;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230848;
    public static final int btn_checkbox_unchecked_mtrl = 2131230849;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230850;
    public static final int btn_radio_off_mtrl = 2131230851;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230852;
    public static final int btn_radio_on_mtrl = 2131230853;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230854;
    public static final int button_divider = 2131230855;
    public static final int button_divider_dark = 2131230856;
    /**
     * check takes 2131230858, so 2131230857 after button_divider_dark (2131230856) is the second
     * skipped value.
     */
    public static final int check = 2131230858;
    public static final int chk_off = 2131230859;
    public static final int chk_on = 2131230860;
    /**
     * The 19 names starting with common_ occupy 2131230861 through 2131230879 contiguously. Within
     * them, dark variants come before disabled and light because of spelling order.
     */
    public static final int common_full_open_on_phone = 2131230861;
    public static final int common_google_signin_btn_icon_dark = 2131230862;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230863;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230864;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230865;
    public static final int common_google_signin_btn_icon_disabled = 2131230866;
    public static final int common_google_signin_btn_icon_light = 2131230867;
    public static final int common_google_signin_btn_icon_light_focused = 2131230868;
    public static final int common_google_signin_btn_icon_light_normal = 2131230869;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230870;
    public static final int common_google_signin_btn_text_dark = 2131230871;
    public static final int common_google_signin_btn_text_dark_focused = 2131230872;
    public static final int common_google_signin_btn_text_dark_normal = 2131230873;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230874;
    public static final int common_google_signin_btn_text_disabled = 2131230875;
    public static final int common_google_signin_btn_text_light = 2131230876;
    public static final int common_google_signin_btn_text_light_focused = 2131230877;
    public static final int common_google_signin_btn_text_light_normal = 2131230878;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230879;
    /**
     * dark_bg (2131230880) through edt_border (2131230886) continue with no gap.
     */
    public static final int dark_bg = 2131230880;
    public static final int design_fab_background = 2131230881;
    public static final int design_ic_visibility = 2131230882;
    public static final int design_ic_visibility_off = 2131230883;
    public static final int design_password_eye = 2131230884;
    public static final int design_snackbar_background = 2131230885;
    public static final int edt_border = 2131230886;
    /**
     * gmail_tabs_step1 takes 2131230888, leaving 2131230887 unused after edt_border. The three
     * step names hold consecutive values, so their numeric order matches their step suffix.
     */
    public static final int gmail_tabs_step1 = 2131230888;
    public static final int gmail_tabs_step2 = 2131230889;
    public static final int gmail_tabs_step3 = 2131230890;
    public static final int googleg_disabled_color_18 = 2131230891;
    public static final int googleg_standard_color_18 = 2131230892;
    public static final int grabber = 2131230893;
    public static final int ham = 2131230894;
    public static final int headset_pro_cancel_icn = 2131230895;
    public static final int headset_pro_focus_xs_icn = 2131230896;
    public static final int headset_pro_ok_icn = 2131230897;
    /**
     * ic_alert takes 2131230900, two above headset_pro_ok_icn (2131230897). Both 2131230898 and
     * 2131230899 are skipped here, the only place so far where two values in a row are absent.
     */
    public static final int ic_alert = 2131230900;
    public static final int ic_android = 2131230901;
    public static final int ic_arrow_down_24dp = 2131230902;
    public static final int ic_batter_low = 2131230903;
    /**
     * The 19 names starting with ic_big_ run from 2131230904 to 2131230922 without a gap.
     */
    public static final int ic_big_archive = 2131230904;
    public static final int ic_big_block = 2131230905;
    public static final int ic_big_close = 2131230906;
    public static final int ic_big_compose = 2131230907;
    public static final int ic_big_delete = 2131230908;
    public static final int ic_big_edit = 2131230909;
    public static final int ic_big_end_conversation = 2131230910;
    public static final int ic_big_forward = 2131230911;
    public static final int ic_big_info_details = 2131230912;
    public static final int ic_big_mark = 2131230913;
    public static final int ic_big_quick_reply = 2131230914;
    public static final int ic_big_recent_history = 2131230915;
    public static final int ic_big_reply = 2131230916;
    public static final int ic_big_send = 2131230917;
    public static final int ic_big_star = 2131230918;
    public static final int ic_big_stop = 2131230919;
    public static final int ic_big_test = 2131230920;
    public static final int ic_big_unknown = 2131230921;
    public static final int ic_big_view = 2131230922;
    /**
     * The six names from ic_clock_black_24dp to ic_keyboard_black_24dp sit between the ic_big_ and
     * ic_launcher groups at 2131230923 through 2131230927, following spelling.
     */
    public static final int ic_clock_black_24dp = 2131230923;
    public static final int ic_close = 2131230924;
    public static final int ic_cloud = 2131230925;
    public static final int ic_contact = 2131230926;
    public static final int ic_keyboard_black_24dp = 2131230927;
    /**
     * ic_launcher (2131230928) comes before its eight suffixed variants, which continue through
     * 2131230936. ic_launcher_small_icon falls between the pink/purple and teal entries because
     * the values follow alphabetical order.
     */
    public static final int ic_launcher = 2131230928;
    public static final int ic_launcher_blue = 2131230929;
    public static final int ic_launcher_green = 2131230930;
    public static final int ic_launcher_orange = 2131230931;
    public static final int ic_launcher_pink = 2131230932;
    public static final int ic_launcher_purple = 2131230933;
    public static final int ic_launcher_small_icon = 2131230934;
    public static final int ic_launcher_teal = 2131230935;
    public static final int ic_launcher_yellow = 2131230936;
    /**
     * The 22 names starting with ic_list_ occupy 2131230937 through 2131230958 contiguously.
     * ic_list_3652 comes first because digits sort before letters.
     */
    public static final int ic_list_3652 = 2131230937;
    public static final int ic_list_aim2 = 2131230938;
    public static final int ic_list_alert = 2131230939;
    public static final int ic_list_alert_disabled = 2131230940;
    public static final int ic_list_aol2 = 2131230941;
    public static final int ic_list_exchange2 = 2131230942;
    public static final int ic_list_gmail2 = 2131230943;
    public static final int ic_list_hotmail2 = 2131230944;
    public static final int ic_list_icloud2 = 2131230945;
    public static final int ic_list_liveview = 2131230946;
    public static final int ic_list_liveware = 2131230947;
    public static final int ic_list_mail = 2131230948;
    public static final int ic_list_metawatch = 2131230949;
    public static final int ic_list_motoactv = 2131230950;
    public static final int ic_list_other2 = 2131230951;
    public static final int ic_list_override = 2131230952;
    public static final int ic_list_pebble = 2131230953;
    public static final int ic_list_silent = 2131230954;
    public static final int ic_list_sms = 2131230955;
    public static final int ic_list_toq = 2131230956;
    public static final int ic_list_wear = 2131230957;
    public static final int ic_list_yahoo2 = 2131230958;
    /**
     * The three ic_m3_chip_ names and ic_mail fill 2131230959 to 2131230962, bridging directly
     * into the ic_menu_ group.
     */
    public static final int ic_m3_chip_check = 2131230959;
    public static final int ic_m3_chip_checked_circle = 2131230960;
    public static final int ic_m3_chip_close = 2131230961;
    public static final int ic_mail = 2131230962;
    /**
     * The 36 names starting with ic_menu_ span 2131230963 to 2131231004. That range holds 42
     * integers, and six of them are skipped inside it: 2131230966, 2131230978, 2131230984,
     * 2131230994, 2131230997 and 2131230998.
     */
    public static final int ic_menu_add = 2131230963;
    public static final int ic_menu_archive = 2131230964;
    public static final int ic_menu_block = 2131230965;
    /**
     * ic_menu_close is 2131230967, two above ic_menu_block, because 2131230966 is unused.
     */
    public static final int ic_menu_close = 2131230967;
    public static final int ic_menu_compose = 2131230968;
    public static final int ic_menu_copy = 2131230969;
    public static final int ic_menu_delete = 2131230970;
    public static final int ic_menu_edit = 2131230971;
    public static final int ic_menu_email = 2131230972;
    public static final int ic_menu_email_forward = 2131230973;
    public static final int ic_menu_email_reply = 2131230974;
    public static final int ic_menu_email_reply_all = 2131230975;
    public static final int ic_menu_end_conversation = 2131230976;
    public static final int ic_menu_forward = 2131230977;
    /**
     * ic_menu_help is 2131230979; 2131230978 after ic_menu_forward is unused.
     */
    public static final int ic_menu_help = 2131230979;
    public static final int ic_menu_history = 2131230980;
    public static final int ic_menu_incognito = 2131230981;
    public static final int ic_menu_info_details = 2131230982;
    public static final int ic_menu_lock = 2131230983;
    /**
     * ic_menu_mark is 2131230985; 2131230984 after ic_menu_lock is unused.
     */
    public static final int ic_menu_mark = 2131230985;
    public static final int ic_menu_no_view = 2131230986;
    public static final int ic_menu_notifications = 2131230987;
    public static final int ic_menu_quick_reply = 2131230988;
    public static final int ic_menu_recent_history = 2131230989;
    public static final int ic_menu_refresh = 2131230990;
    public static final int ic_menu_reorder = 2131230991;
    public static final int ic_menu_reply = 2131230992;
    public static final int ic_menu_save = 2131230993;
    /**
     * ic_menu_send is 2131230995; 2131230994 after ic_menu_save is unused.
     */
    public static final int ic_menu_send = 2131230995;
    public static final int ic_menu_settings = 2131230996;
    /**
     * ic_menu_star is 2131230999, three above ic_menu_settings (2131230996). Two values are
     * skipped between these adjacent names.
     */
    public static final int ic_menu_star = 2131230999;
    public static final int ic_menu_stop = 2131231000;
    public static final int ic_menu_sub = 2131231001;
    public static final int ic_menu_unknown = 2131231002;
    public static final int ic_menu_unlock = 2131231003;
    public static final int ic_menu_view = 2131231004;
    /**
     * ic_mic and the four ic_mtrl_ names continue contiguously from 2131231005 to 2131231009.
     */
    public static final int ic_mic = 2131231005;
    public static final int ic_mtrl_checked_circle = 2131231006;
    public static final int ic_mtrl_chip_checked_black = 2131231007;
    public static final int ic_mtrl_chip_checked_circle = 2131231008;
    public static final int ic_mtrl_chip_close_circle = 2131231009;
    /**
     * The 39 names starting with ic_not_ run contiguously from 2131231010 to 2131231048. Each
     * ic_not_action_ name with a _dark variant is immediately followed by that variant, one value
     * higher. For example, ic_not_action_open is 2131231021 and ic_not_action_open_dark is
     * 2131231022.
     */
    public static final int ic_not_3652 = 2131231010;
    public static final int ic_not_action_archive = 2131231011;
    public static final int ic_not_action_archive_dark = 2131231012;
    public static final int ic_not_action_delete = 2131231013;
    public static final int ic_not_action_delete_dark = 2131231014;
    public static final int ic_not_action_delete_message = 2131231015;
    public static final int ic_not_action_delete_message_dark = 2131231016;
    public static final int ic_not_action_disable = 2131231017;
    public static final int ic_not_action_invisible = 2131231018;
    public static final int ic_not_action_mark_as_read = 2131231019;
    public static final int ic_not_action_mark_as_read_dark = 2131231020;
    public static final int ic_not_action_open = 2131231021;
    public static final int ic_not_action_open_dark = 2131231022;
    public static final int ic_not_action_quick_reply = 2131231023;
    public static final int ic_not_action_quick_reply_dark = 2131231024;
    public static final int ic_not_action_reply = 2131231025;
    public static final int ic_not_action_reply_dark = 2131231026;
    public static final int ic_not_aim2 = 2131231027;
    public static final int ic_not_aol2 = 2131231028;
    public static final int ic_not_audio = 2131231029;
    public static final int ic_not_blue = 2131231030;
    public static final int ic_not_chat = 2131231031;
    public static final int ic_not_exchange2 = 2131231032;
    public static final int ic_not_exclamation = 2131231033;
    public static final int ic_not_gmail2 = 2131231034;
    public static final int ic_not_green = 2131231035;
    public static final int ic_not_high_pri = 2131231036;
    public static final int ic_not_hotmail2 = 2131231037;
    public static final int ic_not_icloud2 = 2131231038;
    public static final int ic_not_important = 2131231039;
    public static final int ic_not_orange = 2131231040;
    public static final int ic_not_other2 = 2131231041;
    public static final int ic_not_pink = 2131231042;
    public static final int ic_not_purple = 2131231043;
    public static final int ic_not_red = 2131231044;
    public static final int ic_not_teal = 2131231045;
    public static final int ic_not_voice_reply = 2131231046;
    public static final int ic_not_yahoo2 = 2131231047;
    public static final int ic_not_yellow = 2131231048;
    /**
     * ic_reorde is used as spelled and takes 2131231049, directly after ic_not_yellow.
     */
    public static final int ic_reorde = 2131231049;
    public static final int ic_send = 2131231050;
    public static final int ic_type_email = 2131231051;
    public static final int ic_type_sms = 2131231052;
    public static final int ic_volume = 2131231053;
    /**
     * The three icn_ names hold 2131231054 to 2131231056. Their order comes from the characters
     * after icn_, so icn_18x18_black_white_message_notification precedes
     * icn_18x18_message_notification.
     */
    public static final int icn_18x18_black_white_message_notification = 2131231054;
    public static final int icn_18x18_message_notification = 2131231055;
    public static final int icn_30x30_message_notification = 2131231056;
    /**
     * The eight names starting with m3_ fill 2131231057 through 2131231064.
     */
    public static final int m3_appbar_background = 2131231057;
    public static final int m3_popupmenu_background_overlay = 2131231058;
    public static final int m3_radiobutton_ripple = 2131231059;
    public static final int m3_selection_control_ripple = 2131231060;
    public static final int m3_tabs_background = 2131231061;
    public static final int m3_tabs_line_indicator = 2131231062;
    public static final int m3_tabs_rounded_line_indicator = 2131231063;
    public static final int m3_tabs_transparent_background = 2131231064;
    /**
     * The ten names starting with material_ fill 2131231065 through 2131231074 with no gap.
     */
    public static final int material_cursor_drawable = 2131231065;
    public static final int material_ic_calendar_black_24dp = 2131231066;
    public static final int material_ic_clear_black_24dp = 2131231067;
    public static final int material_ic_edit_black_24dp = 2131231068;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231069;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231070;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231071;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231072;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231073;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231074;
    /**
     * menu_more sits at 2131231075, between the material_ and mtrl_ groups, because it sorts
     * between those prefixes.
     */
    public static final int menu_more = 2131231075;
    /**
     * The ten names starting with mtrl_ occupy 2131231076 through 2131231085 contiguously.
     */
    public static final int mtrl_dialog_background = 2131231076;
    public static final int mtrl_dropdown_arrow = 2131231077;
    public static final int mtrl_ic_arrow_drop_down = 2131231078;
    public static final int mtrl_ic_arrow_drop_up = 2131231079;
    public static final int mtrl_ic_cancel = 2131231080;
    public static final int mtrl_ic_error = 2131231081;
    public static final int mtrl_navigation_bar_item_background = 2131231082;
    public static final int mtrl_popupmenu_background = 2131231083;
    public static final int mtrl_popupmenu_background_overlay = 2131231084;
    public static final int mtrl_tabs_default_indicator = 2131231085;
    public static final int navigation_empty_icon = 2131231086;
    public static final int no_image = 2131231087;
    /**
     * The eleven names starting with notification_ occupy 2131231088 through 2131231098. Among
     * them, the _low and _normal forms come out in spelling order rather than grouped by base
     * name.
     */
    public static final int notification_action_background = 2131231088;
    public static final int notification_bg = 2131231089;
    public static final int notification_bg_low = 2131231090;
    public static final int notification_bg_low_normal = 2131231091;
    public static final int notification_bg_low_pressed = 2131231092;
    public static final int notification_bg_normal = 2131231093;
    public static final int notification_bg_normal_pressed = 2131231094;
    public static final int notification_icon_background = 2131231095;
    public static final int notification_template_icon_bg = 2131231096;
    public static final int notification_template_icon_low_bg = 2131231097;
    public static final int notification_tile_bg = 2131231098;
    public static final int notify_panel_notification_icon_bg = 2131231099;
    /**
     * pause through shape_dialog_bg run from 2131231100 to 2131231112 with no gap.
     */
    public static final int pause = 2131231100;
    public static final int play = 2131231101;
    public static final int play_disabled = 2131231102;
    public static final int popup_bg = 2131231103;
    public static final int preference_list_divider_material = 2131231104;
    public static final int radio_light_off = 2131231105;
    public static final int radio_light_on = 2131231106;
    public static final int record = 2131231107;
    public static final int record_vibrate = 2131231108;
    public static final int record_vibrate_pause = 2131231109;
    public static final int selector_checkbox = 2131231110;
    public static final int selector_checkbox_on_off = 2131231111;
    public static final int shape_dialog_bg = 2131231112;
    /**
     * silent takes 2131231114, leaving 2131231113 as the last skipped value in the class.
     */
    public static final int silent = 2131231114;
    public static final int spam = 2131231115;
    public static final int stop = 2131231116;
    /**
     * The three tab_ names hold consecutive values from 2131231117 to 2131231119.
     */
    public static final int tab_alerts = 2131231117;
    public static final int tab_history = 2131231118;
    public static final int tab_settings = 2131231119;
    /**
     * The remaining names from test_custom_background onward fill 2131231120 through 2131231134
     * without any gap.
     */
    public static final int test_custom_background = 2131231120;
    public static final int test_level_drawable = 2131231121;
    public static final int text_bg = 2131231122;
    public static final int token_background = 2131231123;
    public static final int token_default = 2131231124;
    public static final int token_selected = 2131231125;
    public static final int tooltip_frame_dark = 2131231126;
    public static final int tooltip_frame_light = 2131231127;
    public static final int transparent = 2131231128;
    public static final int watches = 2131231129;
    public static final int wear_stacks = 2131231130;
    public static final int widget_bg = 2131231131;
    public static final int widget_frame = 2131231132;
    public static final int x = 2131231133;
    /**
     * zz11 holds the highest value, 2131231134. Subtracting aa11's 2131230726 gives 408, so the
     * class covers 409 integers, of which the 397 declared constants use all but the twelve
     * skipped ones.
     */
    public static final int zz11 = 2131231134;
}
