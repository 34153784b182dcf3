/*
 * Holds a flat table of named integer identifiers as public static int fields in an abstract class
 * with no methods, so other code reads them as DrawableIds.name and passes the numbers on. Every
 * value is positive, distinct and larger than the one declared before it, so within this class a
 * number matches at most one field. The fields are not final, so they are ordinary static
 * variables set when the class is initialized, not constant expressions copied into each use site.
 * The first read of any field triggers that initialization, and an assignment to a field anywhere
 * is seen by every later reader.
 */
package app.resources;

/**
 * Declaring the class abstract blocks creating it with new; it holds only static fields, so an
 * instance would carry no state of its own and every access goes through the class name. Because
 * no field is final, none of them is a constant expression, so a switch cannot use DrawableIds.x
 * as a case label and callers have to compare ids with == or if/else chains instead.
 */
public abstract class DrawableIds {
  /**
   * Starts the first run of consecutive values: from here through abc_vector_test each field is
   * exactly one above the field before it. That run has 79 fields, spanning 2131230761 to
   * 2131230839, a difference of 78.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 2131230761;

  public static int abc_action_bar_item_background_material = 2131230762;

  public static int abc_btn_borderless_material = 2131230763;

  public static int abc_btn_check_material = 2131230764;

  public static int abc_btn_check_material_anim = 2131230765;

  public static int abc_btn_check_to_on_mtrl_000 = 2131230766;

  public static int abc_btn_check_to_on_mtrl_015 = 2131230767;

  public static int abc_btn_colored_material = 2131230768;

  public static int abc_btn_default_mtrl_shape = 2131230769;

  /**
   * Worked example of the run: abc_btn_radio_material is the tenth field, so its value is
   * 2131230761 + 9 = 2131230770.
   */
  public static int abc_btn_radio_material = 2131230770;

  public static int abc_btn_radio_material_anim = 2131230771;

  public static int abc_btn_radio_to_on_mtrl_000 = 2131230772;

  public static int abc_btn_radio_to_on_mtrl_015 = 2131230773;

  public static int abc_btn_switch_to_on_mtrl_00001 = 2131230774;

  public static int abc_btn_switch_to_on_mtrl_00012 = 2131230775;

  public static int abc_cab_background_internal_bg = 2131230776;

  public static int abc_cab_background_top_material = 2131230777;

  public static int abc_cab_background_top_mtrl_alpha = 2131230778;

  public static int abc_control_background_material = 2131230779;

  public static int abc_dialog_material_background = 2131230780;

  public static int abc_edit_text_material = 2131230781;

  public static int abc_ic_ab_back_material = 2131230782;

  public static int abc_ic_arrow_drop_right_black_24dp = 2131230783;

  public static int abc_ic_clear_material = 2131230784;

  public static int abc_ic_commit_search_api_mtrl_alpha = 2131230785;

  public static int abc_ic_go_search_api_material = 2131230786;

  public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230787;

  public static int abc_ic_menu_cut_mtrl_alpha = 2131230788;

  public static int abc_ic_menu_overflow_material = 2131230789;

  public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230790;

  public static int abc_ic_menu_selectall_mtrl_alpha = 2131230791;

  public static int abc_ic_menu_share_mtrl_alpha = 2131230792;

  public static int abc_ic_search_api_material = 2131230793;

  public static int abc_ic_voice_search_api_material = 2131230794;

  public static int abc_item_background_holo_dark = 2131230795;

  public static int abc_item_background_holo_light = 2131230796;

  public static int abc_list_divider_material = 2131230797;

  public static int abc_list_divider_mtrl_alpha = 2131230798;

  public static int abc_list_focused_holo = 2131230799;

  public static int abc_list_longpressed_holo = 2131230800;

  public static int abc_list_pressed_holo_dark = 2131230801;

  public static int abc_list_pressed_holo_light = 2131230802;

  public static int abc_list_selector_background_transition_holo_dark = 2131230803;

  public static int abc_list_selector_background_transition_holo_light = 2131230804;

  public static int abc_list_selector_disabled_holo_dark = 2131230805;

  public static int abc_list_selector_disabled_holo_light = 2131230806;

  public static int abc_list_selector_holo_dark = 2131230807;

  public static int abc_list_selector_holo_light = 2131230808;

  public static int abc_menu_hardkey_panel_mtrl_mult = 2131230809;

  public static int abc_popup_background_mtrl_mult = 2131230810;

  public static int abc_ratingbar_indicator_material = 2131230811;

  public static int abc_ratingbar_material = 2131230812;

  public static int abc_ratingbar_small_material = 2131230813;

  public static int abc_scrubber_control_off_mtrl_alpha = 2131230814;

  public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230815;

  public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230816;

  public static int abc_scrubber_primary_mtrl_alpha = 2131230817;

  public static int abc_scrubber_track_mtrl_alpha = 2131230818;

  public static int abc_seekbar_thumb_material = 2131230819;

  public static int abc_seekbar_tick_mark_material = 2131230820;

  public static int abc_seekbar_track_material = 2131230821;

  public static int abc_spinner_mtrl_am_alpha = 2131230822;

  public static int abc_spinner_textfield_background_material = 2131230823;

  public static int abc_star_black_48dp = 2131230824;

  public static int abc_star_half_black_48dp = 2131230825;

  public static int abc_switch_thumb_material = 2131230826;

  public static int abc_switch_track_mtrl_alpha = 2131230827;

  public static int abc_tab_indicator_material = 2131230828;

  public static int abc_tab_indicator_mtrl_alpha = 2131230829;

  public static int abc_text_cursor_material = 2131230830;

  public static int abc_text_select_handle_left_mtrl = 2131230831;

  public static int abc_text_select_handle_middle_mtrl = 2131230832;

  public static int abc_text_select_handle_right_mtrl = 2131230833;

  public static int abc_textfield_activated_mtrl_alpha = 2131230834;

  public static int abc_textfield_default_mtrl_alpha = 2131230835;

  public static int abc_textfield_search_activated_mtrl_alpha = 2131230836;

  public static int abc_textfield_search_default_mtrl_alpha = 2131230837;

  public static int abc_textfield_search_material = 2131230838;

  /**
   * Ends the first run at 2131230839; the next field jumps by 8 to 2131230847, so the values in
   * between match no field of this class.
   */
  public static int abc_vector_test = 2131230839;

  /**
   * Because values rise in declaration order, a list of these fields built in source order is
   * already sorted, which keeps a binary search over it valid; this pair takes 2131230847 and
   * 2131230848.
   */
  public static int avd_hide_password = 2131230847;

  public static int avd_show_password = 2131230848;

  /**
   * Eight consecutive values, 2131230869 to 2131230876, follow a gap of 21 above 2131230848.
   */
  public static int btn_checkbox_checked_mtrl = 2131230869;

  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230870;

  public static int btn_checkbox_unchecked_mtrl = 2131230871;

  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230872;

  public static int btn_radio_off_mtrl = 2131230873;

  public static int btn_radio_off_to_on_mtrl_animation = 2131230874;

  public static int btn_radio_on_mtrl = 2131230875;

  public static int btn_radio_on_to_off_mtrl_animation = 2131230876;

  /**
   * Five consecutive values, 2131230895 to 2131230899, follow another gap of 19.
   */
  public static int design_fab_background = 2131230895;

  public static int design_ic_visibility = 2131230896;

  public static int design_ic_visibility_off = 2131230897;

  public static int design_password_eye = 2131230898;

  public static int design_snackbar_background = 2131230899;

  /**
   * This field stands alone at 2131230999, exactly 100 above the previous 2131230899; the six call
   * fields after it form their own short run, 2131231002 to 2131231007.
   */
  public static int ic_arrow_back_black_24 = 2131230999;

  public static int ic_call_answer = 2131231002;

  public static int ic_call_answer_low = 2131231003;

  public static int ic_call_answer_video = 2131231004;

  public static int ic_call_answer_video_low = 2131231005;

  public static int ic_call_decline = 2131231006;

  public static int ic_call_decline_low = 2131231007;

  /**
   * From here the runs are short and split by gaps: 2131231009 to 2131231010, then 2131231030
   * alone, 2131231034 to 2131231036, 2131231039 to 2131231042, then 2131231049 alone.
   */
  public static int ic_clear_black_24 = 2131231009;

  public static int ic_clock_black_24dp = 2131231010;

  public static int ic_keyboard_black_24dp = 2131231030;

  public static int ic_m3_chip_check = 2131231034;

  public static int ic_m3_chip_checked_circle = 2131231035;

  public static int ic_m3_chip_close = 2131231036;

  public static int ic_mtrl_checked_circle = 2131231039;

  public static int ic_mtrl_chip_checked_black = 2131231040;

  public static int ic_mtrl_chip_checked_circle = 2131231041;

  public static int ic_mtrl_chip_close_circle = 2131231042;

  public static int ic_search_black_24 = 2131231049;

  /**
   * Stands alone at 2131231058; the m3_ and material_ fields after it share one run of 21 values,
   * 2131231063 to 2131231083.
   */
  public static int indeterminate_static = 2131231058;

  public static int m3_avd_hide_password = 2131231063;

  public static int m3_avd_show_password = 2131231064;

  public static int m3_bottom_sheet_drag_handle = 2131231065;

  public static int m3_password_eye = 2131231066;

  public static int m3_popupmenu_background_overlay = 2131231067;

  public static int m3_radiobutton_ripple = 2131231068;

  public static int m3_selection_control_ripple = 2131231069;

  public static int m3_tabs_background = 2131231070;

  public static int m3_tabs_line_indicator = 2131231071;

  public static int m3_tabs_rounded_line_indicator = 2131231072;

  public static int m3_tabs_transparent_background = 2131231073;

  public static int material_cursor_drawable = 2131231074;

  public static int material_ic_calendar_black_24dp = 2131231075;

  public static int material_ic_clear_black_24dp = 2131231076;

  public static int material_ic_edit_black_24dp = 2131231077;

  public static int material_ic_keyboard_arrow_left_black_24dp = 2131231078;

  public static int material_ic_keyboard_arrow_next_black_24dp = 2131231079;

  public static int material_ic_keyboard_arrow_previous_black_24dp = 2131231080;

  public static int material_ic_keyboard_arrow_right_black_24dp = 2131231081;

  public static int material_ic_menu_arrow_down_black_24dp = 2131231082;

  public static int material_ic_menu_arrow_up_black_24dp = 2131231083;

  /**
   * Longest later run: 38 fields from 2131231111 up to navigation_empty_icon at 2131231148, a
   * difference of 37, with no value skipped.
   */
  public static int mtrl_bottomsheet_drag_handle = 2131231111;

  public static int mtrl_checkbox_button = 2131231112;

  public static int mtrl_checkbox_button_checked_unchecked = 2131231113;

  public static int mtrl_checkbox_button_icon = 2131231114;

  public static int mtrl_checkbox_button_icon_checked_indeterminate = 2131231115;

  public static int mtrl_checkbox_button_icon_checked_unchecked = 2131231116;

  public static int mtrl_checkbox_button_icon_indeterminate_checked = 2131231117;

  public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231118;

  public static int mtrl_checkbox_button_icon_unchecked_checked = 2131231119;

  public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231120;

  public static int mtrl_checkbox_button_unchecked_checked = 2131231121;

  public static int mtrl_dialog_background = 2131231122;

  public static int mtrl_dropdown_arrow = 2131231123;

  public static int mtrl_ic_arrow_drop_down = 2131231124;

  public static int mtrl_ic_arrow_drop_up = 2131231125;

  public static int mtrl_ic_cancel = 2131231126;

  public static int mtrl_ic_check_mark = 2131231127;

  public static int mtrl_ic_checkbox_checked = 2131231128;

  public static int mtrl_ic_checkbox_unchecked = 2131231129;

  public static int mtrl_ic_error = 2131231130;

  public static int mtrl_ic_indeterminate = 2131231131;

  public static int mtrl_navigation_bar_item_background = 2131231132;

  public static int mtrl_popupmenu_background = 2131231133;

  public static int mtrl_popupmenu_background_overlay = 2131231134;

  public static int mtrl_switch_thumb = 2131231135;

  public static int mtrl_switch_thumb_checked = 2131231136;

  public static int mtrl_switch_thumb_checked_pressed = 2131231137;

  public static int mtrl_switch_thumb_checked_unchecked = 2131231138;

  public static int mtrl_switch_thumb_pressed = 2131231139;

  public static int mtrl_switch_thumb_pressed_checked = 2131231140;

  public static int mtrl_switch_thumb_pressed_unchecked = 2131231141;

  public static int mtrl_switch_thumb_unchecked = 2131231142;

  public static int mtrl_switch_thumb_unchecked_checked = 2131231143;

  public static int mtrl_switch_thumb_unchecked_pressed = 2131231144;

  public static int mtrl_switch_track = 2131231145;

  public static int mtrl_switch_track_decoration = 2131231146;

  public static int mtrl_tabs_default_indicator = 2131231147;

  public static int navigation_empty_icon = 2131231148;

  /**
   * After 2131231149, which matches no field, the notification fields and
   * notify_panel_notification_icon_bg take 13 consecutive values, 2131231150 to 2131231162.
   */
  public static int notification_action_background = 2131231150;

  public static int notification_bg = 2131231151;

  public static int notification_bg_low = 2131231152;

  public static int notification_bg_low_normal = 2131231153;

  public static int notification_bg_low_pressed = 2131231154;

  public static int notification_bg_normal = 2131231155;

  public static int notification_bg_normal_pressed = 2131231156;

  public static int notification_icon_background = 2131231157;

  public static int notification_oversize_large_icon_bg = 2131231158;

  public static int notification_template_icon_bg = 2131231159;

  public static int notification_template_icon_low_bg = 2131231160;

  public static int notification_tile_bg = 2131231161;

  public static int notify_panel_notification_icon_bg = 2131231162;

  /**
   * The last three fields take 2131231211 to 2131231213, a jump of 49 above 2131231162. The
   * largest value, 2131231213, is below Integer.MAX_VALUE (2147483647), so every field fits in a
   * positive int without wrapping, and a check such as id > 0 holds for each of them.
   */
  public static int test_level_drawable = 2131231211;

  public static int tooltip_frame_dark = 2131231212;

  /**
   * Holds the largest value in the class. An added field keeps the ascending and distinct property
   * only if it is declared in order, with a value above the field before it and below the field
   * after it, or above 2131231213 when placed last.
   */
  public static int tooltip_frame_light = 2131231213;
}
