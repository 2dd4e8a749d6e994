/*
 * Lists the handler type strings: KeyConfigFactory returns them per system, and KeyPlanManager
 * compares its emuType with DOS. Several values differ from their constant names, e.g. PSP is
 * "ppsspp", PS2 is "pcsx2" and CITRA is "3ds", so compare against the constants rather than typing
 * the strings.
 */
package com.galdanix.virtualpad.keys;

public class HandlerTypeConstants {
    public static final String FC="fc";
    public static final String NDS="nds";
    public static final String PSP="ppsspp";
    public static final String N64="n64";
    public static final String PSX="psx";
    public static final String GBA="gba";
    public static final String GBC="gbc";
    public static final String SFC="sfc";
    public static final String MD="md";
    public static final String SS="ss";
    public static final String PCE="pce";
    public static final String DC="dc";
    public static final String WSC="wsc";
    public static final String CITRA="3ds";
    public static final String WII="wii";
    public static final String NGC="ngc";
    public static final String DOS="dos";
    /**
     * KeyConfigFactory returns neither of these two Wii variants.
     */
    public static final String WII_NUNCHUK="wii_nunchuk";
    public static final String WII_CLASSIC="wii_classic";
    public static final String PS2="pcsx2";
    public static final String ARCADE="arcade";
    public static final String DEFAULT="default";
    public static final String JAVA="java";
}
