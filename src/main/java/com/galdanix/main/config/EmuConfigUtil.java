/*
 * Loads and saves EmuConfig as Gson JSON in one MMKV store, under one global key and one key per
 * emulator system. A per-system read falls back to the global config when nothing is stored for
 * that system, and it always takes the down and up vibration settings from the global config. All
 * access goes through the single instance returned by getInstance.
 */
package com.galdanix.main.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

public class EmuConfigUtil {
    Gson gson = new Gson();
    private MMKV mmkv;
    /**
     * Part of the store name and of every key, e.g. the global key emu_config_v1.1 and
     * PSP_emu_config_v1.1, so changing it starts from an empty store.
     */
    public static final String EMU_CONFIG_VERSION = "_v1.1";
    private static EmuConfigUtil instance;

    private EmuConfigUtil(){
        mmkv = MMKVUtils.MMKVWithName("emuconfig" + EMU_CONFIG_VERSION);
    }

    /**
     * The context is not used; the first call creates the instance and later calls return it.
     */
    public static EmuConfigUtil getInstance(Context context){
        if(instance == null){
            instance = new EmuConfigUtil();
        }
        return instance;
    }

    public EmuConfig getEmuConfig(){
        EmuConfig emuConfig = new EmuConfig();
        String emuconfig = mmkv.decodeString("emu_config" + EMU_CONFIG_VERSION, null);
        if(!TextUtils.isEmpty(emuconfig)){
            emuConfig = gson.fromJson(emuconfig, EmuConfig.class);
        }
        return emuConfig;
    }

    public void clear(){
        // Removes every key in the store, global and per-system alike.
        mmkv.clearAll();
    }

    public void saveEmuConfig(EmuConfig emuConfig){
        String json = gson.toJson(emuConfig);
        mmkv.encode("emu_config" + EMU_CONFIG_VERSION, json);
    }

    /**
     * 根据系统平台读取game config
     */
    public EmuConfig getEmuConfig(String systemID){
        // An entry that fails to parse is dropped and defaults are used instead, but the vibration
        // fields below still come from the global config.
        String emuconfig = mmkv.decodeString(systemID + "_" + "emu_config" + EMU_CONFIG_VERSION);
        if(!TextUtils.isEmpty(emuconfig)){
            EmuConfig emuConfig = null;
            try {
                emuConfig = gson.fromJson(emuconfig, EmuConfig.class);
            }catch (Exception e){

            }
            if(emuConfig == null) {
                emuConfig = new EmuConfig();
            }

            // 震动设置始终取全局配置
            EmuConfig globalConfig = getEmuConfig();
            emuConfig.setVibrateLengthDownConfig(globalConfig.getVibrateLengthDownConfig());
            emuConfig.setVibrateIntensityDownConfig(globalConfig.getVibrateIntensityDownConfig());
            emuConfig.setVibrationDownEnable(globalConfig.isVibrationDownEnable());

            emuConfig.setVibrateLengthUpConfig(globalConfig.getVibrateLengthUpConfig());
            emuConfig.setVibrateIntensityUpConfig(globalConfig.getVibrateIntensityUpConfig());
            emuConfig.setVibrationUpEnable(globalConfig.isVibrationUpEnable());
            return emuConfig;
        }

        // With no per-system entry, the global config is returned unchanged.
        return getEmuConfig();
    }

    /**
     * 根据模拟器平台读取game config
     */
    public EmuConfig getEmuConfig(EmuSystemId systemID){
        return getEmuConfig(systemID.name());
    }

    /**
     * 保存game config
     * @param systemID 平台
     */
    public void saveEmuConfig(EmuConfig emuConfig, EmuSystemId systemID){
        String json = gson.toJson(emuConfig);
        mmkv.encode(systemID.name() + "_" + "emu_config" + EMU_CONFIG_VERSION, json);
    }
}
