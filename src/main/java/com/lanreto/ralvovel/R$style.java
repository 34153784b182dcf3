/*
 * Int identifiers of seven style and theme resources, one field per style.
 */
package com.lanreto.ralvovel;

/**
 * Underscores stand for dots, so Theme_RalvoVel_NoActionBar is the style
 * Theme.RalvoVel.NoActionBar.
 */
public final class R$style {
    public static int Base_Theme_RalvoVel = 0x7f140078;
    public static int BottomDialogAnimation = 0x7f140120;
    public static int BottomDialogTheme = 0x7f140121;
    public static int BottomSheetDialogStyle = 0x7f140122;
    public static int BottomSheetStyle = 0x7f140123;
    /**
     * Theme_RalvoVel and Base_Theme_RalvoVel are separate styles with different ids, so using one
     * never applies the other.
     */
    public static int Theme_RalvoVel = 0x7f14029b;
    public static int Theme_RalvoVel_NoActionBar = 0x7f14029c;
}
