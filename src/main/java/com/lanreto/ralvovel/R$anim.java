/*
 * Int identifiers for the bottom slide-in and slide-out animation resources.
 */
package com.lanreto.ralvovel;

public final class R$anim {
    public static int slide_in_bottom = 0x7f01002c;
    public static int slide_out_bottom = 0x7f01002d;
}
