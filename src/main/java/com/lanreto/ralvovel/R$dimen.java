/*
 * Holds the int identifier of one dimension resource, dp_8.
 */
package com.lanreto.ralvovel;

public final class R$dimen {
    public static int dp_8 = 0x7f070091;
}
