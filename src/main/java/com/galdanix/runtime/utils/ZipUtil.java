package com.galdanix.runtime.utils;

import android.content.Context;

public final class ZipUtil {
    static {
        // Loads the native library when the class is first initialized, before any of the native
        // methods below can be called.
        PluginLoader.getInstance().loadGaldaNixUtils();
    }

    public interface OnZipListener {
        /**
         * 进度回调
         *
         * @param progress 当前进度
         */
        boolean onProgress(int progress);

        void onFinish(boolean result);
    }


    /**
     * 获取zip文件的文件树
     *
     * @param zipFilePath zip文件的路径
     */
    public static native String[] listFilesInZip(String zipFilePath);


    /**
     * 解压zip文件
     *
     * @param zipPath    zip文件的路径
     * @param targetPath 解压的目标路径
     * @param listener   解压的回调
     */
    public static void unZipFileAsync(String zipPath, String targetPath, OnZipListener listener) {
        // Passes a null selection list, unlike the overloads that take a file name. The true flag
        // goes to the native call's last parameter.
        unZipFile(zipPath, targetPath, null, listener, true);
    }

    /**
     * 解压zip中指定的文件
     *
     * @param zipPath              zip文件的路径
     * @param targetPath           解压的目标路径
     * @param selectDecompressList 需要解压的文件名称
     * @param listener             解压的回调
     */
    public static void unZipFileAsync(String zipPath, String targetPath,
                                      String selectDecompressList, OnZipListener listener) {
        // Always passes true for aSync.
        unZipFileAsync(zipPath, targetPath, selectDecompressList, listener, true);
    }

    /**
     * 解压zip中指定的文件
     *
     * @param zipPath              zip文件的路径
     * @param targetPath           解压的目标路径
     * @param selectDecompressList 需要解压的文件名称
     * @param listener             解压的回调
     * @param aSync                是否异步
     */
    public static void unZipFileAsync(String zipPath, String targetPath,
                                      String selectDecompressList, OnZipListener listener,
                                      boolean aSync) {
        // A single name is wrapped in a one-element array. A null name therefore gives {null}, not
        // a null array, so this is not the same as the overload without a selection.
        unZipFile(zipPath, targetPath, new String[]{selectDecompressList}, listener, aSync);
    }

    /**
     * 压缩
     */
    public static void zipFileAsync(String zipFileString, String outPathString, OnZipListener listener) {
        // The output path goes in as a one-element array, with the last flag fixed to true.
        zipFile(zipFileString, new String[]{outPathString}, listener, true);
    }

    /**
     * 解压Assert目录下的zip文件
     *
     * @param context    上下文
     * @param zipPath    zip文件的路径
     * @param targetPath 解压的目标路径
     * @param listener   解压的回调
     */
    public static void unZipFileFromAssert(Context context, String zipPath,
                                           String targetPath, OnZipListener listener,
                                           boolean sync) {
        // Forwards to the native overload with a null selection list; the sync flag is passed on
        // unchanged.
        unZipFileFromAssert(context, zipPath, targetPath, null, listener, sync);
    }


    /**
     * 获取Assert目录下的文件内容
     *
     * @param context  上下文
     * @param fileName 文件名称（相对路径）+名称
     */
    public static native String getAssetFileContent(Context context, String dir, String fileName);

    /**
     * 获取Assert目录下的文件内容，但是是以二进制形式返回
     *
     * @param context  上下文
     * @param fileName 文件名称（相对路径）+名称
     */
    public static native byte[] getAssetFileContentAsBytes(Context context, String dir, String fileName);

    /**
     * 获取压缩文件中文件内容
     *
     * @param zipPath          压缩包名称（完整路径名称）
     * @param fileNameInZipPak 文件名称（相对路径）+名称
     */
    public static native String getFileContent(String zipPath, String fileNameInZipPak);


    /**
     * 获取压缩包中文件的内容，但是是以二进制形式返回
     *
     * @param zipPath          压缩包名称（完整路径名称）
     * @param fileNameInZipPak 文件名称（相对路径）+名称
     */
    public static native byte[] getFileContentAsBytes(String zipPath, String fileNameInZipPak);

    /**
     * 获取Assert目录下zip文件的文件树
     *
     * @param zipPath Asset目录下zip文件的路径
     */
    public static native String[] listAssetFilesInZip(Context context, String zipPath);


    public static native void unZipFileFromAssert(Context context, String zipPath,
                                                  String targetPath, String[] selectDecompressList,
                                                  OnZipListener listener, boolean sync);

    /**
     * All unZipFileAsync overloads end up here.
     */
    public static native void unZipFile(String zipPath, String targetPath, String[] selectDecompressList,
                                        OnZipListener listener, boolean sync);

    public static native void zipFile(String zipFileString, String[] outPathString, OnZipListener listener, boolean sync);
}
