/*
 * Loads and saves turbo key settings per key plan as JSON in one MMKV store named by VERSION,
 * keyed by game id, emulator type and plan id. Loading parses the stored JSON with Gson, drops
 * "+"-suffixed entries that no longer match a non-consecutive macro key, then appends an entry for
 * each original macro flagged as turbo that is not already present. Equality of TurboKeyInfo by
 * key string keeps these appends from making duplicates. Saving serialises the whole config and
 * overwrites the stored value.
 */
package com.galdanix.main.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TurboKeyUtil {

    // 暂把所有游戏的turbokey通过一个version再外层包一层
    private static final String VERSION = "turbo_key_set_v1.4";

    /**
     * 连发配置类
     */
    public static class TurboKeyConfig {
        private List<TurboKeyInfo> keys = new ArrayList<>();

        public List<TurboKeyInfo> getKeys() {
            return keys;
        }

        /**
         * Returns key names in list order; valueSetArray returns intervals in the same order, so
         * index i of both arrays describes one entry.
         */
        public String[] keySetArray() {
            String[] keyArray = new String[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                keyArray[i] = keys.get(i).key;
            }
            return keyArray;
        }

        public int[] valueSetArray() {
            int[] values = new int[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                values[i] = keys.get(i).frameInterval;
            }
            return values;
        }

        public void setKeys(List<TurboKeyInfo> keyInfos) {
            keys = keyInfos;
        }
    }

    /**
     * 连发键特征属性
     */
    public static class TurboKeyInfo {
        public String key;  // key值

        // 单次按下间隔帧数
        public int frameInterval = 6;

        public TurboKeyInfo() {
        }

        public TurboKeyInfo(String key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj instanceof TurboKeyInfo) {
                TurboKeyInfo info = (TurboKeyInfo) obj;
                // An entry with a null or empty key equals no entry, so contains checks never
                // match it.
                if (TextUtils.isEmpty(info.key) || TextUtils.isEmpty(this.key)) {
                    return false;
                }
                return info.key.equals(this.key);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes only the key, in line with equals.
            return key == null ? 0 : key.hashCode();
        }
    }

    private static TurboKeyUtil instance;

    private TurboKeyUtil() {
    }


    /**
     * Created lazily on first call; the object holds no fields.
     */
    public static TurboKeyUtil getInstance() {
        if (instance == null) {
            instance = new TurboKeyUtil();
        }
        return instance;
    }

    private String getConfigId(KeyPlanItem keyPlanItem) {
        // For example, game "g1", emulator type 3 and plan id 7 give "g1_3_7".
        return keyPlanItem.getGameId() + "_" + keyPlanItem.getEmuType() + "_" + keyPlanItem.getId();
    }

    /**
     * 删除对应的turbo key配置
     *
     * @param keyPlanItem 当前方案项
     */
    public void removeTurboKeyConfigForGame(KeyPlanItem keyPlanItem) {
        // Only this plan's entry is removed; other plans in the same store are untouched.
        MMKV mmkv = MMKVUtils.MMKVWithName(VERSION);
        mmkv.removeValueForKey(getConfigId(keyPlanItem));
    }

    /**
     * 加载和当前按键匹配的连发配置，没有则创建空配置
     *
     * @return 连发配置对象
     */
    public TurboKeyConfig getTurboKeyConfigForGame(BaseEmuKeysConfigure keysConfigure) {
        MMKV mmkv = MMKVUtils.MMKVWithName(VERSION);
        TurboKeyConfig config = new TurboKeyConfig();

        // A missing or empty value, or JSON that fails to parse, leaves the fresh empty config in
        // place.
        String value = mmkv.getString(getConfigId(keysConfigure.getKeyPlanItem()), null);
        if (!TextUtils.isEmpty(value)) {
            try {
                config = new Gson().fromJson(value, TurboKeyConfig.class);
            } catch (Exception e) {
                PLogger.error("TurboKeyUtil", e);
            }
        }

        // 校验数据
        validateConfig(config, keysConfigure);

        // Turbo entries are named by the macro key text plus "+", the same form validateConfig
        // checks.
        List<GameMacrosKeyProperties> properties = keysConfigure.getOriginalMacrosKeyProperties();
        if (properties != null && !properties.isEmpty()) {
            for (GameMacrosKeyProperties property : properties) {
                if (property.isTurboKey()) {
                    TurboKeyInfo info = new TurboKeyInfo(String.format("%s%s", property.getKeyText(), "+"));
                    if (!config.keys.contains(info))
                        config.keys.add(info);
                }
            }
        }

        return config;
    }

    /**
     * 保存连发bean对象
     *
     * @param turboKeyConfig 连发配置对象
     * @param systemID       虚拟手柄系统
     * @param gameId         游戏ID
     * @param keysConfigure  当前按键配置
     */
    public void saveConfig(TurboKeyConfig turboKeyConfig, EmuSystemId systemID, String gameId, BaseEmuKeysConfigure keysConfigure) {
        // Replaces whatever was stored for this plan; the storage key comes from keysConfigure's
        // plan item.
        String json = new Gson().toJson(turboKeyConfig);
        MMKV mmkv = MMKVUtils.MMKVWithName(VERSION);
        mmkv.putString(getConfigId(keysConfigure.getKeyPlanItem()), json);
    }

    private void validateConfig(TurboKeyConfig config, BaseEmuKeysConfigure keysConfigure) {
        // Reads the current macro list, which can differ from the one the config was saved with.
        List<GameMacrosKeyProperties> properties = keysConfigure.loadMacrosKeyProperties();

        // 拿出非连击键的指令
        List<GameMacrosKeyProperties> otherProperties = properties.stream().filter(it -> !it.isConsecutiveKey()).collect(Collectors.toList());
        if (otherProperties.isEmpty()) {  // 如果没有非连击键，则过滤掉连击指令配置；否则不过滤连击指令配置
            config.keys.removeIf(key -> key.key.endsWith("+"));
        } else {    // 如果有非连击键，但连击配置中的非连击指令，在新的指令列表中并不存在（已被修改），则删除连击配置
            // For non-consecutive macros "A" and "B", stored entries "A+", "C+" and "X" become
            // "A+" and "X", because only "+"-suffixed entries are checked.
            List<String> keyList = new ArrayList<>();
            for (GameMacrosKeyProperties property : otherProperties) {
                keyList.add(String.format("%s+", property.getKeyText()));
            }
            config.keys.removeIf(key -> key.key.endsWith("+") && !keyList.contains(key.key));
        }
    }

}
