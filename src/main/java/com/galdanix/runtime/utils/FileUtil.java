/*
 * Static file helpers for an Android app. Java code copies streams, reads assets and walks
 * directories, while existence checks, listing, per-file copying and deletion come from native
 * methods in the library the static block loads. copyDir ties these together: it lists a source
 * tree natively, maps each path under the destination, then copies file by file and reports
 * through OnCopyListener. The read helpers return empty results instead of throwing, so callers
 * cannot tell a missing file from an empty one.
 */
package com.galdanix.runtime.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtil {
    
    static {
        // Runs on first use of the class, so the native methods below are bound before any of them
        // is called; a load failure is rethrown by the loader and the class fails to initialize.
        PluginLoader.getInstance().loadGaldaNixUtils();
    }
    
    /**
     * 文件操作监听器接口
     */
    public interface OnCopyListener {
        /**
         * 复制 开始
         */
        void onCopyStart();
        
        /**
         * 复制 进度
         *
         * @param source   源数据
         * @param target   目标位置
         * @param progress 当前进度
         * @param result   是否成功
         * @return {@code true}: 继续复制 {@code false}: 停止复制
         */
        boolean onCopyProgress(String source, String target, int progress, boolean result);
        
        /**
         * 复制 结束
         */
        void onCopyFinish();
        
        /**
         * 复制 取消
         */
        void onCanceled();
    }
    
    /**
     * Streams in 1024-byte chunks into path, truncating any existing file; in is not closed here,
     * so the caller still owns it. Any exception is logged and yields false.
     */
    public static boolean copyFile(InputStream in, String path) {
        File file = new File(path);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            return true;
        } catch (Exception e) {
            PLogger.error("FileUtil", e);
            return false;
        }
    }
    
    public static boolean copyFileFromAssets(Context ctx, String filName, String path) {
        try {
            // The inner try-with-resources closes the asset stream after copyFile, and the outer
            // catch turns a missing asset into false.
            try (InputStream in = ctx.getAssets().open(filName)) {
                return copyFile(in, path);
            }
        } catch (Exception e) {
            PLogger.error("FileUtil", e);
            return false;
        }
    }
    
    public static List<String> listAllFiles(String dir) {
        // Depth 1 is passed to listFiles; a null from the native side becomes an empty, modifiable
        // list.
        String[] files = listFiles(dir, 1);
        if (files == null) return new ArrayList<>();
        
        List<String> fileList = new ArrayList<>();
        fileList.addAll(Arrays.asList(files));
        return fileList;
    }
    
    public static List<String> listAllFiles(String dir, int layer) {
        String[] files = listFiles(dir, layer);
        if (files == null) return new ArrayList<>();
        
        List<String> fileList = new ArrayList<>();
        fileList.addAll(Arrays.asList(files));
        return fileList;
    }
    
    public static List<String> readAllLinesFromFile(String filePath) {
        List<String> lines = readAllLines(filePath);
        
        return lines == null ? new ArrayList<>() : lines;
    }
    
    public static List<String> readAllLinesFromAsset(Context ctx, String assetName) {
        // Decodes with the platform default charset and readLine strips line terminators; any
        // failure, including a missing asset, returns an empty list.
        try (InputStream inputStream = ctx.getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (Exception e) {
            PLogger.error("FileUtil", e);
            return new ArrayList<>();
        }
    }
    
    private static native List<String> readAllLines(String path);
    
    /**
     * Copies every entry listed under srcDirPath to the same relative place under destDirPath, one
     * native copyFile per path. l must be non-null, and nothing is reported when the source is
     * missing. An existing target is deleted first when overwriteDir is set; otherwise it is
     * skipped and reported with result false, and that call's return value is ignored. Returning
     * false from onCopyProgress after a copy stops the walk with onCanceled instead of
     * onCopyFinish.
     */
    public static void copyDir(String srcDirPath, String destDirPath, boolean overwriteDir, OnCopyListener l) {
        int totalCount;
        int currentIndex = 0;
        boolean result;
        
        if (!isFileExist(srcDirPath)) return;
        
        l.onCopyStart();
        // Integer.MAX_VALUE as depth asks listFiles for the whole tree; an empty list skips the
        // loop, so totalCount is never used as a zero divisor.
        List<String> srcFilePaths = listAllFiles(srcDirPath, Integer.MAX_VALUE);
        totalCount = srcFilePaths.size();
        for (String srcFilePath : srcFilePaths) {
            // Relies on each listed path starting with srcDirPath: src /data/a, entry
            // /data/a/x/b.png and dest /sd/b give /sd/b/x/b.png.
            String destFilePath = destDirPath + srcFilePath.substring(srcDirPath.length());
            result = true;
            
            if (isFileExist(destFilePath)) {
                if (overwriteDir) {
                    deleteFile(destFilePath);
                } else {
                    ++currentIndex;
                    // Progress is a whole percent of the entries handled so far: with 4 entries,
                    // the third gives 3*100/4 = 75.
                    l.onCopyProgress(srcFilePath, destFilePath, (currentIndex * 100) / totalCount, false);
                    continue;
                }
            }
            
            // An entry that no longer exists at this point is not copied and is reported with
            // result still true.
            if (isFileExist(srcFilePath)) {
                result = copyFile(srcFilePath, destFilePath);
            }
            
            // 返回false，终止复制
            if (!l.onCopyProgress(srcFilePath, destFilePath, (++currentIndex * 100) / totalCount, result)) {
                l.onCanceled();
                return;
            }
        }
        l.onCopyFinish();
    }
    
    public static boolean writeBytesToFile(byte[] data, String path) {
        if (data == null || data.length == 0) {
            return false;
        }
        
        // Its result is ignored; if the target then cannot be opened, the stack trace is printed
        // and false returned.
        createFullPath(path);
        File file = new File(path);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static byte[] readFileToBytes(String path) {
        byte[] data = new byte[0];
        File file = new File(path);
        if (!file.exists()) {
            return data;
        }
        
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from available() and filled by one read call; a missing file or
            // any error yields the zero-length array.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            data = buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    public static String readFileToString(String path) {
        byte[] data = readFileToBytes(path);
        // Decodes with the platform default charset; a missing file gives an empty string.
        return new String(data);
    }
    
    public static byte[] readAssetToBytes(Context ctx, String filName) {
        byte[] data = new byte[0];
        
        try (InputStream is = ctx.getAssets().open(filName)) {
            // Same single sized read as readFileToBytes, applied to an asset; failures print a
            // stack trace and return an empty array.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            data = buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    public static String readAssetToString(Context ctx, String filName) {
        byte[] data = readAssetToBytes(ctx, filName);
        return new String(data);
    }
    
    public static long getFreeSpace(String path) {
        // Measured on the nearest existing folder: File.getFreeSpace answers 0 for a path not yet created.
        File file = new File(path);
        // Climbs parents until one exists: for /sdcard/game/new/save the first existing ancestor,
        // say /sdcard/game, is measured; a relative path with no existing ancestor reaches null
        // and returns 0.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getFreeSpace();
    }
    
    // 获取文件是否存在
    public static native boolean isFileExist(String path);
    
    // 获取文件名 (包含后缀)
    public static native String getFileName(String path);
    
    // 获取文件名 (不包含后缀)
    public static native String getFileNameWithoutExtension(String path);
    
    // 获取文件后缀
    public static native String getFileExtension(String path);
    
    // 获取文件内容
    public static native String getFileContent(String path);
    
    // 获取父路径
    public static native String getParentPath(String path);
    
    // 获取MD5
    public static native String getMd5(String path);
    
    // 获取文件大小
    public static native long getFileSize(String path);
    
    // 格式化文件大小
    public static native String formatFileSize(long size);
    
    // 获取文件夹大小
    public static native long getDirSize(String path);
    
    // 复制文件
    public static native boolean copyFile(String srcPath, String destPath);
    
    // 复制文件夹
    public static native boolean copyDir(String srcPath, String destPath);
    
    // 删除文件
    public static native boolean deleteFile(String path);
    
    // 删除文件夹
    public static native boolean deleteDir(String path);
    
    // 递归删除文件夹
    public static native boolean deleteRecursive(String path);
    
    // 创建完整路径
    public static native boolean createFullPath(String path);
    
    // 创建符号链接
    public static native boolean createSymlink(String linkPath, String targetPath);
    
    // 获取所有文件 (可以设置一个递归深度)
    public static native String[] listFiles(String dir, int depth);
    
    // 获取文件夹内是否存在指定后缀的文件
    public static native boolean hasExtensionsInDir(String dir, String[] extensions);
    
}
