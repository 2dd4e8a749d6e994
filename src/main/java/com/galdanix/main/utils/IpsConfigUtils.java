/*
 * Saves and restores a per-ROM list of IpsItemBean entries as JSON in a named MMKV store, keyed by
 * ROM path. saveConfig replaces the whole stored list, and loadConfig parses it back.
 */
package com.galdanix.main.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.main.entitys.IpsItemBean;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

/**
 * IPS 配置持久化工具类
 * 将每个 ROM 的 IPS 配置列表以 JSON 格式保存到 MMKV 中
 */
public class IpsConfigUtils {

    public static final String IPS_CONFIG_VERSION = "v1.0";

    public static List<IpsItemBean> loadConfig(String romPath) {
        // The version is part of the store name. Changing IPS_CONFIG_VERSION points both methods
        // at a fresh store, so earlier lists are no longer read.
        MMKV mmkv = MMKVUtils.MMKVWithName("fbneo_ips_config_" + IPS_CONFIG_VERSION);
        String json = mmkv.getString(romPath, null);

        if (!android.text.TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                return gson.fromJson(json, new TypeToken<List<IpsItemBean>>(){}.getType());
            } catch (Exception e) {
                // Malformed JSON gives an empty list, the same result as a ROM with nothing saved.
                return new ArrayList<>();
            }
        }
        return new java.util.ArrayList<>();
    }

    public static void saveConfig(String romPath, List<IpsItemBean> configs) {
        MMKV mmkv = MMKVUtils.MMKVWithName("fbneo_ips_config_" + IPS_CONFIG_VERSION);
        Gson gson = new Gson();
        mmkv.putString(romPath, gson.toJson(configs));
    }
}
