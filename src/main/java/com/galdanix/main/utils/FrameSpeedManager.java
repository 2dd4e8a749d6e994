/*
 * Stores, per system, the list of speed-up multipliers offered to the user, as JSON in an MMKV
 * store whose name includes VERSION, and supplies the defaults and their display labels. Changing
 * VERSION switches to a new store, so every system starts again from its defaults.
 */
package com.galdanix.main.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

public class FrameSpeedManager {

    private static final String VERSION ="1.0.3";

    public static int[] defaultRange(EmuSystemId systemID) {
        switch (systemID){
            case PS2: return new int[]{2};
            // PS2 is offered only 2x; every other system gets 2, 3, 4, 6 and 8.
            default: return new int[]{2,3,4,6,8};
        }
    }

    public static CharSequence[] defaultRangeName(EmuSystemId systemID) {
        int[] defaultRange = defaultRange(systemID);
        String[] titles = new String[defaultRange.length];
        for(int i=0;i<defaultRange.length;i++){
            // Labels keep the same order, e.g. {2, 3} becomes 2倍 and 3倍.
            titles[i] = defaultRange[i]+"倍";
        }
        return titles;
    }

    /**
     * 获取当前的加速倍率范围，未保存或无效时保存并返回默认范围
     */
    public static int[] loadFrameSpeedRange(EmuSystemId systemID) {
        MMKV mmkv = MMKVUtils.MMKVWithName("game_frame_speed_range_set_"+VERSION);
        String data = mmkv.getString(systemID.name(), "");
        if (TextUtils.isEmpty(data)) {
            int[] defaultRange = defaultRange(systemID);
            mmkv.putString(systemID.name(), new Gson().toJson(defaultRange));
            return defaultRange;
        }
        int[] range = new Gson().fromJson(data, int[].class);
        // An empty array, such as one saved as [], counts as invalid and is overwritten with the
        // default.
        if (range != null && range.length > 0) {
            return range;
        }

        int[] defaultRange = defaultRange(systemID);
        mmkv.putString(systemID.name(), new Gson().toJson(defaultRange));
        return defaultRange;
    }


    /**
     * 保存加速倍率范围
     */
    public static void saveFrameSpeedRange( EmuSystemId systemID,int[] range) {
        MMKV mmkv = MMKVUtils.MMKVWithName("game_frame_speed_range_set_"+VERSION);
        mmkv.putString(systemID.name(), new Gson().toJson(range));
    }

}
