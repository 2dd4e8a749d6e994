/*
 * Process-wide cheat manager backed by native code. The holder class creates the single instance
 * the first time getInstance is called, after the static block has loaded the utils library that
 * init needs. init hands this instance to native code and returns a pointer kept in nativePtr.
 * Apart from loadAllCheats, every public method forwards directly to native code.
 */
package com.galdanix.runtime.utils;

import android.content.Context;

import com.galdanix.runtime.model.CheatInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CheatManager {
    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    private long nativePtr;

    private CheatManager() {
        nativePtr = init(this);
    }

    private static native long init(CheatManager instance);

    public static CheatManager getInstance() {
        // The JVM initialises the holder class once, so concurrent first calls still share one
        // instance.
        return CheatManager.CheatManagerHolder.INSTANCE;
    }

    public native boolean initCheatConfig(Context context, String savePath, String coreName, String gameName);

    public native boolean supportMultiItem();

    public native boolean supportCheat();

    public native boolean verifyCheatCode(String code);

    public native String convertCheatCode(String code);

    public native boolean saveCheat();

    public native boolean activeCheat(int index, int active);

    public native boolean removeCheat(int index);

    public native CheatInfo addCheat(int active, String name, Map.Entry<String, String>[] codes) throws Exception;

    private native CheatInfo[] loadCheat();

    public native String getVerifyHint();

    public List<CheatInfo> loadAllCheats() {
        List<CheatInfo> result = new ArrayList<>();
        CheatInfo[] cheatInfos = loadCheat();
        // Guards against a null or empty native result, so callers always get a mutable list,
        // empty when there are no cheats.
        if (cheatInfos != null && cheatInfos.length > 0) {
            result.addAll(Arrays.asList(cheatInfos));
        }
        return result;
    }

    private static class CheatManagerHolder {
        private static final CheatManager INSTANCE;

        static {
            INSTANCE = new CheatManager();
        }
    }
}
