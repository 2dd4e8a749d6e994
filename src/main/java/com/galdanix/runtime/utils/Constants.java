/*
 * String keys shared by the runtime. Each value is its constant's name in camel case, with two
 * exceptions: GAME_SYSTEM, whose value is EmuSystem, and DISC_SAVE_FILE_NAME, which holds a
 * playlist file name with the m3u extension.
 */
package com.galdanix.runtime.utils;

public class Constants {
    public static final String GAME_ID = "GameId";
    public static final String GAME_NAME = "GameName";
    public static final String DATA_ID = "DataId";
    public static final String DISC_SAVE_FILE_NAME = "multi_disc_list.m3u";
    public static final String CUSTOM_KEY_ENTITY = "CustomKeyEntity";
    public static final String SAVE_STATE_PATH = "SaveStatePath";
    public static final String IS_LOCAL_IMPORT = "IsLocalImport";
    public static final String ROM_PATH = "RomPath";
    /**
     * The value differs from the constant's name, so lookups must use this constant rather than a
     * spelled-out GameSystem string.
     */
    public static final String GAME_SYSTEM = "EmuSystem";
    public static final String IS_CURRENT_KEY_PLAN = "IsCurrentKeyPlan";
    public static final String GAME_EMU_CONFIG = "GameEmuConfig";
    public static final String GLOBAL_EMU_CONFIG = "GlobalEmuConfig";
    public static final String IS_NET_PLAY = "IsNetPlay";
    public static final String DISK_PATH = "DiskPath";
    public static final String CHEAT_EXECUTOR = "CheatExecutor";
    public static final String GAME_OPT_HANDLER = "GameOptHandler";
    public static final String WII_SETTING_HANDLER = "WiiSettingHandler";
    public static final String KEY_CONFIGURATION = "KeyConfiguration";
    public static final String KEY_THEME_CHANGE_LISTENER = "KeyThemeChangeListener";
}
