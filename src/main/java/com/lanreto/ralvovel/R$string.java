/*
 * Int identifiers of five string resources, resolved to text through a string lookup by id.
 */
package com.lanreto.ralvovel;

public final class R$string {
    public static int app_name = 0x7f130021;
    public static int export_menu_duration_format = 0x7f130083;
    public static int export_menu_marked_format = 0x7f130084;
    public static int january = 0x7f13008d;
    public static int summary_text_with_highlight = 0x7f130107;
}
