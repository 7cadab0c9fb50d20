/*
 * Gives named int constants, one field per name, with no methods or state. Because every field is
 * a compile-time constant, reading one does not load this class; readers work with the raw int.
 * Since names and values ascend together, a value can be matched back to its name by searching
 * either column in the same order. The lowest value is 2131296266 and the highest 2131296922, 656
 * apart, and many numbers in that span name no field.
 */
package com.raldalor;

/**
 * Constants only, all public static final int fields set from literals, so javac copies each value
 * into every class that reads it. Code compiled against older values keeps them until it is
 * rebuilt.
 */
public final class IdResources {
	/**
	 * Values rise strictly down the file and no two fields share one, so each number maps back to
	 * exactly one name. Keep that one-to-one mapping when adding a field.
	 */
	public static final int accessibility_action_clickable_span = 2131296266;
	/**
	 * accessibility_actions sits right after accessibility_action_clickable_span, at 2131296266
	 * plus 1, because '_' sorts before 's' in the name comparison.
	 */
	public static final int accessibility_actions = 2131296267;
	public static final int accessibility_custom_action_0 = 2131296268;
	public static final int accessibility_custom_action_1 = 2131296269;
	/**
	 * Fields are sorted by name as plain strings, so _10 through _19 come between _1 and _2, and
	 * their values follow that order rather than numeric order.
	 */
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
	/**
	 * _2 takes 2131296280, the number just after _19's 2131296279, so a custom action's value is
	 * not base plus its number: _2 is _0's 2131296268 plus 12, not plus 2.
	 */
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
	/**
	 * _3 again follows a run of two-digit names: _29 ends at 2131296290 and _3 takes 2131296291.
	 */
	public static final int accessibility_custom_action_3 = 2131296291;
	public static final int accessibility_custom_action_30 = 2131296292;
	public static final int accessibility_custom_action_31 = 2131296293;
	/**
	 * There is no _32; after _31 at 2131296293 the single-digit names _4 through _9 take the
	 * consecutive values 2131296294 to 2131296299.
	 */
	public static final int accessibility_custom_action_4 = 2131296294;
	public static final int accessibility_custom_action_5 = 2131296295;
	public static final int accessibility_custom_action_6 = 2131296296;
	public static final int accessibility_custom_action_7 = 2131296297;
	public static final int accessibility_custom_action_8 = 2131296298;
	public static final int accessibility_custom_action_9 = 2131296299;
	public static final int accessibility_hint = 2131296300;
	public static final int accessibility_label = 2131296301;
	public static final int accessibility_role = 2131296302;
	public static final int accessibility_state = 2131296303;
	public static final int accessibility_value = 2131296304;
	/**
	 * Values are not contiguous: 2131296305 is skipped here, and later gaps are wider, for example
	 * info to italic jumps by 83. Never derive one field's value from another by adding an offset.
	 */
	public static final int action_bar = 2131296306;
	public static final int action_bar_activity_content = 2131296307;
	public static final int action_bar_container = 2131296308;
	public static final int action_bar_root = 2131296309;
	public static final int action_bar_spinner = 2131296310;
	public static final int action_bar_subtitle = 2131296311;
	public static final int action_bar_title = 2131296312;
	/**
	 * action_container is 2131296315 while action_bar_title is 2131296312, so 2131296313 and
	 * 2131296314 belong to no field here.
	 */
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
	/**
	 * alertTitle is 3 above add's 2131296327, leaving two numbers unused between them.
	 */
	public static final int alertTitle = 2131296330;
	public static final int async = 2131296335;
	/**
	 * biometric_prompt_container jumps 18, from async's 2131296335 to 2131296353.
	 */
	public static final int biometric_prompt_container = 2131296353;
	public static final int blocking = 2131296354;
	public static final int bottom = 2131296355;
	public static final int buttonPanel = 2131296362;
	public static final int catalyst_redbox_title = 2131296367;
	public static final int center = 2131296370;
	public static final int centerCrop = 2131296371;
	public static final int centerInside = 2131296372;
	public static final int checkbox = 2131296384;
	public static final int checked = 2131296385;
	public static final int chronometer = 2131296389;
	public static final int content = 2131296411;
	public static final int contentPanel = 2131296412;
	public static final int custom = 2131296421;
	public static final int customPanel = 2131296422;
	public static final int decor_content_parent = 2131296427;
	public static final int default_activity_button = 2131296428;
	public static final int dialog_button = 2131296441;
	public static final int edit_query = 2131296453;
	public static final int end = 2131296458;
	public static final int expand_activities_button = 2131296476;
	public static final int expanded_menu = 2131296479;
	public static final int fingerprint_description = 2131296492;
	public static final int fingerprint_error = 2131296493;
	public static final int fingerprint_icon = 2131296494;
	/**
	 * fingerprint_subtitle is 2131296496, skipping 2131296495 after fingerprint_icon, so the four
	 * fingerprint names do not form a consecutive run.
	 */
	public static final int fingerprint_subtitle = 2131296496;
	public static final int fitBottomStart = 2131296497;
	public static final int fitCenter = 2131296498;
	public static final int fitEnd = 2131296499;
	public static final int fitStart = 2131296500;
	/**
	 * fitXY skips 2131296501 after fitStart's 2131296500.
	 */
	public static final int fitXY = 2131296502;
	public static final int focusCrop = 2131296507;
	public static final int forever = 2131296509;
	public static final int fps_text = 2131296510;
	public static final int group_divider = 2131296524;
	public static final int home = 2131296529;
	public static final int icon = 2131296532;
	public static final int icon_group = 2131296533;
	public static final int image = 2131296536;
	public static final int info = 2131296540;
	public static final int italic = 2131296623;
	public static final int left = 2131296631;
	/**
	 * line1 and line3 are consecutive, 2131296637 and 2131296638, though no line2 is defined: a
	 * number inside a name says nothing about how far its value lies from a neighbour's.
	 */
	public static final int line1 = 2131296637;
	public static final int line3 = 2131296638;
	/**
	 * listMode precedes list_item because 'M' sorts before '_' by character code; their values are
	 * adjacent, 2131296645 and 2131296646.
	 */
	public static final int listMode = 2131296645;
	public static final int list_item = 2131296646;
	public static final int message = 2131296658;
	public static final int multiply = 2131296692;
	public static final int none = 2131296703;
	public static final int normal = 2131296704;
	public static final int notification_background = 2131296709;
	public static final int notification_main_column = 2131296710;
	public static final int notification_main_column_container = 2131296711;
	public static final int off = 2131296715;
	public static final int on = 2131296717;
	public static final int parentPanel = 2131296722;
	public static final int progress_circular = 2131296744;
	public static final int progress_horizontal = 2131296745;

	/**
	 * Blank lines set this field apart, but it keeps the same ordering: 2131296748 lies between
	 * progress_horizontal's 2131296745 and radio's 2131296751.
	 */
	public static final int prompt_dialog_activity_layout = 2131296748;

	public static final int radio = 2131296751;
	public static final int react_test_id = 2131296753;
	public static final int right = 2131296764;
	public static final int right_icon = 2131296765;
	public static final int right_side = 2131296766;
	/**
	 * rn_frame_file through rn_redbox_stack take 2131296767 to 2131296775 without gaps, nine names
	 * on nine consecutive numbers, and right through right_side extend that run down to
	 * 2131296764.
	 */
	public static final int rn_frame_file = 2131296767;
	public static final int rn_frame_method = 2131296768;
	public static final int rn_redbox_dismiss_button = 2131296769;
	public static final int rn_redbox_line_separator = 2131296770;
	public static final int rn_redbox_loading_indicator = 2131296771;
	public static final int rn_redbox_reload_button = 2131296772;
	public static final int rn_redbox_report_button = 2131296773;
	public static final int rn_redbox_report_label = 2131296774;
	public static final int rn_redbox_stack = 2131296775;
	public static final int screen = 2131296783;
	public static final int scrollIndicatorDown = 2131296786;
	public static final int scrollIndicatorUp = 2131296787;
	public static final int scrollView = 2131296788;
	public static final int search_badge = 2131296791;
	public static final int search_bar = 2131296792;
	public static final int search_button = 2131296793;
	public static final int search_close_btn = 2131296794;
	public static final int search_edit_frame = 2131296795;
	public static final int search_go_btn = 2131296796;
	/**
	 * search_mag_icon skips 2131296797 after search_go_btn's 2131296796.
	 */
	public static final int search_mag_icon = 2131296798;
	public static final int search_plate = 2131296799;
	public static final int search_src_text = 2131296800;
	public static final int search_voice_btn = 2131296801;
	public static final int select_dialog_listview = 2131296803;
	public static final int shortcut = 2131296810;
	public static final int spacer = 2131296831;
	public static final int split_action_bar = 2131296832;
	public static final int src_atop = 2131296835;
	public static final int src_in = 2131296836;
	public static final int src_over = 2131296837;
	public static final int start = 2131296840;
	public static final int submenuarrow = 2131296843;
	public static final int submit_area = 2131296844;
	public static final int tabMode = 2131296845;
	public static final int tag_accessibility_actions = 2131296846;
	public static final int tag_accessibility_clickable_spans = 2131296847;
	public static final int tag_accessibility_heading = 2131296848;
	public static final int tag_accessibility_pane_title = 2131296849;
	/**
	 * tag_screen_reader_focusable at 2131296853 leaves 2131296850 through 2131296852 unused after
	 * tag_accessibility_pane_title.
	 */
	public static final int tag_screen_reader_focusable = 2131296853;
	public static final int tag_transition_group = 2131296855;
	public static final int tag_unhandled_key_event_manager = 2131296856;
	public static final int tag_unhandled_key_listeners = 2131296857;
	public static final int text = 2131296863;
	/**
	 * text2 sorts right after text because its name extends text, and the textSpacer names follow
	 * because '2' sorts before 'S'; the values go 2131296864 then 2131296866, skipping 2131296865.
	 */
	public static final int text2 = 2131296864;
	public static final int textSpacerNoButtons = 2131296866;
	public static final int textSpacerNoTitle = 2131296867;
	public static final int time = 2131296876;
	public static final int title = 2131296877;
	/**
	 * titleDividerNoCustom comes before title_template because 'D' sorts before '_'; the values go
	 * 2131296878, then 2131296882.
	 */
	public static final int titleDividerNoCustom = 2131296878;
	public static final int title_template = 2131296882;
	public static final int top = 2131296888;
	public static final int topPanel = 2131296889;
	public static final int unchecked = 2131296899;
	public static final int uniform = 2131296900;
	public static final int up = 2131296902;
	public static final int view_tag_instance_handle = 2131296910;
	public static final int view_tag_native_id = 2131296911;
	/**
	 * wrap_content holds the largest value, 2131296922; a new field that sorts after it must take
	 * a larger number so the values keep rising.
	 */
	public static final int wrap_content = 2131296922;
}
