/*
 * Receives one game file over TCP port 1990 as a foreground service: a single-thread executor runs
 * handleFileTransfer, which binds the port, accepts one connection and reads a serialized
 * FileTransfer header limited to a fixed set of class names. The bytes that follow on the socket
 * are written to a temporary file named after the game id. Once the sender closes the stream, the
 * file's MD5 is checked against the header and the file is copied into the emulator's download
 * folder, where its size is checked again. The GameInfo is then added to the database on another
 * thread. The socket and stream fields are shared between the worker thread and clean(), which
 * onDestroy also calls; stopTran and shouldStop can end the receive loop early.
 */
package com.galdanix.main.filetransfer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.filetransfer.model.FileTransfer;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * WiFi 文件接收服务 - P2P 传输的接收端
 *
 * 【功能】
 * - 启动 ServerSocket 监听客户端连接
 * - 接收对方发送的 FileTransfer 对象（包含游戏信息）
 * - 接收文件数据并保存到临时目录
 * - 验证 MD5 确认文件完整性
 * - 将游戏信息保存到数据库
 * - 将文件复制到目标目录
 *
 * 【关键流程】
 * 1. onStartCommand() → executorService.execute(handleFileTransfer)
 * 2. handleFileTransfer()
 *    - clean()  清理旧连接
 *    - new ServerSocket()  创建 Socket
 *    - setReuseAddress(true)  允许地址复用（防止 BindException）
 *    - bind(port)  绑定端口（失败时清理后重试一次）
 *    - serverSocket.accept()  接受客户端连接
 * 3. 用 ObjectInputStream 读取 FileTransfer 对象
 * 4. 用 FileOutputStream 接收文件数据（支持进度回调）
 * 5. 校验 MD5，复制到目标目录
 * 6. 保存游戏信息到数据库
 */
public class WifiServerService extends Service {

    private static final String TAG = "WifiServerService";
    private static final String CHANNEL_ID = "WifiServerServiceChannel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Only these class names may be resolved while the header is read; any other name in the
     * stream, including a subclass of one of these, makes readObject fail with
     * InvalidClassException.
     */
    private static final List<String> HEADER_CLASSES = Arrays.asList(
            FileTransfer.class.getName(), GameInfo.class.getName(), ArrayList.class.getName());

    /**
     * These are held in fields rather than locals so that clean() can close them from another
     * thread, which makes a blocked accept or read throw and ends the worker.
     */
    private ServerSocket serverSocket;
    private InputStream inputStream;
    private ObjectInputStream objectInputStream;
    private FileOutputStream fileOutputStream;

    private ExecutorService executorService;
    private OnProgressChangListener progressChangListener;

    /**
     * Checked once per received chunk and reset to false when honoured. If it is set while no
     * transfer is running, it stays true and cancels the next transfer at its first chunk.
     */
    public static AtomicBoolean stopTran = new AtomicBoolean();
    /**
     * Static guard against a second concurrent run; it is cleared in the finally block of
     * handleFileTransfer and in onDestroy.
     */
    private static boolean isRunning = false;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it in
     * the receive loop.
     */
    private volatile boolean shouldStop = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread keeps the blocking socket work off the main thread and runs queued
        // transfers one after another.
        executorService = Executors.newSingleThreadExecutor();
        createNotificationChannel();
        // The service goes to the foreground with the low-priority waiting notification as soon as
        // it is created, before any transfer starts.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's priority
        // is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "文件传输服务",
                NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("文件传输")
                .setContentText("等待接收文件...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isRunning) {
            Log.e(TAG, "⚠️ 服务已在运行，忽略重复启动");
            return START_NOT_STICKY;
        }
        Log.e(TAG, "🚀 启动文件接收服务");
        isRunning = true;
        shouldStop = false;
        executorService.execute(this::handleFileTransfer);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind; callers reach setProgressChangListener through
        // getService.
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public WifiServerService getService() {
            return WifiServerService.this;
        }
    }

    private void handleFileTransfer() {
        FileTransfer fileTransfer = null;
        File desFile = null;
        File file = null;
        
        try {
            // 先清理旧资源
            clean();
            
            Log.e(TAG, "📡 准备创建 ServerSocket，端口: 1990");
            serverSocket = new ServerSocket();
            // Reuse must be enabled before bind so that a port still in TIME_WAIT from a previous
            // run can be bound again.
            serverSocket.setReuseAddress(true);
            // A timeout of 0 makes accept wait without limit, so only an incoming connection or
            // clean() closing the socket ends the wait.
            serverSocket.setSoTimeout(0);
            
            try {
                serverSocket.bind(new InetSocketAddress(1990));
                Log.e(TAG, "✅ ServerSocket 绑定成功，等待客户端连接...");
            } catch (BindException e) {
                Log.e(TAG, "❌ 端口绑定失败: " + e.getMessage());
                Log.e(TAG, "🔄 尝试强制关闭旧连接后重试...");
                clean();
                Thread.sleep(1000);
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(1990));
                Log.e(TAG, "✅ 重试绑定成功");
            }
            
            // Only a single connection is accepted per run; the server socket is closed after this
            // transfer.
            Socket socket = serverSocket.accept();
            Log.e(TAG, "✅ 客户端已连接，IP地址: " + socket.getInetAddress().getHostAddress());
            
            inputStream = socket.getInputStream();
            // Only the header's own classes are read from the stream, so no other class sent by a
            // host on the network is built.
            objectInputStream = new ObjectInputStream(inputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!HEADER_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not part of a transfer header");
                    }
                    return super.resolveClass(desc);
                }
            };
            socket.setTcpNoDelay(true);

            // 读取 FileTransfer 对象
            fileTransfer = (FileTransfer) objectInputStream.readObject();
            Log.e(TAG, "📦 收到 FileTransfer 对象:");
            Log.e(TAG, "  游戏名: " + fileTransfer.getGameInfo().getGamename());
            Log.e(TAG, "  文件路径: " + fileTransfer.getFilePath());
            Log.e(TAG, "  文件大小: " + fileTransfer.getFileLength() + " 字节");
            Log.e(TAG, "  MD5: " + fileTransfer.getMd5());
            
            // ⚠️⚠️⚠️ 检查文件大小是否异常小
            if (fileTransfer.getFileLength() < 1024L) {
                Log.e(TAG, "⚠️⚠️⚠️ 警告：文件大小异常小 (" + fileTransfer.getFileLength() + " 字节)");
                Log.e(TAG, "这可能是发送端的 bug！");
            }

            // 准备接收文件
            String path = new File(FileDirectoryManager.getInstance().getDefaultTransferPath(),
                    fileTransfer.getGameInfo().getGameId()).getAbsolutePath();
            // Both paths are made canonical, so a game id such as "../x" or "a/b" gives a parent
            // that is not the transfer directory and is rejected. For example, "a/b" resolves to a
            // parent of transferDir/a.
            File transferDir = new File(FileDirectoryManager.getInstance().getDefaultTransferPath(), ".").getCanonicalFile();
            File canonicalDes = new File(path).getCanonicalFile();
            if (!transferDir.equals(canonicalDes.getParentFile())) {
                throw new Exception("非法的游戏ID");
            }
            desFile = new File(path);
            
            // Opening the stream truncates any file already at this path.
            fileOutputStream = new FileOutputStream(desFile);
            byte[] bytes = new byte[8192];
            int readLen;
            long alreadyTransLen = 0L;
            int lastProgress = -1;
            
            Log.e(TAG, "📥 开始接收文件，总大小: " + fileTransfer.getFileLength() + " 字节");
            
            // Reads until the sender closes its side. The header's length does not stop the loop,
            // so a byte count that is short or too long is caught only by the later MD5 check.
            while ((readLen = inputStream.read(bytes)) != -1) {
                // A cancel is noticed only after a read returns. Breaking out falls through to the
                // MD5 check, where a partial file normally fails and leads to onTransferError.
                if (Boolean.TRUE.equals(stopTran.get()) || shouldStop) {
                    stopTran.set(false);
                    Log.e(TAG, "⚠️ 传输被用户取消");
                    break;
                }
                
                fileOutputStream.write(bytes, 0, readLen);
                fileOutputStream.flush();
                alreadyTransLen += readLen;
                
                // Example: 3,000,000 of 12,000,000 bytes gives 25. The log fires once per multiple
                // of 10, but the listener is called on every chunk.
                int progress = (int) (alreadyTransLen * 100 / fileTransfer.getFileLength());
                if (progress != lastProgress && (progress % 10 == 0 || progress == 100)) {
                    Log.e(TAG, "📊 文件接收进度: " + progress + "% (" + alreadyTransLen + "/" + fileTransfer.getFileLength() + " 字节)");
                    lastProgress = progress;
                }
                
                if (progressChangListener != null) {
                    progressChangListener.onProgressChanged(
                        fileTransfer, alreadyTransLen, progress
                    );
                }
            }
            
            Log.e(TAG, "✅ 文件接收完成，实际接收: " + alreadyTransLen + " 字节，预期: " + fileTransfer.getFileLength() + " 字节");
            
            // 关闭资源
            serverSocket.close();
            inputStream.close();
            objectInputStream.close();
            fileOutputStream.close();
            // Nulling the fields after closing them makes the clean() in finally skip them.
            serverSocket = null;
            inputStream = null;
            objectInputStream = null;
            fileOutputStream = null;

            // 校验MD5
            Log.e(TAG, "🔍 计算接收文件的 MD5...");
            String fileMd5 = FileUtil.getMd5(desFile.getAbsolutePath());
            Log.e(TAG, "✅ 文件接收成功，文件的MD5码是：" + fileMd5);
            Log.e(TAG, "📋 预期的MD5码是：" + fileTransfer.getMd5());
            
            // String.equals is case-sensitive, so the sender's MD5 must use the same text format
            // as FileUtil.getMd5.
            if (!fileMd5.equals(fileTransfer.getMd5())) {
                throw new Exception("MD5匹配失败");
            }
            Log.e(TAG, "✅ MD5 验证通过！");

            // 复制到目标目录
            file = new File(FileDirectoryManager.getInstance()
                    .getDownloadSavePathBySystemId(fileTransfer.getGameInfo()
                    .getEmulatorshortname().toUpperCase()), GameListHelper.getValidGameFileName(fileTransfer.getGameInfo()));
            
            Log.e(TAG, "📁 临时文件: " + desFile.getAbsolutePath());
            Log.e(TAG, "📁 临时文件大小: " + desFile.length() + " 字节");
            Log.e(TAG, "📂 目标文件: " + file.getAbsolutePath());
            
            // ✅ 确认目录存在
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                Log.e(TAG, "📁 创建目标目录: " + parentDir.getAbsolutePath());
                parentDir.mkdirs();
            }
            
            // 检查存储空间
            long freeSpace = parentDir.getFreeSpace();
            // The space check uses the temporary file's length, which is also the expected size
            // after the copy.
            long neededSpace = desFile.length();
            Log.e(TAG, "💾 可用空间: " + freeSpace + " 字节");
            Log.e(TAG, "💾 需要空间: " + neededSpace + " 字节");
            if (freeSpace < neededSpace) {
                Log.e(TAG, "❌❌ 错误：存储空间不足！");
                throw new Exception("存储空间不足，无法保存文件");
            }
            
            // 如果目标文件已存在，先删除
            if (file.exists()) {
                Log.e(TAG, "🗑️ 删除已存在的目标文件");
                file.delete();
            }
            
            // 执行复制
            Log.e(TAG, "📋 开始复制文件 (" + neededSpace + " 字节)...");
            long copyStartTime = System.currentTimeMillis();
            
            // The file is copied rather than moved; the temporary file is deleted in finally
            // whatever the result.
            boolean copyResult = FileUtil.copyFile(desFile.getAbsolutePath(), file.getAbsolutePath());
            
            long copyEndTime = System.currentTimeMillis();
            Log.e(TAG, "📋 文件复制耗时: " + ((copyEndTime - copyStartTime) / 1000) + " 秒");
            
            if (!copyResult) {
                Log.e(TAG, "❌❌ 文件复制失败！");
                throw new Exception("文件复制失败");
            }
            
            // 验证复制结果
            if (!file.exists()) {
                Log.e(TAG, "❌❌ 目标文件不存在！");
                throw new Exception("目标文件创建失败");
            }
            
            long finalSize = file.length();
            Log.e(TAG, "📊 目标文件大小: " + finalSize + " 字节");
            
            // A size mismatch throws, and the catch block then deletes the target file.
            if (finalSize != neededSpace) {
                Log.e(TAG, "❌❌ 警告：文件大小不匹配！");
                Log.e(TAG, "  预期: " + neededSpace + " 字节");
                Log.e(TAG, "  实际: " + finalSize + " 字节");
                Log.e(TAG, "  差异: " + (neededSpace - finalSize) + " 字节");
                throw new Exception("文件复制不完整");
            }
            Log.e(TAG, "✅✅ 文件复制成功并验证通过！");

            // 保存游戏信息到数据库
            final GameInfo finalGameInfo = fileTransfer.getGameInfo();
            // The insert runs on another thread and only when no row with this game id exists; the
            // event is posted only after an insert.
            ThreadManager.getInstance().execute(() -> {
                try {
                    if (GameInfoDatabase.getInstance(BaseApplication.getInstance())
                            .getGameListDao().getById(finalGameInfo.getGameid()) == null) {
                        // Clears the id that came with the sender's GameInfo before inserting it.
                        finalGameInfo.setId(0);
                        GameInfoDatabase.getInstance(BaseApplication.getInstance())
                                .getGameListDao().addGameInfo(finalGameInfo);
                        EventBus.getDefault().post(new Events.EventGameDownloadStatusChange());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "保存游戏信息出错: " + e.getMessage());
                }
            });

            // This can run before the database insert has finished, because the insert was only
            // scheduled.
            if (progressChangListener != null) {
                progressChangListener.onTransferFinished(fileTransfer);
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ 文件接收异常: " + e.getMessage());
            e.printStackTrace();
            // file is assigned only after the MD5 check passes, so failures before that point have
            // no target file to delete.
            if (file != null && file.exists()) {
                long incompleteSize = file.length();
                Log.e(TAG, "🗑️ 清理不完整的目标文件: " + file.getAbsolutePath());
                Log.e(TAG, "  不完整文件大小: " + incompleteSize + " 字节");
                boolean deleted = file.delete();
                Log.e(TAG, "  清理" + (deleted ? "成功" : "失败"));
            }
            if (progressChangListener != null) {
                // fileTransfer is null here if the failure happened before the header was read.
                progressChangListener.onTransferError(fileTransfer);
            }
        } finally {
            // Clearing the flag lets a later onStartCommand start a new run. The temporary file is
            // removed on both success and failure.
            isRunning = false;
            clean();
            if (desFile != null && desFile.exists()) {
                long size = desFile.length();
                boolean deleted = desFile.delete();
                Log.e(TAG, "🗑️ 临时文件删除" + (deleted ? "成功" : "失败") + " (大小: " + size + " 字节)");
            }
            Log.e(TAG, "🛑 文件传输结束，服务停止");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "🛑 onDestroy - 服务销毁");
        // clean() closes the socket and streams, so a pending accept or read on the worker throws
        // and goes through the error path.
        shouldStop = true;
        isRunning = false;
        clean();
        if (executorService != null) {
            // shutdown does not interrupt the running task; it ends because its socket and streams
            // were closed.
            executorService.shutdown();
        }
    }

    /**
     * The listener's callbacks are called on the worker thread, not the main thread.
     */
    public void setProgressChangListener(OnProgressChangListener listener) {
        this.progressChangListener = listener;
    }

    /**
     * Each resource is closed on its own, and its field is nulled in finally even when close
     * throws, so a failure on one does not stop the others from closing.
     */
    private void clean() {
        Log.e(TAG, "🧹 开始清理资源...");
        
        if (serverSocket != null) {
            try {
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                    Log.e(TAG, "  ✅ ServerSocket 已关闭");
                }
            } catch (IOException e) {
                Log.e(TAG, "  ⚠️ 关闭 ServerSocket 出错: " + e.getMessage());
            } finally {
                serverSocket = null;
            }
        }
        
        if (objectInputStream != null) {
            try {
                objectInputStream.close();
                Log.e(TAG, "  ✅ ObjectInputStream 已关闭");
            } catch (IOException e) {
                Log.e(TAG, "  ⚠️ 关闭 ObjectInputStream 出错: " + e.getMessage());
            } finally {
                objectInputStream = null;
            }
        }
        
        if (inputStream != null) {
            try {
                inputStream.close();
                Log.e(TAG, "  ✅ InputStream 已关闭");
            } catch (IOException e) {
                Log.e(TAG, "  ⚠️ 关闭 InputStream 出错: " + e.getMessage());
            } finally {
                inputStream = null;
            }
        }
        
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
                Log.e(TAG, "  ✅ FileOutputStream 已关闭");
            } catch (IOException e) {
                Log.e(TAG, "  ⚠️ 关闭 FileOutputStream 出错: " + e.getMessage());
            } finally {
                fileOutputStream = null;
            }
        }
        
        Log.e(TAG, "🧹 资源清理完成");
    }

    /**
     * onProgressChanged fires for every chunk. onTransferFinished fires once the copy has been
     * verified, and onTransferError fires for any exception in the transfer.
     */
    public interface OnProgressChangListener {
        void onProgressChanged(FileTransfer fileTransfer, long alreadyTransSize, int progress);
        void onTransferFinished(FileTransfer fileTransfer);
        void onTransferError(FileTransfer fileTransfer);
    }
}
