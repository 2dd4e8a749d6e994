package com.galdanix.runtime.downloader;

import com.galdanix.runtime.utils.PluginLoader;

/**
 * Process-wide singleton over the native download manager. The native methods act on the state
 * that init sets up.
 */
public class DownloadManager {

    private DownloadManager() {
        // Hands this object to native code. The returned value is ignored.
        init(this);
    }

    static {
        // Loads the plugin before any native method of this class can run.
        PluginLoader.getInstance().loadPonyDownloader();
    }

    private static DownloadManager instance = null;

    public static DownloadManager getInstance() {
        // The lock makes concurrent first calls create one instance, so native init runs once.
        synchronized (DownloadManager.class) {
            if (null == instance) {
                instance = new DownloadManager();
            }
            return instance;
        }
    }

    /**
     * 初始化本地下载管理器
     */
    private static native long init(DownloadManager manager);


    /**
     * 添加下载信息
     *
     * @param url      下载文件地址
     * @param filePath 文件存放路径
     * @return 下载信息id
     */
    public native long addDownloadInfo(String url, String filePath, int taskType, int threadCount, int reTryCount);


    /**
     * 读取下载信息
     */
    public native DownloadInfo[] loadDownloadInfo();

    /**
     * 删除下载信息
     */
    public native void removeDownloadInfo(String tag);

    /**
     * 根据 tag 获取下载信息
     */
    public native DownloadInfo getDownloadInfo(String tag);

    /**
     * 根据 tag 获取下载任务
     */
    public native DownloadTask getDownloadTask(String tag);

    /**
     * 获取下载状态的描述
     *
     * @param status 状态值
     * @return 状态描述
     */
    public native String getDownloadStatusDesc(int status);


    /**
     * 更新文件路径
     *
     * @param tag         tag值
     * @param newFilePath 新的文件路径
     */
    public native void updateFilePath(String tag, String newFilePath);


    /**
     * 停止全部下载任务
     */
    public native void stopAll();

    /**
     * 取消全部下载任务
     */
    public native void cancelAll();
}
