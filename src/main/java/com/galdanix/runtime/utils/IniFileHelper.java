package com.galdanix.runtime.utils;

import java.util.Map;

/**
 * Owns a native handle. Release it with close, for example through try-with-resources, or with
 * destroy.
 */
public class IniFileHelper implements AutoCloseable {
    
    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }
    
    // 本地句柄
    private long nativeHandle;
    
    /**
     * 构造函数 (加载指定路径 ini 文件)
     *
     * @param iniPath ini 文件路径
     */
    public IniFileHelper(String iniPath) {
        nativeHandle = init(this, iniPath);
    }
    
    /**
     * 初始化
     *
     * @param obj     IniFileHelper 对象
     * @param iniPath ini 文件路径
     * @return 句柄
     */
    public static native long init(IniFileHelper obj, String iniPath);
    
    /**
     * 保存配置
     *
     * @return true - 成功, false - 失败
     */
    public native boolean save();
    
    /**
     * 增加键值对
     *
     * @param section Section 名称
     * @param key 键名
     * @param value 值
     * @return true - 成功, false - 失败
     */
    public native boolean addKey(String section, String key, String value);
    
    /**
     * 修改值
     *
     * @param section Section 名称
     * @param key 键名
     * @param value 值
     * @return true - 成功, false - 失败
     */
    public native boolean setValue(String section, String key, String value);
    
    /**
     * 删除键
     *
     * @param section Section 名称
     * @param key 键名
     * @return true - 成功, false - 失败
     */
    public native boolean deleteKey(String section, String key);
    
    /**
     * 删除 Section
     *
     * @param section Section 名称
     * @return true - 成功, false - 失败
     */
    public native boolean deleteSection(String section);
    
    /**
     * 手动释放句柄
     */
    public void destroy() {
        // Zero means already released, so destroy, close and finalize can all run without
        // releasing twice.
        if (nativeHandle == 0) {
            return;
        }
        nativeDestroy();
        // Reset after nativeDestroy so that a second destroy returns early.
        nativeHandle = 0;
    }
    
    /**
     * 释放本地句柄
     */
    private native void nativeDestroy();
    
    @Override
    public void close() throws Exception {
        destroy();
    }
    
    @Override
    protected void finalize() throws Throwable {
        // A fallback for instances never closed; an instance already closed does nothing here.
        super.finalize();
        destroy();
    }
    
    /**
     * 获取配置 (得到一个全都是字符串的二维 Map)
     *
     * @return Map<String, Map<String, String>> - 配置
     */
    public native Map<String, Map<String, String>> load();
}
