/*
 * Base class for a game launcher driven by native code. A subclass supplies the abstract
 * callbacks, the constructor registers the instance with native init, and startGame and destroy
 * act on that registration. The private call* bridges have no Java caller here and are reached by
 * name from native code. Ready and failure results are posted to the main thread, while the
 * pre-install and force-update questions are answered synchronously on the calling thread.
 */
package com.galdanix.runtime.utils;

import android.content.Context;

public abstract class GameStartTask {
    
    static {
        PluginLoader.getInstance().loadGaldaNixUtils();
    }
    
    /**
     * 进度更新回调
     */
    public abstract boolean onProgressCallback(int progress, String status);
    
    /**
     * 游戏准备启动回调
     */
    public abstract void onReadyStart(String jarPath, String ParamsJson);
    
    /**
     * 游戏启动失败回调
     */
    public abstract void onFailed(String reason);
    
    /**
     * 核心安装前回调
     */
    public abstract boolean onPreCoreInstall(String path);
    
    /**
     * 游戏启动时是否强制更新核心
     */
    public abstract boolean forceUpdateCoreOnGameStart(String path);
    
    /**
     * 通过 JarConverter 转换 jar 文件, 失败返回 null
     */
    private String convert(String srcSystemJar, String outputDir) {
        // Looks up the converter class by name at runtime, builds it from srcSystemJar and invokes
        // convert(outputDir); any failure, including an absent class, returns null.
        try {
            Class<?> jarConverter = Class.forName("ru.playsoftware.j2meloader.util.JarConverter");
            Object converter = jarConverter.getConstructor(String.class).newInstance(srcSystemJar);
            return (String) jarConverter.getMethod("convert", String.class).invoke(converter, outputDir);
        } catch (Exception ignored) {
        }
        return null;
    }
    
    /**
     * Native层调用Java层回调 (开始游戏)
     */
    private void callOnReadyStart(String jarPath, String paramJson) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onReadyStart(jarPath, paramJson);
        });
    }
    
    /**
     * Native层调用Java层回调 (核心安装前回调)
     */
    private boolean callPreCoreInstall(String path) {
        return onPreCoreInstall(path);
    }
    
    /**
     * Native层调用Java层回调 (游戏启动时是否强制更新核心)
     */
    private boolean callForceUpdateCoreOnGameStart(String path) {
        return forceUpdateCoreOnGameStart(path);
    }
    
    /**
     * Native层调用Java层回调 (失败回调)
     */
    private void callOnFailed(String reason) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onFailed(reason);
        });
    }
    
    /**
     * @param ctx 上下文
     */
    public GameStartTask(Context ctx) {
        // The handle that init returns is discarded, and this is passed before any subclass
        // constructor body has run.
        init(this, ctx);
    }
    
    /**
     * 初始化游戏启动器
     */
    public static native long init(GameStartTask obj, Context ctx);
    
    /**
     * 开始游戏
     *
     * @param jarPath   Jar 文件路径
     * @param ParamJson 运行参数 JSON
     */
    public native void startGame(String jarPath, String ParamJson, String msgType, boolean skipIntro);
    
    /**
     * 销毁游戏启动器
     */
    public native void destroy();
}
