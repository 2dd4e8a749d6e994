package com.galdanix.runtime.utils;

/**
 * IO 函数 Hook
 */
public class IOHookUtil {
    
    static {
        // Loads the native library before init or any hook method can be called.
        PluginLoader.getInstance().loadGaldaNixUtils();
    }
    
    /**
     * Created on the first getInstance call and never released.
     */
    private static IOHookUtil instance;
    private long handle;
    
    
    public interface InterceptCallback {
        /**
         * 拦截回调 - 在 IO 函数触发时回调
         *
         * @param operation 操作名称
         * @param params    参数数组
         */
        boolean onIntercept(String operation, Object[] params);
    }
    
    private IOHookUtil() {
        // Native init receives this so native code can call back into it; the returned handle is
        // kept here.
        handle = init(this);
    }
    
    /**
     * Creates the instance, and so runs native init, on the first call only.
     */
    public static IOHookUtil getInstance() {
        if (instance == null) {
            instance = new IOHookUtil();
        }
        return instance;
    }
    
    /**
     * 安装所有 IO Hook
     */
    public native void installHook();
    
    /**
     * 卸载所有 IO Hook
     */
    public native void uninstallHook();
    
    /**
     * 初始化
     *
     * @param obj 调用者 (传入 this - 用于回调)
     * @return 句柄
     */
    private static native long init(IOHookUtil obj);
    
    /**
     * 添加拦截回调
     *
     * @param operation 操作名称
     * @param filePath  文件路径
     * @param flags     flags 参数
     * @param enable    是否启用
     * @param callback  拦截回调
     * @return 句柄 (用于移除回调)
     */
    public native long addInterceptCallback(String operation, String filePath, int flags, boolean enable, InterceptCallback callback);
    
    /**
     * 移除拦截回调
     *
     * @param handle 句柄 (用于移除回调)
     */
    public native void removeInterceptCallback(long handle);
    
    /**
     * 重定向文件路径 (1对1)
     *
     * @param normalPath 正常文件路径
     * @param redirectPath 重定向文件路径
     */
    public native void redirectFile(String normalPath, String redirectPath);
    
    /**
     * 移除重定向 (1对1)
     *
     * @param normalPath 正常文件路径
     */
    public native void removeRedirectFile(String normalPath);
    
    /**
     * 重定向文件夹路径 (1对1)
     *
     * @param normalPath 正常文件夹路径
     * @param redirectPath 重定向文件夹路径
     */
    public native void redirectDir(String normalPath, String redirectPath);
    
    /**
     * 移除重定向文件夹路径 (1对1)
     *
     * @param normalPath 正常文件夹路径
     */
    public native void removeRedirectDir(String normalPath);
}
