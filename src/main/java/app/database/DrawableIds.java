/*
 * Holds a fixed table of named int constants, listed in ascending value order and grouped by name
 * prefix, so other code can refer to each value by name rather than by raw number. All but one
 * field are compile-time constants set in their declarations, so the compiler copies their values
 * into any class that reads them. The single exception gets its value in the static initializer at
 * the end. No methods are declared, so no call order applies. Reading one of the copied constants
 * does not trigger class initialization, while reading the exception does.
 */
package app.database;

/**
 * The class is final, so no subclass can add or shadow fields, and every field is public static
 * final, so no value can be reassigned after initialization. Checked entry by entry, the values
 * rise strictly from top to bottom, with divider_line's value in its place, so every value is
 * distinct.
 */
public final class DrawableIds {
    /**
     * Because this is a constant expression, callers compiled against it embed 2131230837
     * directly. If the value here changes, any class that reads it must be recompiled or it keeps
     * the old number. Every value in the table is below Integer.MAX_VALUE (2147483647), so all of
     * them stay positive ints.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230837;
    public static final int abc_action_bar_item_background_material = 2131230838;
    public static final int abc_btn_borderless_material = 2131230839;
    public static final int abc_btn_check_material = 2131230840;
    public static final int abc_btn_check_material_anim = 2131230841;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230842;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230843;
    public static final int abc_btn_colored_material = 2131230844;
    public static final int abc_btn_default_mtrl_shape = 2131230845;
    public static final int abc_btn_radio_material = 2131230846;
    public static final int abc_btn_radio_material_anim = 2131230847;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230848;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230849;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230850;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230851;
    public static final int abc_cab_background_internal_bg = 2131230852;
    public static final int abc_cab_background_top_material = 2131230853;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230854;
    public static final int abc_control_background_material = 2131230855;
    public static final int abc_dialog_material_background = 2131230856;
    public static final int abc_edit_text_material = 2131230857;
    public static final int abc_ic_ab_back_material = 2131230858;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230859;
    public static final int abc_ic_clear_material = 2131230860;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230861;
    public static final int abc_ic_go_search_api_material = 2131230862;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230863;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230864;
    public static final int abc_ic_menu_overflow_material = 2131230865;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230866;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230867;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230868;
    public static final int abc_ic_search_api_material = 2131230869;
    public static final int abc_ic_star_black_16dp = 2131230870;
    public static final int abc_ic_star_black_36dp = 2131230871;
    public static final int abc_ic_star_black_48dp = 2131230872;
    public static final int abc_ic_star_half_black_16dp = 2131230873;
    public static final int abc_ic_star_half_black_36dp = 2131230874;
    public static final int abc_ic_star_half_black_48dp = 2131230875;
    public static final int abc_ic_voice_search_api_material = 2131230876;
    public static final int abc_item_background_holo_dark = 2131230877;
    public static final int abc_item_background_holo_light = 2131230878;
    public static final int abc_list_divider_material = 2131230879;
    public static final int abc_list_divider_mtrl_alpha = 2131230880;
    public static final int abc_list_focused_holo = 2131230881;
    public static final int abc_list_longpressed_holo = 2131230882;
    public static final int abc_list_pressed_holo_dark = 2131230883;
    public static final int abc_list_pressed_holo_light = 2131230884;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230885;
    public static final int abc_list_selector_background_transition_holo_light = 2131230886;
    public static final int abc_list_selector_disabled_holo_dark = 2131230887;
    public static final int abc_list_selector_disabled_holo_light = 2131230888;
    public static final int abc_list_selector_holo_dark = 2131230889;
    public static final int abc_list_selector_holo_light = 2131230890;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230891;
    public static final int abc_popup_background_mtrl_mult = 2131230892;
    public static final int abc_ratingbar_indicator_material = 2131230893;
    public static final int abc_ratingbar_material = 2131230894;
    public static final int abc_ratingbar_small_material = 2131230895;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230896;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230897;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230898;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230899;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230900;
    public static final int abc_seekbar_thumb_material = 2131230901;
    public static final int abc_seekbar_tick_mark_material = 2131230902;
    public static final int abc_seekbar_track_material = 2131230903;
    public static final int abc_spinner_mtrl_am_alpha = 2131230904;
    public static final int abc_spinner_textfield_background_material = 2131230905;
    public static final int abc_switch_thumb_material = 2131230906;
    public static final int abc_switch_track_mtrl_alpha = 2131230907;
    public static final int abc_tab_indicator_material = 2131230908;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230909;
    public static final int abc_text_cursor_material = 2131230910;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230911;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230912;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230913;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230914;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230915;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230916;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230917;
    public static final int abc_textfield_default_mtrl_alpha = 2131230918;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230919;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230920;
    public static final int abc_textfield_search_material = 2131230921;
    public static final int abc_vector_test = 2131230922;
    /**
     * From the first entry through here the values run one apart: 2131230923 minus 2131230837 is
     * 86, matching the 86 steps between these two declarations. The next entry jumps to
     * 2131230937, so the sequence has gaps, and one constant cannot be derived from another by
     * adding an offset.
     */
    public static final int action_button = 2131230923;
    public static final int avd_hide_password = 2131230937;
    public static final int avd_show_password = 2131230938;
    public static final int btn_checkbox_checked_mtrl = 2131230940;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230941;
    public static final int btn_checkbox_unchecked_mtrl = 2131230942;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230943;
    public static final int btn_radio_off_mtrl = 2131230944;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230945;
    public static final int btn_radio_on_mtrl = 2131230946;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230947;
    public static final int button_down = 2131230948;
    public static final int button_up = 2131230949;
    /**
     * Another gap sits just above this line: button_up is 2131230949 and this entry is 2131230951,
     * so one value is skipped.
     */
    public static final int common_full_open_on_phone = 2131230951;
    public static final int common_google_signin_btn_icon_dark = 2131230952;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230953;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230954;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230955;
    public static final int common_google_signin_btn_icon_disabled = 2131230956;
    public static final int common_google_signin_btn_icon_light = 2131230957;
    public static final int common_google_signin_btn_icon_light_focused = 2131230958;
    public static final int common_google_signin_btn_icon_light_normal = 2131230959;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230960;
    public static final int common_google_signin_btn_text_dark = 2131230961;
    public static final int common_google_signin_btn_text_dark_focused = 2131230962;
    public static final int common_google_signin_btn_text_dark_normal = 2131230963;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230964;
    public static final int common_google_signin_btn_text_disabled = 2131230965;
    public static final int common_google_signin_btn_text_light = 2131230966;
    public static final int common_google_signin_btn_text_light_focused = 2131230967;
    public static final int common_google_signin_btn_text_light_normal = 2131230968;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230969;
    public static final int design_bottom_navigation_item_background = 2131230970;
    public static final int design_fab_background = 2131230971;
    public static final int design_ic_visibility = 2131230972;
    public static final int design_ic_visibility_off = 2131230973;
    public static final int design_password_eye = 2131230974;
    public static final int design_snackbar_background = 2131230975;
    /**
     * Declared without an initializer, this is a blank final that the static block must assign
     * exactly once; the compiler rejects the class if that assignment is removed or duplicated.
     * Because it is not a constant variable, it cannot serve as a case label in a switch
     * statement. Each read also goes through the field at run time instead of being copied into
     * the caller.
     */
    public static final int divider_line;
    /**
     * The step from divider_line's 2131230976 to this 2131230979 skips two values.
     */
    public static final int googleg_disabled_color_18 = 2131230979;
    public static final int googleg_standard_color_18 = 2131230980;
    /**
     * Here the sequence jumps by 15, from 2131230980 to 2131230995.
     */
    public static final int ic_mtrl_checked_circle = 2131230995;
    public static final int ic_mtrl_chip_checked_black = 2131230996;
    public static final int ic_mtrl_chip_checked_circle = 2131230997;
    public static final int ic_mtrl_chip_close_circle = 2131230998;
    /**
     * This is the largest gap in the table, a step of 91 from 2131230998 to 2131231089.
     */
    public static final int mtrl_dialog_background = 2131231089;
    public static final int mtrl_dropdown_arrow = 2131231090;
    public static final int mtrl_ic_arrow_drop_down = 2131231091;
    public static final int mtrl_ic_arrow_drop_up = 2131231092;
    public static final int mtrl_ic_cancel = 2131231093;
    public static final int mtrl_ic_error = 2131231094;
    public static final int mtrl_popupmenu_background = 2131231095;
    public static final int mtrl_popupmenu_background_dark = 2131231096;
    public static final int mtrl_tabs_default_indicator = 2131231097;
    public static final int navigation_empty_icon = 2131231098;
    public static final int network_error = 2131231099;
    /**
     * From network_error at 2131231099 this entry skips two values to 2131231102, and the
     * following entries then run one apart through 2131231113.
     */
    public static final int notification_action_background = 2131231102;
    public static final int notification_bg = 2131231103;
    public static final int notification_bg_low = 2131231104;
    public static final int notification_bg_low_normal = 2131231105;
    public static final int notification_bg_low_pressed = 2131231106;
    public static final int notification_bg_normal = 2131231107;
    public static final int notification_bg_normal_pressed = 2131231108;
    public static final int notification_icon_background = 2131231109;
    public static final int notification_template_icon_bg = 2131231110;
    public static final int notification_template_icon_low_bg = 2131231111;
    public static final int notification_tile_bg = 2131231112;
    public static final int notify_panel_notification_icon_bg = 2131231113;
    /**
     * Past this point the entries step by two (2131231115, 2131231117, 2131231119) until the final
     * pair, which is one apart.
     */
    public static final int shadow_line = 2131231115;
    public static final int test_custom_background = 2131231117;
    public static final int tooltip_frame_dark = 2131231119;
    /**
     * This is the table's highest value. 2131231120 minus the lowest, 2131230837, is 283, so the
     * range spans 284 values. Only 158 fields are declared, which leaves 126 values in that range
     * with no name here.
     */
    public static final int tooltip_frame_light = 2131231120;

    // Assigned at class initialization, so it is not a compile-time constant
    static {
        // The value 2131230976 keeps the ascending order, falling between
        // design_snackbar_background (2131230975) and googleg_disabled_color_18 (2131230979).
        // Because the field is read at run time, a change to this number reaches callers without
        // recompiling them, unlike the constants above. The first read of divider_line from
        // another class is what runs this block.
        divider_line = 2131230976;
    }
}
