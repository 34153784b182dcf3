/*
 * Holds int identifiers of color resources, one public static field per color name. A color lookup
 * takes one of these ints and returns the actual color, so the field value itself is never a
 * color.
 */
package com.lanreto.ralvovel;

public final class R$color {
    /**
     * Fields are static but not final, so they are not compile-time constants and cannot serve as
     * switch case labels.
     */
    public static int black = 0x7f060029;
    public static int blue = 0x7f06002a;
    public static int cancel_share_gray = 0x7f060035;
    public static int cancel_share_text = 0x7f060036;
    public static int colorOnPrimary = 0x7f06003b;
    public static int colorPrimary = 0x7f06003c;
    public static int colorPrimary40 = 0x7f06003d;
    public static int colorPrimaryContainer = 0x7f06003e;
    public static int douyin_black = 0x7f060069;
    public static int douyin_primary = 0x7f06006a;
    public static int gray = 0x7f060076;
    public static int green = 0x7f060077;
    public static int orange = 0x7f06030b;
    public static int red = 0x7f060314;
    public static int selector_bottom_nav_color = 0x7f06031b;
    public static int switch_thumb_close_state = 0x7f06031c;
    public static int switch_thumb_state = 0x7f060323;
    public static int switch_track_close_state = 0x7f060324;
    public static int switch_track_state = 0x7f060325;
    public static int white = 0x7f06032a;
    public static int whiteGray = 0x7f06032b;
}
