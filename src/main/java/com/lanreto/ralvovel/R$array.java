/*
 * Holds int identifiers of three array resources, one per field.
 */
package com.lanreto.ralvovel;

public final class R$array {
    public static int dominant_hand_options = 0x7f030000;
    public static int gender_options = 0x7f030002;
    public static int transitions_effects = 0x7f030003;
}
