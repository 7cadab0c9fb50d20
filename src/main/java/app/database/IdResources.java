/*
 * Holds named int identifiers as static fields of one class, with no methods and no instance
 * state, so other code reads the fields directly. Each value is unique. Read from top to bottom
 * the values strictly rise, following the sorted order of the names with uppercase names first,
 * but neighbouring values often leave gaps. Most fields are constant expressions, which Java
 * copies into the code that uses them. Ten are blank finals set in the static block at the bottom,
 * which makes them ordinary fields that are read once this class is initialized.
 */
package app.database;

/**
 * Declared final so it cannot be subclassed. Every member is static, so no instance is needed, and
 * no field changes after class initialization completes.
 */
public final class IdResources {
    /**
     * BOTTOM_END holds the smallest value because uppercase letters sort before lowercase ones, so
     * the four uppercase names take the lowest numbers. No field here holds 2131296259 through
     * 2131296263, so these four are not one contiguous run.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int TOP_END = 2131296264;
    public static final int TOP_START = 2131296265;
    /**
     * No field holds 2131296267, so accessibility_custom_action_0 does not directly follow this
     * value. A value's distance from another is not a reliable way to find a field.
     */
    public static final int accessibility_action_clickable_span = 2131296266;
    /**
     * The numbered custom actions follow the text order of their names, not their numeric suffix.
     * For example, _0 is 2131296268, _1 is 2131296269, _10 is 2131296270 and _2 is 2131296280.
     * Code that needs the value for index n must pick the field by name. Adding n to
     * accessibility_custom_action_0 fails: for n = 2 it gives 2131296270, which is the value of
     * _10.
     */
    public static final int accessibility_custom_action_0 = 2131296268;
    public static final int accessibility_custom_action_1 = 2131296269;
    public static final int accessibility_custom_action_10 = 2131296270;
    public static final int accessibility_custom_action_11 = 2131296271;
    public static final int accessibility_custom_action_12 = 2131296272;
    public static final int accessibility_custom_action_13 = 2131296273;
    public static final int accessibility_custom_action_14 = 2131296274;
    public static final int accessibility_custom_action_15 = 2131296275;
    public static final int accessibility_custom_action_16 = 2131296276;
    public static final int accessibility_custom_action_17 = 2131296277;
    public static final int accessibility_custom_action_18 = 2131296278;
    public static final int accessibility_custom_action_19 = 2131296279;
    public static final int accessibility_custom_action_2 = 2131296280;
    public static final int accessibility_custom_action_20 = 2131296281;
    public static final int accessibility_custom_action_21 = 2131296282;
    public static final int accessibility_custom_action_22 = 2131296283;
    public static final int accessibility_custom_action_23 = 2131296284;
    public static final int accessibility_custom_action_24 = 2131296285;
    public static final int accessibility_custom_action_25 = 2131296286;
    public static final int accessibility_custom_action_26 = 2131296287;
    public static final int accessibility_custom_action_27 = 2131296288;
    public static final int accessibility_custom_action_28 = 2131296289;
    public static final int accessibility_custom_action_29 = 2131296290;
    public static final int accessibility_custom_action_3 = 2131296291;
    public static final int accessibility_custom_action_30 = 2131296292;
    public static final int accessibility_custom_action_31 = 2131296293;
    public static final int accessibility_custom_action_4 = 2131296294;
    public static final int accessibility_custom_action_5 = 2131296295;
    public static final int accessibility_custom_action_6 = 2131296296;
    public static final int accessibility_custom_action_7 = 2131296297;
    public static final int accessibility_custom_action_8 = 2131296298;
    public static final int accessibility_custom_action_9 = 2131296299;
    /**
     * action0 jumps to 2131296305 after accessibility_custom_action_9 at 2131296299. Code that
     * scans a numeric range cannot assume every number in it belongs to a field.
     */
    public static final int action0 = 2131296305;
    public static final int action_bar = 2131296306;
    public static final int action_bar_activity_content = 2131296307;
    public static final int action_bar_container = 2131296308;
    public static final int action_bar_root = 2131296309;
    public static final int action_bar_spinner = 2131296310;
    public static final int action_bar_subtitle = 2131296311;
    public static final int action_bar_title = 2131296312;
    public static final int action_container = 2131296315;
    public static final int action_context_bar = 2131296316;
    public static final int action_divider = 2131296317;
    public static final int action_image = 2131296318;
    public static final int action_menu_divider = 2131296319;
    public static final int action_menu_presenter = 2131296320;
    public static final int action_mode_bar = 2131296321;
    public static final int action_mode_bar_stub = 2131296322;
    public static final int action_mode_close_button = 2131296323;
    public static final int action_text = 2131296324;
    public static final int actions = 2131296325;
    public static final int activity_chooser_view_content = 2131296326;
    public static final int add = 2131296327;
    public static final int adjust_height = 2131296328;
    public static final int adjust_width = 2131296329;
    public static final int alertTitle = 2131296330;
    public static final int always = 2131296333;
    public static final int async = 2131296335;
    public static final int auto = 2131296342;
    /**
     * back_icon is declared without a value and assigned in the static block. As a blank final it
     * is not a constant expression, so it cannot serve as a switch case label or an annotation
     * element value. Reading it from another class triggers initialization of IdResources. Its
     * value 2131296348 still falls between auto and barrier, which keeps the rising order.
     */
    public static final int back_icon;
    public static final int barrier = 2131296350;
    public static final int baseline = 2131296351;
    public static final int beginning = 2131296352;
    public static final int blocking = 2131296354;
    public static final int bottom = 2131296355;
    public static final int buttonPanel = 2131296362;
    public static final int cancel_action = 2131296363;
    public static final int cancel_button = 2131296364;
    public static final int center = 2131296370;
    public static final int checkbox = 2131296384;
    public static final int checked = 2131296385;
    public static final int child_policies = 2131296386;
    public static final int chip = 2131296387;
    public static final int chip_group = 2131296388;
    public static final int chronometer = 2131296389;
    public static final int clear_text = 2131296391;
    public static final int collapseActionView = 2131296395;
    public static final int confirm_button = 2131296408;
    public static final int container = 2131296410;
    public static final int content = 2131296411;
    public static final int contentPanel = 2131296412;
    public static final int coordinator = 2131296419;
    public static final int custom = 2131296421;
    public static final int customPanel = 2131296422;
    public static final int cut = 2131296423;
    public static final int dark = 2131296424;
    public static final int date_picker_actions = 2131296425;
    public static final int decor_content_parent = 2131296427;
    public static final int default_activity_button = 2131296428;
    public static final int description = 2131296429;
    public static final int design_bottom_sheet = 2131296430;
    public static final int design_menu_item_action_area = 2131296431;
    public static final int design_menu_item_action_area_stub = 2131296432;
    public static final int design_menu_item_text = 2131296433;
    public static final int design_navigation_view = 2131296434;
    public static final int dialog_button = 2131296441;
    /**
     * dialog_cancel_button and the field below it are blank finals set in the static block to
     * 2131296442 and 2131296443, the two values just after dialog_button.
     */
    public static final int dialog_cancel_button;
    public static final int dialog_logout_button;
    public static final int disableHome = 2131296446;
    public static final int dropdown_menu = 2131296452;
    public static final int edit_query = 2131296453;
    public static final int end = 2131296458;
    public static final int end_padder = 2131296459;
    public static final int expand_activities_button = 2131296476;
    public static final int expanded_menu = 2131296479;
    public static final int fade = 2131296480;
    public static final int fill = 2131296485;
    public static final int filled = 2131296488;
    public static final int fingerprint_description = 2131296492;
    public static final int fingerprint_error = 2131296493;
    public static final int fingerprint_icon = 2131296494;
    public static final int fingerprint_subtitle = 2131296496;
    public static final int fixed = 2131296503;
    /**
     * footer_section is a blank final set later to 2131296508, which places it between fixed at
     * 2131296503 and forever at 2131296509.
     */
    public static final int footer_section;
    public static final int forever = 2131296509;
    public static final int fragment_container_view_tag = 2131296512;
    public static final int ghost_view = 2131296520;
    public static final int ghost_view_holder = 2131296521;
    public static final int gone = 2131296523;
    public static final int group_divider = 2131296524;
    public static final int home = 2131296529;
    public static final int homeAsUp = 2131296530;
    public static final int icon = 2131296532;
    public static final int icon_group = 2131296533;
    public static final int icon_only = 2131296534;
    public static final int ifRoom = 2131296535;
    public static final int image = 2131296536;
    public static final int info = 2131296540;
    public static final int info_button = 2131296541;
    public static final int info_section = 2131296543;
    /**
     * The value jumps from info_section at 2131296543 to 2131296620, leaving 76 numbers in between
     * that no field here holds.
     */
    public static final int invisible = 2131296620;
    public static final int italic = 2131296623;
    public static final int item_touch_helper_previous_elevation = 2131296624;
    public static final int labeled = 2131296625;
    public static final int largeLabel = 2131296627;
    public static final int left = 2131296631;
    public static final int light = 2131296632;
    public static final int line1 = 2131296637;
    public static final int line3 = 2131296638;
    public static final int listMode = 2131296645;
    public static final int list_item = 2131296646;
    /**
     * logoutContainer sorts before logout_header_button because 'C' precedes '_' in character
     * order. That is why the static block gives it 2131296649 and logout_header_button 2131296650.
     */
    public static final int logoutContainer;
    public static final int logout_header_button;
    public static final int masked = 2131296656;
    public static final int media_actions = 2131296657;
    public static final int message = 2131296658;
    public static final int middle = 2131296662;
    public static final int mini = 2131296663;
    public static final int mitigation = 2131296664;
    public static final int month_grid = 2131296665;
    public static final int month_navigation_bar = 2131296666;
    public static final int month_navigation_fragment_toggle = 2131296667;
    public static final int month_navigation_next = 2131296668;
    public static final int month_navigation_previous = 2131296669;
    public static final int month_title = 2131296670;
    /**
     * From middle at 2131296662 through mtrl_picker_title_text at 2131296690, the values run
     * without a gap. Values are plain literals and nothing here checks them. A new field inside
     * such a run needs a number no other field uses, or two names would share a value and lookups
     * by value would become ambiguous.
     */
    public static final int mtrl_calendar_day_selector_frame = 2131296671;
    public static final int mtrl_calendar_days_of_week = 2131296672;
    public static final int mtrl_calendar_frame = 2131296673;
    public static final int mtrl_calendar_main_pane = 2131296674;
    public static final int mtrl_calendar_months = 2131296675;
    public static final int mtrl_calendar_selection_frame = 2131296676;
    public static final int mtrl_calendar_text_input_frame = 2131296677;
    public static final int mtrl_calendar_year_selector_frame = 2131296678;
    public static final int mtrl_card_checked_layer_id = 2131296679;
    public static final int mtrl_child_content_container = 2131296680;
    public static final int mtrl_internal_children_alpha_tag = 2131296681;
    public static final int mtrl_picker_fullscreen = 2131296682;
    public static final int mtrl_picker_header = 2131296683;
    public static final int mtrl_picker_header_selection_text = 2131296684;
    public static final int mtrl_picker_header_title_and_selection = 2131296685;
    public static final int mtrl_picker_header_toggle = 2131296686;
    public static final int mtrl_picker_text_input_date = 2131296687;
    public static final int mtrl_picker_text_input_range_end = 2131296688;
    public static final int mtrl_picker_text_input_range_start = 2131296689;
    public static final int mtrl_picker_title_text = 2131296690;
    public static final int multiply = 2131296692;
    public static final int navigation_header_container = 2131296696;
    public static final int network_error = 2131296697;
    public static final int never = 2131296698;
    public static final int none = 2131296703;
    public static final int normal = 2131296704;
    public static final int notification_background = 2131296709;
    public static final int notification_main_column = 2131296710;
    public static final int notification_main_column_container = 2131296711;
    public static final int off = 2131296715;
    public static final int on = 2131296717;
    public static final int outline = 2131296718;
    public static final int packed = 2131296719;
    public static final int parallax = 2131296720;
    public static final int parent = 2131296721;
    public static final int parentPanel = 2131296722;
    public static final int parent_matrix = 2131296723;
    public static final int password_toggle = 2131296725;
    public static final int percent = 2131296727;
    public static final int pin = 2131296728;
    public static final int policy_footer_row = 2131296729;
    public static final int policy_item_row = 2131296730;
    public static final int policy_title_row = 2131296731;
    public static final int progress_circular = 2131296744;
    public static final int progress_horizontal = 2131296745;
    public static final int radio = 2131296751;
    /**
     * refresh_security and resolve_button are blank finals assigned 2131296758 and 2131296761 in
     * the static block. Like the other eight, they are read at run time rather than copied into
     * callers.
     */
    public static final int refresh_security;
    public static final int resolve_button;
    public static final int right = 2131296764;
    public static final int right_icon = 2131296765;
    public static final int right_side = 2131296766;
    public static final int rounded = 2131296777;
    public static final int save_non_transition_alpha = 2131296780;
    public static final int save_overlay_view = 2131296781;
    public static final int scale = 2131296782;
    public static final int screen = 2131296783;
    /**
     * screen_title_view is a blank final given 2131296784, between screen at 2131296783 and
     * scrollIndicatorDown at 2131296786.
     */
    public static final int screen_title_view;
    public static final int scrollIndicatorDown = 2131296786;
    public static final int scrollIndicatorUp = 2131296787;
    public static final int scrollView = 2131296788;
    public static final int scrollable = 2131296790;
    public static final int search_badge = 2131296791;
    public static final int search_bar = 2131296792;
    public static final int search_button = 2131296793;
    public static final int search_close_btn = 2131296794;
    public static final int search_edit_frame = 2131296795;
    public static final int search_go_btn = 2131296796;
    public static final int search_mag_icon = 2131296798;
    public static final int search_plate = 2131296799;
    public static final int search_src_text = 2131296800;
    public static final int search_voice_btn = 2131296801;
    public static final int select_dialog_listview = 2131296803;
    public static final int selected = 2131296804;
    /**
     * sf__policy_list is a blank final given 2131296807, between selected at 2131296804 and
     * shortcut at 2131296810.
     */
    public static final int sf__policy_list;
    public static final int shortcut = 2131296810;
    public static final int showCustom = 2131296811;
    public static final int showHome = 2131296812;
    public static final int showTitle = 2131296813;
    public static final int slide = 2131296819;
    public static final int smallLabel = 2131296821;
    public static final int snackbar_action = 2131296822;
    public static final int snackbar_text = 2131296823;
    public static final int spacer = 2131296831;
    public static final int split_action_bar = 2131296832;
    public static final int spread = 2131296833;
    public static final int spread_inside = 2131296834;
    public static final int src_atop = 2131296835;
    public static final int src_in = 2131296836;
    public static final int src_over = 2131296837;
    public static final int standard = 2131296838;
    public static final int standard_divider = 2131296839;
    public static final int start = 2131296840;
    public static final int status_bar_latest_event_content = 2131296841;
    public static final int stretch = 2131296842;
    public static final int submenuarrow = 2131296843;
    public static final int submit_area = 2131296844;
    public static final int tabMode = 2131296845;
    /**
     * The tag_ values run from 2131296846 to 2131296849, then skip to 2131296853 and 2131296855. A
     * range check over these fields would also include numbers that no field holds.
     */
    public static final int tag_accessibility_actions = 2131296846;
    public static final int tag_accessibility_clickable_spans = 2131296847;
    public static final int tag_accessibility_heading = 2131296848;
    public static final int tag_accessibility_pane_title = 2131296849;
    public static final int tag_screen_reader_focusable = 2131296853;
    public static final int tag_transition_group = 2131296855;
    public static final int tag_unhandled_key_event_manager = 2131296856;
    public static final int tag_unhandled_key_listeners = 2131296857;
    public static final int test_checkbox_android_button_tint = 2131296861;
    public static final int test_checkbox_app_button_tint = 2131296862;
    public static final int text = 2131296863;
    public static final int text2 = 2131296864;
    public static final int textSpacerNoButtons = 2131296866;
    public static final int textSpacerNoTitle = 2131296867;
    public static final int text_input_end_icon = 2131296869;
    public static final int text_input_start_icon = 2131296870;
    public static final int text_title_section = 2131296871;
    public static final int textinput_counter = 2131296872;
    public static final int textinput_error = 2131296873;
    public static final int textinput_helper_text = 2131296874;
    public static final int time = 2131296876;
    public static final int title = 2131296877;
    public static final int titleDividerNoCustom = 2131296878;
    public static final int title_bar = 2131296879;
    public static final int title_section = 2131296881;
    public static final int title_template = 2131296882;
    public static final int top = 2131296888;
    public static final int topPanel = 2131296889;
    public static final int touch_outside = 2131296892;
    public static final int transition_current_scene = 2131296893;
    public static final int transition_layout_save = 2131296894;
    public static final int transition_position = 2131296895;
    public static final int transition_scene_layoutid_cache = 2131296896;
    public static final int transition_transform = 2131296897;
    public static final int unchecked = 2131296899;
    public static final int uniform = 2131296900;
    public static final int unlabeled = 2131296901;
    public static final int up = 2131296902;
    public static final int useLogo = 2131296904;
    public static final int view_offset_helper = 2131296909;
    public static final int visible = 2131296912;
    public static final int visible_removing_fragment_view_tag = 2131296913;
    public static final int wide = 2131296918;
    public static final int withText = 2131296920;
    public static final int wrap = 2131296921;
    /**
     * wrap_content sorts last among the names and so holds the largest value, 2131296922.
     */
    public static final int wrap_content = 2131296922;

    static {
        // Runs once when the class is initialized and assigns the ten blank finals. Java requires
        // each to be assigned exactly once on this path, so dropping a line or assigning one twice
        // fails to compile. A new blank final must be assigned here too.
        back_icon = 2131296348;
        dialog_cancel_button = 2131296442;
        dialog_logout_button = 2131296443;
        footer_section = 2131296508;
        logoutContainer = 2131296649;
        logout_header_button = 2131296650;
        refresh_security = 2131296758;
        resolve_button = 2131296761;
        screen_title_view = 2131296784;
        sf__policy_list = 2131296807;
    }
}
