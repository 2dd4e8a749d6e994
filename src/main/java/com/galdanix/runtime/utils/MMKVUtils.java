/*
 * Sets up MMKV storage under the app files directory and hands out multi-process, encrypted
 * instances.
 */
package com.galdanix.runtime.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class MMKVUtils {
    
    private static MMKV mmkv;
    
    /**
     * Returns null until init has run.
     */
    public static MMKV defaultMMKV(){
        return mmkv;
    }
    
    public static MMKV MMKVWithName(String name){
        return MMKV.mmkvWithID(name , MMKV.MULTI_PROCESS_MODE , "CRYPT_KEY");
    }
    
    public static void init(Context context){
        MMKV.initialize(context , context.getFilesDir().getAbsolutePath() + "/mmkv");
        mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE , "CRYPT_KEY");
    }
    
}
