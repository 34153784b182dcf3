/*
 * Int identifiers of five raw resources; the _v names are separate entries with their own ids.
 */
package com.lanreto.ralvovel;

public final class R$raw {
    public static int endding = 0x7f120000;
    public static int endding_v = 0x7f120001;
    public static int summary_sound_effects = 0x7f120012;
    public static int summary_year = 0x7f120013;
    public static int summary_year_v = 0x7f120014;
}
