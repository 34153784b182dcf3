/*
 * Holds the int identifier of the one menu resource, bottom_nav_menu.
 */
package com.lanreto.ralvovel;

public final class R$menu {
    public static int bottom_nav_menu = 0x7f0f0000;
}
