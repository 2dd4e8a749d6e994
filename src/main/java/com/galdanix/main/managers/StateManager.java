/*
 * Keeps game save states in step between local storage, a local database and a cloud service.
 * Upload and share work the same way on a worker thread: zipStateFile packs the .dat file and a
 * copy of its image, COSUploadUtils uploads the zip, and an API call registers the uploaded URL.
 * syncStates pulls the server list and adds local records that point at remote files.
 * startDownload later fetches those files, unzips them under the default save path and rewrites
 * the record with local paths. Results reach callers only through CloudStateListener or Runnable
 * callbacks, mostly posted to the main thread.
 */
package com.galdanix.main.managers;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galdanix.common.utils.NetUtils;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.CloudStateListener;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.StateInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadStatusCallback;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.runtime.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 云存档管理
 *
 */
public class StateManager {
    /**
     * Cloud state limit checked by isMaxStateCount; a count equal to this value already counts as
     * full.
     */
    public static final int MAX_STATE_COUNT = 5;
    private static final String TAG = "StateManager";

    /**
     * 删除云存档
     *
     * @param context
     * @param entity
     */
    public static void removeState(Context context, StateEntity entity) {
        // Only states registered on the server carry a web id, so purely local states skip the
        // network call.
        if (!TextUtils.isEmpty(entity.getWebId())) {
            // The server delete is asynchronous and its result never blocks the local cleanup
            // below; a failure only shows a toast.
            API.getInstance().deleteState(entity.getWebId(), new ResponseCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    PLogger.info(TAG, "delete state success {}.", entity.getStateName());
                }

                @Override
                public void onError(String error) {
                    ToastUtils.showShortToast(context, "存档删除失败," + error);
                }
            });
        }
        // Local files and the database row are removed at once, whether or not the server delete
        // later succeeds.
        removeStateFile(entity);
        //删除本地存档信息
        GameInfoDatabaseHelper.deleteGameStateListItem(context, entity);
    }

    /**
     * Puts the new state saved at tempPath in place of the entity's state: the old state and image
     * files are removed, then tempPath is moved to path. False when the move fails.
     */
    public static boolean replaceStateFile(StateEntity entity, String tempPath, String path) {
        removeStateFile(entity);
        return new File(tempPath).renameTo(new File(path));
    }

    /**
     * 删除存档文件
     *
     * @param entity
     */
    public static void removeStateFile(StateEntity entity) {
        //删除图片
        FileUtil.deleteFile(entity.getImg());

        // Accepts the data path with or without the .dat suffix. For example, "x/foo.dat" and
        // "x/foo" both become "x/foo", so x/foo.dat and x/foo.png are deleted.
        String stateName = entity.getData();
        if (stateName.endsWith(".dat")) {
            stateName = stateName.substring(0, stateName.length() - 4);
        }
        //删除存档
        FileUtil.deleteFile(stateName + ".dat");
        FileUtil.deleteFile(stateName + ".png");
    }

    /**
     * 是否超过最大云存档数量
     *
     * @param context
     * @return
     */
    public static boolean isMaxStateCount(Context context) {
        // Example: with five web states stored, 5 >= 5 gives true and the caller should refuse
        // another upload.
        return GameInfoDatabaseHelper.getWebStateCount(context) >= MAX_STATE_COUNT;
    }

    /**
     * 上传存档文件到COS
     *
     * @param activity
     * @param entity
     */
    public static void uploadState(Context activity, StateEntity entity, CloudStateListener runnable) {
        // Read once to decide whether a login is needed first; the task reloads the cookie itself
        // because login may have happened in between.
        UserCookie userCookie = UserCookie.load();

        // The whole zip-and-upload chain runs as one task on a ThreadManager worker, so file I/O
        // stays off the caller's thread.
        Runnable task = () -> {
            StateManager.zipStateFile(entity, targetFile -> {
                // Null means the .dat file was missing or zipping failed; the listener gets onFail
                // on the main thread.
                if (targetFile == null) {
                    //回调, 提示结果
                    ThreadManager.getInstance().runOnMainThread(runnable::onFail);
                    return;
                }
                //开始上传存档文件
                COSUploadUtils.uploadUserStatusFile(activity, UserCookie.load().getUser().getOpenId(), entity.getGameId(), new CosUploadListener() {
                    @Override
                    public void onSuccess(String url, String filePath) {
                        //1. 删除本地压缩文件
                        FileUtil.deleteFile(filePath);

                        // Only a URL ending in .zip goes on to be registered with the server.
                        if (url.endsWith(".zip")) {
                            // The file name without its extension is sent as the cloud state name;
                            // createCloudState later rebuilds remote paths from it.
                            String cloudStateName = FileUtil.getFileNameWithoutExtension(entity.getData());
                            //2. 正式保存存档到云端
                            API.getInstance().saveState(entity.getWebId(), url, entity.getGameId(), entity.getGameType(), entity.getGameName(), entity.getDate(), entity.getStateName(), cloudStateName, entity.getCoreName(), entity.getStateVersion(), new ResponseCallback<StateInfo>() {
                                @Override
                                public void onSuccess(StateInfo jsonObject) {
                                    // The id returned by the server becomes the web id, and saving
                                    // it to the database links this local state to its cloud copy.
                                    entity.setWebId(jsonObject.getId());
                                    //更新本地存档信息
                                    GameInfoDatabaseHelper.addOrUpdateGameStateInfo(activity, entity);
                                    //回调, 提示结果
                                    if (runnable != null) {
                                        runnable.onSuccess(entity);
                                    }
                                }

                                @Override
                                public void onError(String s) {
                                    runnable.onFail();
                                    ToastUtils.showShortToast(activity, "存档上传失败," + s);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Removes the zip and the copied image, but keeps the entity's own image.
                        deleteZipFiles(entity, targetFile);
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            runnable.onFail();
                            ToastUtils.showShortToast(activity, "存档上传失败," + e.getMessage());
                        });

                    }

                    @Override
                    public void onProgress(long current, long target) {
                        //回调, 提示上传进度
                        int progress = 0;
                        // Guards the zero case; otherwise the percentage is scaled, e.g. current
                        // 512 of target 1024 gives 0.5 * 100 = 50.
                        if (current != 0) {
                            progress = (int) ((current / (float) target) * 100);
                        }
                        int finalProgress = progress;
                        // A copy of progress is captured because the lambda needs an effectively
                        // final value.
                        ThreadManager.getInstance().runOnMainThread(() -> runnable.onProgress(finalProgress));
                    }
                }, targetFile);
            });
        };

        // Without a cookie, login runs first and the upload starts only when login returns a user.
        // A null user ends the call without invoking the listener.
        if (userCookie == null) {
            LoginActivity.start(new ILoginCallbackImpl() {
                @Override
                public void onLoginComplete(UserCookie userCookie) {
                    if (userCookie == null) {
                        return;
                    }
                    ThreadManager.getInstance().execute(task);
                }
            });
        } else {
            ThreadManager.getInstance().execute(task);
        }
    }

    /**
     * 分享存档文件
     */
    public static void shareState(Context activity, StateEntity entity, String description, String coreName, int coreVersion, CloudStateListener runnable) {
        // The server is asked by the state's date whether sharing is still allowed; true means it
        // has not been shared yet.
        API.getInstance().checkStateShare(entity.getDate(), new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Sharing needs a logged-in user, but unlike uploadState it fails here rather than
                // opening login.
                if (UserCookie.load() == null) {
                    runnable.onFail();
                    return;
                }
                if (result) {
                    // Same zip-then-upload chain as uploadState, but run on a worker thread and
                    // uploaded as a shared file keyed also by the state's date.
                    ThreadManager.getInstance().execute(() -> {
                        zipStateFile(entity, targetFile -> {
                            UserCookie userCookie = UserCookie.load();
                            if (targetFile == null) {
                                //回调, 提示结果
                                ThreadManager.getInstance().runOnMainThread(runnable::onFail);
                                return;
                            }
                            //开始上传存档文件
                            COSUploadUtils.uploadShareStateFile(activity, userCookie.getUser().getOpenId(), entity.getGameId(), entity.getDate(), new CosUploadListener() {
                                @Override
                                public void onSuccess(String url, String filePath) {
                                    //1. 删除本地压缩文件
                                    FileUtil.deleteFile(filePath);

                                    if (url.endsWith(".zip")) {
                                        String cloudStateName = FileUtil.getFileNameWithoutExtension(entity.getData());
                                        //2. 正式分享存档
                                        API.getInstance().shareState(entity.getGameId(), entity.getGameType(), entity.getGameName(), entity.getDate(), entity.getStateName(), url, description, coreName, coreVersion, cloudStateName, new ResponseCallback<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean res) {
                                                // The server answers with a boolean, and false is
                                                // treated as a failed share.
                                                if (res) {
                                                    //回调, 提示结果
                                                    if (runnable != null) {
                                                        runnable.onSuccess(entity);
                                                    }
                                                } else {
                                                    runnable.onFail();
                                                    ToastUtils.showShortToast(activity, "存档分享失败");
                                                }
                                            }

                                            @Override
                                            public void onError(String s) {
                                                runnable.onFail();
                                                ToastUtils.showShortToast(activity, "存档分享失败," + s);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFail(Exception e) {
                                    deleteZipFiles(entity, targetFile);
                                    ThreadManager.getInstance().runOnMainThread(() -> {
                                        runnable.onFail();
                                        ToastUtils.showShortToast(activity, "存档上传失败," + e.getMessage());
                                    });
                                }

                                @Override
                                public void onProgress(long current, long target) {
                                    // Progress is computed on the main thread here, with the same
                                    // zero guard and percent scaling as uploadState.
                                    ThreadManager.getInstance().runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //回调, 提示上传进度
                                            int progress = 0;
                                            if (current != 0) {
                                                progress = (int) ((current / (float) target) * 100);
                                            }
                                            runnable.onProgress(progress);
                                        }
                                    });
                                }
                            }, targetFile);
                        });
                    });

                } else {
                    // A false answer from the check means the state was shared before, so no
                    // upload is started.
                    ToastUtils.showShortToast(activity, "存档已分享，请勿重复分享,");
                    runnable.onFail();
                }
            }

            @Override
            public void onError(String error) {
                ToastUtils.showShortToast(activity, error);
                runnable.onFail();
            }
        });

    }

    /**
     * Deletes what zipStateFile made, except the state's own image when that is one of them.
     */
    private static void deleteZipFiles(StateEntity entity, File[] files) {
        for (File file : files) {
            // Files are compared by absolute path. When the image copy made at zipping was written
            // over the entity's own image path, that file is the original and must survive.
            if (entity.getImg() == null || !file.getAbsoluteFile().equals(new File(entity.getImg()).getAbsoluteFile())) {
                file.delete();
            }
        }
    }

    /**
     * Builds parent/name.zip from the .dat file and, when present, an image copied to
     * parent/name.png. On success it passes [zip, png path] to the callback, and otherwise null.
     */
    private static void zipStateFile(StateEntity entity, ZipResultCallback callback) {
        List<String> files = new ArrayList<>();
        String stateName = entity.getData();
        // Same suffix handling as removeStateFile, so the .dat path is found whether or not data
        // already ends in .dat.
        if (stateName.endsWith(".dat")) {
            stateName = stateName.substring(0, stateName.length() - 4);
        }
        if (FileUtil.isFileExist(stateName + ".dat")) {
            files.add(stateName + ".dat");
        }
        // Without the .dat file there is nothing to upload, and the callback gets null at once.
        if (files.isEmpty()) {
            //文件不存在,回调
            callback.onResult(null);
            return;
        }
        // Example: data "saves/foo.dat" gives parent "saves" and name "foo", so the image copy is
        // saves/foo.png and the archive saves/foo.zip.
        String parent = FileUtil.getParentPath(entity.getData());

        String fileName = FileUtil.getFileNameWithoutExtension(entity.getData());
        String imgPath = parent + "/" + fileName + ".png";

        // The image is optional; an empty or missing image path just leaves the zip with only the
        // .dat file.
        if (!TextUtils.isEmpty(entity.getImg()) && FileUtil.isFileExist(entity.getImg())) {
            //复制图片
            FileUtil.copyFile(entity.getImg(), imgPath);
            //增加到上传文件列表
            files.add(imgPath);
        }

        String zipFile = parent + "/" + fileName + ".zip";
        // The zip is written next to the state. The callers delete it after a successful upload,
        // or delete it through deleteZipFiles on failure.
        ZipUtil.zipFile(zipFile, files.toArray(new String[0]), new ZipUtil.OnZipListener() {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    // The png path is returned even when no image was copied, so deleteZipFiles
                    // may try to delete a file that does not exist.
                    callback.onResult(new File[]{new File(zipFile), new File(imgPath)});
                } else {
                    //压缩失败
                    callback.onResult(null);
                }
            }

            @Override
            public boolean onProgress(int percent) {
                // Returning true lets zipping continue; progress is not reported to callers.
                return true;
            }
        }, false);
    }

    /**
     * 同步服务器端云存档
     *
     * @param context
     * @param runnable
     */
    public static void syncStates(Context context, Runnable runnable) {

        // The callback is run on the main thread on every path: empty list, finished merge or
        // error.
        API.getInstance().getStates(new ResponseCallback<List<StateInfo>>() {
            @Override
            public void onSuccess(List<StateInfo> stateInfoList) {
                if (stateInfoList == null || stateInfoList.isEmpty()) {
                    ThreadManager.getInstance().runOnMainThread(runnable);
                    return;
                }
                // Database lookups and file checks run on a worker thread, and the callback is
                // posted only after the whole list is handled.
                ThreadManager.getInstance().execute(() -> {
                    for (StateInfo stateInfo : stateInfoList) {
                        //1. 判断state是否存在
                        StateEntity stateEntity = GameInfoDatabaseHelper.getStateByWebId(context, stateInfo.getId());
                        if (stateEntity == null) {
                            //不存在
                            createCloudState(context, stateInfo);
                        } else {
                            String localStatePath = stateEntity.getData();
                            // Local data is stored with or without .dat, so the suffix is added
                            // before the existence check.
                            if (!localStatePath.endsWith(".dat")) {
                                localStatePath = localStatePath + ".dat";
                            }
                            if (!FileUtil.isFileExist(localStatePath)) {
                                // A known row whose file was deleted is turned back into a
                                // cloud-backed record so it can be downloaded again.
                                createCloudState(context, stateInfo);
                            }
                        }
                    }
                    ThreadManager.getInstance().runOnMainThread(runnable);
                });
            }

            @Override
            public void onError(String error) {
                ToastUtils.showShortToast(context, error);
                ThreadManager.getInstance().runOnMainThread(runnable);
            }
        });
    }

    /**
     * Records a server state locally, with data and image set to remote zip and png paths built
     * from the open id, game id and file name. startDownload later turns these into local files.
     */
    private static void createCloudState(Context context, StateInfo item) {
        StateEntity stateEntity = new StateEntity();
        stateEntity.setGameId(item.getGameId());
        stateEntity.setGameName(item.getGameName());
        stateEntity.setGameType(item.getGameType());
        stateEntity.setDate(item.getCreateTime());
        stateEntity.setWebId(item.getId());
        stateEntity.setStateName(item.getStateName());
        // Requires a logged-in user, because the open id is part of the remote path.
        UserCookie userCookie = UserCookie.load();
        stateEntity.setData("http://saves.example/states/user/" + userCookie.getUser().getOpenId() + "/" + item.getGameId() + "/" + item.getFileName() + ".zip");
        stateEntity.setImg("http://saves.example/states/user/" + userCookie.getUser().getOpenId() + "/" + item.getGameId() + "/" + item.getFileName() + ".png");
        //查询是否已经创建存档
        StateEntity localStateEntity = GameInfoDatabaseHelper.getStateByWebId(context, item.getId());

        if (localStateEntity != null) {
            //已olcaldb存在,则更新记录ID
            stateEntity.setId(localStateEntity.getId());
        }

        GameInfoDatabaseHelper.addOrUpdateGameStateInfo(context, stateEntity);
    }

    /**
     * 开始下载存档文件
     *
     * @param context
     * @param stateEntity
     * @param runnable
     */
    public static void startDownload(Context context, StateEntity stateEntity, CloudStateListener runnable) {
        try {
            // With no network the listener fails at once, and no task is created.
            if (!NetUtils.isNetworkAvailable(BaseApplication.getInstance())) {
                runnable.onFail();
                return;
            }
            // The file name of the remote path serves as the download task id, so the same state
            // reuses one task.
            String id = FileUtil.getFileName(stateEntity.getData());
            // Example: save path root R, game type T and game id G give R + "T/save/G"; data
            // ending in "/foo.zip" gives file path R + "T/save/G/foo.zip".
            String saveDir = FileDirectoryManager.getInstance().getDefaultSavePath() + stateEntity.getGameType() + "/save/" + stateEntity.getGameId();
            String fileName = stateEntity.getData().substring(stateEntity.getData().lastIndexOf("/") + 1);
            String filePath = saveDir + "/" + fileName;
            String defaultSavePath = FileDirectoryManager.getInstance().getDefaultSavePath();
            // Values taken from the record could contain ".." or separators, so both paths must
            // resolve inside the default save directory before anything is written.
            if (!isInsideDirectory(defaultSavePath, saveDir) || !isInsideDirectory(defaultSavePath, filePath)) {
                PLogger.error(TAG, "startDownload invalid save path: " + filePath);
                runnable.onFail();
                return;
            }
            IDownloadTask task = DownloadServiceManager.getInstance().getDownloadTask(id);
            // A missing task ends the call with a toast only, and the listener is not notified.
            if (task == null) {
                ToastUtils.showShortToast(context, "下载任务创建失败");
                return;
            }
            task.setDisplayName(stateEntity.getStateName() + "[" + stateEntity.getGameName() + "]");
            task.setUrl(API.getInstance().getCosUrl(stateEntity.getData()));
            task.setSavePath(filePath);
            // Sets the download type to 0 for this task.
            task.setDownloadType(0);
            // Status changes arrive through a binder stub, so each one is re-posted to the main
            // thread before touching listeners.
            task.setDownloadStatusChangedCallback(new IDownloadStatusCallback.Stub() {
                @Override
                public void onDownloadStatusChanged(long downloadId, DownloadTaskStatus status, long current, long total, int progress, String statusInfo, String displayName, String tag, IDownloadTask downloadTask) throws RemoteException {
                    ThreadManager.getInstance().runOnMainThread(() -> {
                        switch (status) {
                            case RUNNING:
                                runnable.onProgress(progress);
                                break;
                            case ERROR:
                                runnable.onFail();
                                break;
                            case FINISH:
                                //解压文件
                                ZipUtil.unZipFileAsync(filePath, saveDir, new ZipUtil.OnZipListener() {
                                    @Override
                                    public boolean onProgress(int progress) {
                                        runnable.onProgress(progress);
                                        return true;
                                    }

                                    @Override
                                    public void onFinish(boolean success) {
                                        //删除下载任务
                                        DownloadServiceManager.getInstance().removeDownloadInfo(tag, false);
                                        if (!success) {
                                            runnable.onFail();
                                            return;
                                        }
                                        //更新存档信息
                                        StateEntity newStateEntity = new StateEntity();
                                        newStateEntity.setGameId(stateEntity.getGameId());
                                        newStateEntity.setGameName(stateEntity.getGameName());
                                        newStateEntity.setGameType(stateEntity.getGameType());
                                        newStateEntity.setDate(stateEntity.getDate());
                                        newStateEntity.setWebId(stateEntity.getWebId());
                                        newStateEntity.setStateName(stateEntity.getStateName());
                                        // Example: "foo.zip" gives data saveDir/foo, and the image
                                        // is expected at saveDir/foo.png.
                                        String stateFilePath = saveDir + "/" + fileName.replace(".zip", "");
                                        newStateEntity.setData(stateFilePath);
                                        String stateImgPath = saveDir + "/" + fileName.replace(".zip", ".png");
                                        newStateEntity.setImg(stateImgPath);

                                        //检查图片文件是否存在
                                        String targetPath = FileDirectoryManager.getInstance().getDefaultSavePath() + stateEntity.getGameType() + "/img/" + stateEntity.getGameId() + "/" + fileName.replace(".zip", ".png");
                                        if (FileUtil.isFileExist(stateImgPath) && isInsideDirectory(FileDirectoryManager.getInstance().getDefaultSavePath(), targetPath)) {
                                            // Parent folders are created and any old image is
                                            // removed, so the copy does not collide with an
                                            // existing file.
                                            FileUtil.createFullPath(targetPath);
                                            FileUtil.deleteFile(targetPath);
                                            //复制图片到img文件夹
                                            try {
                                                // The unpacked image is deleted, and the record
                                                // repointed, only after a successful copy; otherwise
                                                // the record keeps the save-folder image path.
                                                if (FileUtil.copyFile(stateImgPath, targetPath)) {
                                                    FileUtil.deleteFile(stateImgPath);
                                                    newStateEntity.setImg(targetPath);
                                                }
                                            } catch (Exception e) {
                                                // A failed copy is only logged, and the state is
                                                // still saved with the image path left in the save
                                                // folder.
                                                e.printStackTrace();
                                            }
                                        }

                                        // Reuses the row id found by web id, so the cloud record
                                        // made by createCloudState is replaced with local paths
                                        // instead of duplicated.
                                        StateEntity wstateInfo = GameInfoDatabaseHelper.getStateByWebId(context, stateEntity.getWebId());
                                        if (wstateInfo != null) {
                                            newStateEntity.setId(wstateInfo.getId());
                                        }
                                        //保存游戏存档信息
                                        GameInfoDatabaseHelper.addOrUpdateGameStateInfo(context, newStateEntity);
                                        runnable.onSuccess(newStateEntity);
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    });
                }
            });
            task.start();
        } catch (Exception e) {
            // Any exception while setting up the task is logged and shown as a toast; the listener
            // is not called on this path.
            PLogger.error(TAG, "startDownload error: " + e.getMessage());
            ToastUtils.showLongToast(context, "下载任务启动失败," + e.getMessage());
        }
    }


    /**
     * True when path resolves to baseDir or to something beneath it; a null baseDir resolves from
     * the empty path.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the comparison.
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops sibling names from matching. For example, base "/s"
            // accepts "/s/a" but rejects "/save/a", because "/save/a" does not start with "/s/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // Any path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Receives null when the state file is missing or zipping failed, and otherwise the zip file
     * followed by the image path.
     */
    public interface ZipResultCallback {
        void onResult(File[] files);
    }
}
