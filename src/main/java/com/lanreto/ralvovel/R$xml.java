/*
 * Int identifiers of four XML resources, one field per file in name order.
 */
package com.lanreto.ralvovel;

public final class R$xml {
    public static int backup_rules = 0x7f160000;
    public static int data_extraction_rules = 0x7f160001;
    public static int file_paths = 0x7f160002;
    public static int network_security_config = 0x7f160003;
}
