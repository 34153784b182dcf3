/*
 * Maps each layout resource name to an int identifier, one public static field per layout. Code
 * that inflates a layout or sets a screen's content passes one of these values rather than a file
 * path. The fields are not final, so their values are read at run time and cannot be used as
 * switch case labels or annotation arguments.
 */
package com.lanreto.ralvovel;

public final class R$layout {
    /**
     * Fields run in name order and the values rise with that order, so no two fields in this class
     * share a value.
     */
    public static int activity_about = 0x7f0d001c;
    public static int activity_agreement = 0x7f0d001d;
    public static int activity_ai_summary = 0x7f0d001e;
    public static int activity_ai_summary_export = 0x7f0d001f;
    public static int activity_ai_summary_setting = 0x7f0d0020;
    public static int activity_camera2_video = 0x7f0d0021;
    public static int activity_export_settings = 0x7f0d0022;
    public static int activity_guide = 0x7f0d0023;
    public static int activity_highlight_export = 0x7f0d0024;
    public static int activity_highlight_preview = 0x7f0d0025;
    public static int activity_highlight_share = 0x7f0d0026;
    public static int activity_home = 0x7f0d0027;
    public static int activity_login = 0x7f0d0028;
    public static int activity_main = 0x7f0d0029;
    public static int activity_member_subscribe = 0x7f0d002a;
    public static int activity_permission_settings = 0x7f0d002b;
    public static int activity_personal_profile = 0x7f0d002c;
    public static int activity_record = 0x7f0d002d;
    public static int activity_settings = 0x7f0d002e;
    public static int activity_shooting_height_example = 0x7f0d002f;
    public static int activity_statistics = 0x7f0d0030;
    public static int activity_table_info = 0x7f0d0031;
    public static int activity_verify_code = 0x7f0d0032;
    public static int activity_video_change_rally = 0x7f0d0033;
    public static int activity_video_detail = 0x7f0d0034;
    public static int activity_video_play = 0x7f0d0035;
    public static int activity_video_slow_marker = 0x7f0d0036;
    /**
     * Names ending in _menu here are layout resources, not menu resources; menu resources sit in
     * the separate menu class with their own ids.
     */
    public static int capture_menu = 0x7f0d0038;
    public static int common_title_bar = 0x7f0d0039;
    public static int delete_video_menu = 0x7f0d003b;
    public static int dialog_backup_reminder = 0x7f0d004b;
    public static int dialog_bottom_sheet = 0x7f0d004c;
    public static int dialog_custom_content = 0x7f0d004d;
    public static int dialog_effect_options = 0x7f0d004e;
    public static int dialog_progress = 0x7f0d004f;
    public static int dialog_qrcode = 0x7f0d0050;
    public static int export_video_menu = 0x7f0d005b;
    public static int home_header = 0x7f0d005c;
    public static int home_item_empty = 0x7f0d005d;
    public static int item_filter_input = 0x7f0d0060;
    public static int item_filter_select = 0x7f0d0061;
    public static int item_loading_more = 0x7f0d0062;
    public static int item_month = 0x7f0d0063;
    public static int item_no_more = 0x7f0d0064;
    public static int item_ops_compare_row = 0x7f0d0065;
    public static int item_ops_detail_row = 0x7f0d0066;
    public static int item_ops_metric = 0x7f0d0067;
    public static int item_rally_round = 0x7f0d0068;
    public static int item_record = 0x7f0d0069;
    public static int item_smart_highlight_card = 0x7f0d006a;
    public static int item_table = 0x7f0d006b;
    public static int item_video_summary = 0x7f0d006c;
    public static int item_year_summary = 0x7f0d006d;
    public static int layout_filter_card = 0x7f0d006f;
    public static int layout_thumbnail_preview = 0x7f0d0073;
    /**
     * navigation is a layout id, while bottom_nav_menu in the menu class is a different resource
     * type, so the two ids are not interchangeable.
     */
    public static int navigation = 0x7f0d00a7;
    public static int rally_selection = 0x7f0d00af;
    public static int video_segment_editor = 0x7f0d00b4;
    /**
     * video_segment_editor and video_segment_editor2 are separate layouts with distinct ids,
     * 0x7f0d00b4 and 0x7f0d00b5, so inflating one never gives the other.
     */
    public static int video_segment_editor2 = 0x7f0d00b5;
}
