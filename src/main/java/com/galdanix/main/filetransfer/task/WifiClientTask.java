/*
 * Sends one file or directory to a host over TCP port 1990 while a progress dialog shows the
 * compression and sending progress. A directory is first zipped into a sibling ".zip", checked for
 * a plausible size and then stands in for the source. The MD5 and length are recorded in the
 * FileTransfer, which is serialized onto the socket, and the raw bytes follow on the same stream.
 * The dialog's button and the background thread share the stopTran flag, and the ziping flag picks
 * the dialog title. The task reports success only when the bytes sent equal the recorded length.
 */
package com.galdanix.main.filetransfer.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.galdanix.common.widgets.ProgressButtonDialog;
import com.galdanix.main.filetransfer.model.FileTransfer;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes the receiver's host as the first execute argument, publishes whole-number percentages and
 * yields whether the send fully succeeded.
 */
public class WifiClientTask extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "WifiClientTask";

    private Context mContext;

    private ProgressButtonDialog progressDialog;

    private FileTransfer fileTransfer;
    /**
     * Written on the UI thread by the dialog button and read on the background thread, so it needs
     * an AtomicBoolean for visibility across threads.
     */
    private AtomicBoolean stopTran = new AtomicBoolean();
    //是否是在压缩
    private AtomicBoolean ziping = new AtomicBoolean();

    /**
     * The dialog is built here but shown only in onPreExecute, and it cannot be dismissed by back
     * press or an outside touch, so its button is the only way to stop.
     */
    public WifiClientTask(Context context, FileTransfer fileTransfer) {
        this.mContext = context;
        this.fileTransfer = fileTransfer;
        final ProgressButtonDialog.Builder builder = new ProgressButtonDialog.Builder(context);
        builder.setCancelable(false);
        builder.setCancelOutside(false);
        builder.setTitle("正在发送游戏:");
        builder.setMessage(fileTransfer.getGameInfo().getGamename());
        // Sets the stop flag and closes the dialog at once; the background work notices the flag
        // at its next zip progress callback or its next read chunk.
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTran.set(true);
                progressDialog.dismiss();
            }
        });
        progressDialog = builder.create();
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;

        File file = new File(fileTransfer.getFilePath());
        // Captured before file is reassigned to the zip, because the finally block needs to know
        // whether a temporary archive may exist.
        boolean isDirectory = file.isDirectory();

        Log.e(TAG, "📤 准备发送文件:");
        Log.e(TAG, "  原始路径: " + fileTransfer.getFilePath());
        Log.e(TAG, "  原始大小: " + fileTransfer.getFileLength() + " 字节");
        Log.e(TAG, "  是否目录: " + isDirectory);

        try {
            // 如果是目录，先压缩
            if (isDirectory) {
                // For "/x/game" the archive becomes "/x/game.zip", next to the directory.
                String zipFilePath = file.getAbsolutePath() + ".zip";

                // 检查目录是否为空
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    Log.e(TAG, "❌ 错误：目录为空，无法压缩");
                    return false;
                }
                Log.e(TAG, "📁 目录包含 " + files.length + " 个文件/文件夹");

                File zipFile = new File(zipFilePath);
                // Removes any archive left from an earlier run so a stale zip is not measured or
                // sent.
                if (zipFile.exists()) {
                    Log.e(TAG, "🗑️ 删除旧的压缩文件");
                    zipFile.delete();
                }

                ziping.set(true);
                // One-element arrays let the anonymous listener write results back, since captured
                // locals must be effectively final.
                final boolean[] result = {false};
                final int[] lastProgress = {-1};

                Log.e(TAG, "🗜️ 开始压缩 ...");

                ZipUtil.zipFile(zipFilePath, new String[]{file.getAbsolutePath()}, new ZipUtil.OnZipListener() {
                    @Override
                    public boolean onProgress(int progress) {
                        // Logs only at each new multiple of 10 percent, but every value is still
                        // published to the dialog.
                        if (progress != lastProgress[0] && progress % 10 == 0) {
                            Log.e(TAG, "  压缩进度: " + progress + "%");
                            lastProgress[0] = progress;
                        }
                        publishProgress(progress);
                        // Returns false to ZipUtil once the user has asked to stop.
                        return !stopTran.get();
                    }

                    @Override
                    public void onFinish(boolean success) {
                        result[0] = success;
                        Log.e(TAG, "📦 压缩" + (success ? "成功" : "失败"));
                    }
                }, false);

                // result is read only after zipFile returns, so the code counts on onFinish having
                // run by then.
                ziping.set(false);

                if (Boolean.TRUE.equals(stopTran.get())) {
                    Log.e(TAG, "⚠️ 压缩被用户取消");
                    return false;
                }

                if (!result[0]) {
                    Log.e(TAG, "❌ 压缩操作失败");
                    return false;
                }

                file = new File(zipFilePath);
                if (file.exists()) {
                    long zipSize = file.length();
                    long originalSize = fileTransfer.getFileLength();
                    Log.e(TAG, "  压缩后路径: " + zipFilePath);
                    Log.e(TAG, "  压缩后大小: " + zipSize + " 字节");
                    Log.e(TAG, "  原始大小: " + originalSize + " 字节");
                    // The division is done in double, so zip 2,000,000 of 8,000,000 bytes prints
                    // "25.00%".
                    Log.e(TAG, "  压缩率: " + String.format("%.2f%%", 100.0 * zipSize / originalSize));

                    // An archive under 1000 bytes is treated as a failed compression, and the
                    // source tree is logged for inspection.
                    if (zipSize < 1000) {
                        Log.e(TAG, "❌❌ 错误：压缩文件异常小 (" + zipSize + " 字节)");
                        Log.e(TAG, "原始目录大小: " + originalSize + " 字节");
                        Log.e(TAG, "这表明压缩失败，可能是 ZipUtil native 方法的 bug");
                        Log.e(TAG, "请检查目录是否包含有效文件");

                        // 打印原始目录内容用于调试
                        Log.e(TAG, "目录内容:");
                        // Strips ".zip" from the archive path to get back the source directory, so
                        // "/x/game.zip" lists "/x/game".
                        listDirectoryContents(new File(file.getAbsolutePath().replace(".zip", "")), 0);

                        return false;
                    }

                    // This only warns. For example, an original of 100,000 bytes zipped to 4,000
                    // is below the 5 percent limit of 5,000, so the warning fires, but sending
                    // continues.
                    if (zipSize < originalSize * 0.05 && originalSize > 10000) {
                        Log.e(TAG, "⚠️⚠️ 警告：压缩率异常低");
                        Log.e(TAG, "这可能表示压缩未正确包含所有文件");
                    }

                    // 更新 fileTransfer
                    fileTransfer.setFilePath(zipFilePath);
                    fileTransfer.setFileLength(zipSize);
                } else {
                    Log.e(TAG, "❌ 错误：压缩文件不存在");
                    return false;
                }
            } else {
                // 非目录，验证文件大小
                long actualSize = file.length();
                // A plain file's recorded length is replaced by its length on disk, so the later
                // size check compares against what is actually read.
                if (actualSize != fileTransfer.getFileLength()) {
                    Log.e(TAG, "  ⚠️ 文件大小不一致，更新: " + fileTransfer.getFileLength() + " -> " + actualSize);
                    fileTransfer.setFileLength(actualSize);
                }
            }

            // 计算 MD5
            fileTransfer.setMd5(FileUtil.getMd5(file.getAbsolutePath()));
            Log.e(TAG, "  文件 MD5: " + fileTransfer.getMd5());

            // 再次验证并同步 fileLength
            File finalFile = new File(fileTransfer.getFilePath());
            long finalSize = finalFile.length();
            // Re-reads the length just before connecting, so the serialized object and the
            // end-of-send check use the same number.
            if (finalSize != fileTransfer.getFileLength()) {
                Log.e(TAG, "  ⚠️⚠️ 发送前发现大小不匹配，强制修正: " + fileTransfer.getFileLength() + " -> " + finalSize);
                fileTransfer.setFileLength(finalSize);
            }

            // 建立连接
            Log.e(TAG, "📡 开始建立连接...");
            socket = new Socket();
            // Binding to null picks an ephemeral local port on any local address before connecting
            // with a 10-second timeout.
            socket.bind(null);
            socket.connect(new InetSocketAddress(params[0], 1990), 10000);
            socket.setTcpNoDelay(true);
            Log.e(TAG, "✅ 连接成功，发送 FileTransfer 对象:");
            Log.e(TAG, "  路径: " + fileTransfer.getFilePath());
            Log.e(TAG, "  大小: " + fileTransfer.getFileLength() + " 字节");
            Log.e(TAG, "  MD5: " + fileTransfer.getMd5());

            // 发送 FileTransfer 对象
            outputStream = socket.getOutputStream();
            // The object is written and flushed before any raw bytes. The file content then goes
            // directly to the socket stream, so the receiver must read the object first and then
            // read exactly fileLength bytes.
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(fileTransfer);
            objectOutputStream.flush();
            Log.e(TAG, "📦 FileTransfer 对象已发送，开始传输文件内容...");

            // 发送文件内容
            inputStream = new FileInputStream(new File(fileTransfer.getFilePath()));
            long totalSent = 0;
            long fileLength = fileTransfer.getFileLength();
            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            int lastProgress = -1;

            // Each 8192-byte chunk is flushed as it is written, so progress reflects the bytes
            // handed to the socket.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // The flag is checked after a read, so the chunk just read is dropped. The early
                // break leaves totalSent short, which makes the task return false.
                if (Boolean.TRUE.equals(stopTran.get())) {
                    stopTran.set(false);
                    Log.e(TAG, "⚠️ 传输被用户取消");
                    break;
                }

                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                totalSent += bytesRead;

                // Long arithmetic avoids overflow on large files. For example, 8192 of 81920 bytes
                // gives 10, and the final chunk gives 100. An empty file never enters the loop, so
                // no division by zero occurs.
                int currentProgress = (int) (totalSent * 100 / fileLength);
                if (currentProgress != lastProgress && (currentProgress % 10 == 0 || currentProgress == 100)) {
                    Log.e(TAG, "📤 文件发送进度: " + currentProgress + "% (" + totalSent + "/" + fileLength + " 字节)");
                    lastProgress = currentProgress;
                }

                publishProgress(currentProgress);
            }

            // 关闭流
            Log.e(TAG, "✅ 文件内容发送完成，总共: " + totalSent + " 字节");
            // These closes cover the normal path; the finally block repeats them for early returns
            // and exceptions.
            socket.close();
            inputStream.close();
            outputStream.close();
            objectOutputStream.close();

            // 验证发送大小是否正确
            if (totalSent == fileLength) {
                Log.e(TAG, "✅✅ 文件发送成功，大小匹配！");
                return true;
            } else {
                Log.e(TAG, "❌❌ 文件发送异常：实际发送 " + totalSent + " 字节，预期 " + fileLength + " 字节");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 文件发送异常: " + e.getMessage());
            e.printStackTrace();
            Log.e(TAG, "文件发送异常 Exception: " + e.getMessage());
            return false;
        } finally {
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 清理临时压缩文件
            if (isDirectory && file.exists()) {
                file.delete();
            }
        }
    }

    // 辅助方法：打印目录内容
    private void listDirectoryContents(File dir, int depth) {
        // Depths 0 to 3 are printed, so at most four levels of the tree appear, each indented two
        // spaces per level.
        if (depth > 3) return;
        String indent = "";
        for (int i = 0; i < depth; i++) indent += "  ";

        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or an unreadable one, which ends that branch
        // quietly.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                Log.e(TAG, indent + "📁 " + file.getName() + "/");
                listDirectoryContents(file, depth + 1);
            } else {
                Log.e(TAG, indent + "📄 " + file.getName() + " (" + file.length() + " 字节)");
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread. ziping decides whether the same percentage is shown under the
        // compressing title or the sending title.
        int progress = values[0];
        if (ziping.get()) {
            progressDialog.setTitle("正在压缩游戏:");
        } else {
            progressDialog.setTitle("正在发送游戏:");
        }
        progressDialog.setProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A toast appears only on success, but the dialog is cancelled on every outcome, including
        // after the button has already dismissed it.
        if (success) {
            ToastUtils.showShortToast(mContext, "游戏分享成功");
        }
        progressDialog.cancel();
        Log.e(TAG, "onPostExecute: " + success);
    }
}
