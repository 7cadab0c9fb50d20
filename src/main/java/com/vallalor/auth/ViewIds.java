/*
 * Names each view by its own int constant, one public static final field per name, so code can
 * refer to a view by field rather than by a raw number.
 */
package com.vallalor.auth;

/**
 * Fields appear in code-point order of their names, and their values rise strictly with that
 * order, so no two names share a value; keeping that order means a name placed between two others
 * takes a value between theirs.
 */
public final class ViewIds {
    /**
     * Lowest value here; the highest is wrap_content at 2131296922, so every value lies in that
     * range. Each field is a compile-time constant, so Java copies the number into every class
     * that reads it, and a changed value reaches those classes only when they are recompiled.
     */
    public static final int action0 = 2131296305;
    /**
     * The seven action_bar names take consecutive values, 2131296306 through 2131296312.
     */
    public static final int action_bar = 2131296306;
    public static final int action_bar_activity_content = 2131296307;
    public static final int action_bar_container = 2131296308;
    public static final int action_bar_root = 2131296309;
    public static final int action_bar_spinner = 2131296310;
    public static final int action_bar_subtitle = 2131296311;
    public static final int action_bar_title = 2131296312;
    /**
     * Values are not contiguous: 2131296313 falls between action_bar_title and action_cancel and
     * no field here holds it.
     */
    public static final int action_cancel = 2131296314;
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
    public static final int alertTitle = 2131296330;
    public static final int all = 2131296331;
    public static final int async = 2131296335;
    public static final int blocking = 2131296354;
    public static final int bottom = 2131296355;
    /**
     * The five browser_actions_ names take consecutive values, 2131296357 to 2131296361.
     */
    public static final int browser_actions_header_text = 2131296357;
    public static final int browser_actions_menu_item_icon = 2131296358;
    public static final int browser_actions_menu_item_text = 2131296359;
    public static final int browser_actions_menu_items = 2131296360;
    public static final int browser_actions_menu_view = 2131296361;
    public static final int buttonPanel = 2131296362;
    public static final int cancel_action = 2131296363;
    public static final int chains = 2131296375;
    public static final int checkbox = 2131296384;
    public static final int chronometer = 2131296389;
    public static final int content = 2131296411;
    public static final int contentPanel = 2131296412;
    public static final int custom = 2131296421;
    public static final int customPanel = 2131296422;
    public static final int decor_content_parent = 2131296427;
    public static final int default_activity_button = 2131296428;
    public static final int edit_query = 2131296453;
    public static final int end = 2131296458;
    public static final int end_padder = 2131296459;
    public static final int expand_activities_button = 2131296476;
    public static final int expanded_menu = 2131296479;
    public static final int forever = 2131296509;
    public static final int group_divider = 2131296524;
    public static final int home = 2131296529;
    public static final int icon = 2131296532;
    public static final int icon_group = 2131296533;
    public static final int image = 2131296536;
    public static final int info = 2131296540;
    /**
     * The step from info at 2131296540 to italic at 2131296623 is the widest gap in the class, 83
     * numbers.
     */
    public static final int italic = 2131296623;
    public static final int left = 2131296631;
    public static final int line1 = 2131296637;
    public static final int line3 = 2131296638;
    public static final int listMode = 2131296645;
    public static final int list_item = 2131296646;
    public static final int media_actions = 2131296657;
    public static final int message = 2131296658;
    public static final int multiply = 2131296692;
    public static final int none = 2131296703;
    public static final int normal = 2131296704;
    /**
     * The three notification_ names take consecutive values, 2131296709 to 2131296711.
     */
    public static final int notification_background = 2131296709;
    public static final int notification_main_column = 2131296710;
    public static final int notification_main_column_container = 2131296711;
    public static final int packed = 2131296719;
    public static final int parent = 2131296721;
    public static final int parentPanel = 2131296722;
    public static final int password = 2131296724;
    /**
     * progress_cir and progress_circular are distinct fields with distinct values, 2131296743 and
     * 2131296744; one name being a prefix of the other does not make them aliases.
     */
    public static final int progress_cir = 2131296743;
    public static final int progress_circular = 2131296744;
    public static final int progress_horizontal = 2131296745;
    public static final int radio = 2131296751;
    public static final int right = 2131296764;
    public static final int right_icon = 2131296765;
    public static final int right_side = 2131296766;
    public static final int screen = 2131296783;
    public static final int scrollIndicatorDown = 2131296786;
    public static final int scrollIndicatorUp = 2131296787;
    public static final int scrollView = 2131296788;
    /**
     * The search_ names span 2131296791 to 2131296801, with 2131296797, between search_go_btn and
     * search_mag_icon, left unnamed.
     */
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
    public static final int shortcut = 2131296810;
    public static final int spacer = 2131296831;
    public static final int split_action_bar = 2131296832;
    public static final int spread = 2131296833;
    public static final int spread_inside = 2131296834;
    /**
     * The three src_ names take consecutive values, 2131296835 to 2131296837.
     */
    public static final int src_atop = 2131296835;
    public static final int src_in = 2131296836;
    public static final int src_over = 2131296837;
    public static final int start = 2131296840;
    public static final int status_bar_latest_event_content = 2131296841;
    public static final int submenuarrow = 2131296843;
    public static final int submit_area = 2131296844;
    public static final int tabMode = 2131296845;
    /**
     * The three tag_ names take consecutive values, 2131296855 to 2131296857.
     */
    public static final int tag_transition_group = 2131296855;
    public static final int tag_unhandled_key_event_manager = 2131296856;
    public static final int tag_unhandled_key_listeners = 2131296857;
    public static final int text = 2131296863;
    public static final int text2 = 2131296864;
    public static final int textSpacerNoButtons = 2131296866;
    public static final int textSpacerNoTitle = 2131296867;
    public static final int time = 2131296876;
    public static final int title = 2131296877;
    public static final int titleDividerNoCustom = 2131296878;
    public static final int title_template = 2131296882;
    public static final int top = 2131296888;
    public static final int topPanel = 2131296889;
    public static final int uniform = 2131296900;
    public static final int up = 2131296902;
    public static final int username = 2131296905;
    /**
     * The name keeps its capital L and must be matched exactly; it sorts before webview because
     * 'a' precedes 'v'.
     */
    public static final int webauth_activity_Layout = 2131296916;
    public static final int webview = 2131296917;
    public static final int wrap = 2131296921;
    /**
     * Highest value in the class; wrap, its prefix, sits just below at 2131296921.
     */
    public static final int wrap_content = 2131296922;
}
