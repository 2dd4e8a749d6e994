/*
 * Handles missing arcade ROM sets for the FBNeo and MAME cores: it registers a callback on the
 * running core, and when that fires it pauses emulation and either shows a tip or offers to
 * download the missing zip files. The two callback paths build download tasks that startDownload
 * runs one after another on a worker thread, with a progress dialog, and reloads the game once
 * every task succeeds. isProcessing ensures only one miss is handled at a time, and
 * isRomsetMissCatched records that a miss was seen until a download finishes.
 */
package com.galdanix.main.utils;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.galdanix.main.R;
import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadStatusCallback;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArcadeGameHelper {
    private final static String TAG = "ArcadeGameHelper";
    /**
     * Process-wide instance; set by the first init call and never replaced, so later init calls
     * with another activity or core are ignored.
     */
    private static ArcadeGameHelper _instance = null;
    private final RetroGameActivity _activity;
    private final EmulatorCore _core;
    private final String _coreName;
    /**
     * When true, both miss callbacks return at once, so locally imported games never get tips or
     * download prompts.
     */
    private boolean _isLocalImportGame;
    private String _romPath;

    /**
     * Set by the first handled miss and cleared only when startDownload's worker ends, so a
     * declined prompt or a tip-only path leaves later misses ignored.
     */
    private boolean isProcessing = false;
    // 检测到romset丢失的标志位
    private boolean isRomsetMissCatched = false;
    //MAME游戏驱动名称
    private String driverNameCache = null;

    public static void init(RetroGameActivity activity, EmulatorCore core, String coreName, String romPath, boolean isLocalImportGame) {
        if (_instance != null) {
            return;
        }

        _instance = new ArcadeGameHelper(activity, core, coreName, romPath, isLocalImportGame);
    }

    /**
     * Returns null until init has run.
     */
    public static ArcadeGameHelper getInstance() {
        return _instance;
    }

    public ArcadeGameHelper(RetroGameActivity activity, EmulatorCore core, String coreName, String romPath, boolean isLocalImportGame) {
        _activity = activity;
        _core = core;
        _isLocalImportGame = isLocalImportGame;
        _coreName = coreName;
        _romPath = romPath;

        // Registration happens in the constructor, so the core's callback is bound as soon as the
        // helper exists.
        initListener();
    }

    /**
     * Only the fbneo and mame core names get a callback; any other core name registers nothing,
     * and the miss flags then never change.
     */
    private void initListener() {
        if (_coreName.equals(CoreName.fbneo.name())) {
            _core.getFBNeoEnvHandler().setFbNeoRomsetMissCallback(this::processFbneoRomsetMiss);
        } else if (_coreName.equals(CoreName.mame.name())) {
            _core.getMameEnvHandler().setMameBiosMissCallback(this::processMameRomsetTried);
        }
    }

    public boolean isRomsetMissCatched() {
        return isRomsetMissCatched;
    }

    /**
     * The argument is either a missing set name, an empty string, or the literal marker compared
     * below.
     */
    private void processFbneoRomsetMiss(String v) {
        if (_isLocalImportGame || isProcessing) {
            return;
        }

        isRomsetMissCatched = true;
        // Both flags are set before the empty check, so an empty name leaves emulation paused with
        // no dialog and further misses blocked.
        isProcessing = true;

        PLogger.error(TAG, "FBNeo ROM set miss: " + v);

        _activity.pauseEmulation();

        if (TextUtils.isEmpty(v)) {
            return;
        }

        if ("Romset unknown".equals(v)) {
            ThreadManager.getInstance().runOnMainThread(() -> DialogUtils.showTipsOkDialog(_activity, ResourcesManager.getString(_activity, R.string.dialog_hint_title),
                    "当前游戏运行缺少驱动程序,请联系我们添加驱动或者尝试退出游戏后长按游戏列表选择MAME核心运行！", null));

            return;
        }

        // For a set name of "kof98", the file is "kof98.zip" under this core's download save
        // directory.
        String zipFileName = v + ".zip";
        String savePath = FileDirectoryManager.getInstance().getDownloadSavePathByCoreName(_coreName) + zipFileName;

        // check core cache
        if (FileUtil.isFileExist(savePath)) {
            ThreadManager.getInstance().runOnMainThread(() -> DialogUtils.showTipsOkDialog(_activity, ResourcesManager.getString(_activity, R.string.dialog_hint_title),
                    "CRC校验出错,当前游戏ROM版本可能与模拟器不匹配,请使用正确的ROM版本进行游戏或者尝试使用MAME内核运行或者联系我们添加驱动支持,加载游戏失败!", null));

            return;
        }

        String hintMessage = "当前游戏运行时缺少必要的文件 " + v + ".zip,是否下载?";
        DialogUtils.showTipsDialog(_activity, ResourcesManager.getString(_activity, R.string.dialog_hint_title), hintMessage, null, new Runnable() {
            @Override
            public void run() {
                List<IDownloadTask> list = new ArrayList<>();

                // Type 2 is passed for romset downloads, as in the MAME path; see
                // buildDownloadTask for how each argument is used.
                IDownloadTask task = buildDownloadTask(zipFileName, savePath, 2);
                if (task == null) {
                    toastMessage("无法创建下载任务,请稍后再试!");
                    return;
                }

                list.add(task);

                startDownload(list);
            }
        });
    }

    //MAME核心romset丢失时的处理方法
    private void processMameRomsetTried(List<String> v) {
        // Same guard and flag order as the FBNeo path; the list holds the set names the core tried
        // to load.
        if (_isLocalImportGame || isProcessing) {
            return;
        }

        isRomsetMissCatched = true;
        isProcessing = true;

        _activity.pauseEmulation();

        if (v.isEmpty()) {
            return;
        }

        processingMameRomsetMiss(v);
    }

    public String getDriverName() {
        // Uses the name after an "#orgname=" or "?orgname=" tag in the rom file name if present,
        // otherwise the rom file name without extension (only the latter is cached).
        if (TextUtils.isEmpty(driverNameCache)) {
            String fileName = FileUtil.getFileNameWithoutExtension(_romPath);

            // Pattern object, define regular expression
            String regex = "(?:#orgname=|\\?orgname=)(.*)";
            // Example: a file name without extension of "game#orgname=abc" yields "abc"; because
            // that branch returns before caching, the regex runs again on every call.
            Pattern pattern = Pattern.compile(regex);

            // Matcher object, match the regular expression
            Matcher matcher = pattern.matcher(fileName);

            // Find the alias
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                //Didn't find the alias.
                driverNameCache = fileName;
            }
        }

        return driverNameCache;
    }

    /**
     * The removals below change the caller's list in place, and each removes only the first
     * matching entry.
     */
    private void processingMameRomsetMiss(List<String> v) {
        // exclude neogeo and pgm drivers
        v.remove("neogeo");
        v.remove("pgm");
        // exclude game driver itself
        String driverName = getDriverName();
        v.remove(driverName);

        PLogger.error(TAG, "MAME ROM set tried files: " + v.toString());

        // bios list
        List<String> biosDbList = FileUtil.readAllLinesFromAsset(_activity, "mame_bios.db");
        // bios files to download
        Set<String> downloadBiosList = new HashSet<>();
        // check bios files
        for (String item : v) {
            // Only names listed in the bundled bios asset count as bios; others are handled as
            // romsets in the next loop.
            if (!biosDbList.contains(item)) {
                continue;
            }

            // A bios already present in the MAME bios folder needs no download; it then falls
            // through to the second loop, where the same file counts as found.
            String biosFilePath = FileDirectoryManager.getInstance().getCoreAssetsPath(CoreName.mame.name()) + "/bios/" + item + ".zip";
            if (FileUtil.isFileExist(biosFilePath)) {
                continue;
            }

            downloadBiosList.add(item + ".zip");
        }

        // romset files
        List<String> downloadList = new ArrayList<>();
        // True if any remaining name already exists in the download cache or the bios folder.
        boolean isDriverFound = false;
        // check rom files
        for (String item : v) {
            // skip bios files
            if (downloadBiosList.contains(item + ".zip")) {
                continue;
            }

            // check core cache
            String savePath = FileDirectoryManager.getInstance().getDownloadSavePathByCoreName(_coreName) + item + ".zip";
            File cacheFile = new File(savePath);
            if (cacheFile.exists()) {
                isDriverFound = true;
                continue;
            }

            // check core assets
            File biosDir = new File(FileDirectoryManager.getInstance().getCoreAssetsPath(CoreName.mame.name()) + "/bios");
            File assetsFile = new File(biosDir, item + ".zip");
            if (assetsFile.exists()) {
                isDriverFound = true;
                continue;
            }

            downloadList.add(item + ".zip");
        }

        // Example: after the driver name is removed, with [qsound] left, qsound in the bios list
        // and not on disk, downloadBiosList is {qsound.zip} and downloadList is empty, so the
        // prompt is shown; had any file existed, the mismatch tip would show even with other files
        // missing.
        if (isDriverFound || (downloadBiosList.isEmpty() && downloadList.isEmpty())) {
            ThreadManager.getInstance().runOnMainThread(() -> DialogUtils.showTipsOkDialog(_activity, ResourcesManager.getString(_activity, R.string.dialog_hint_title),
                    "CRC校验出错,当前游戏ROM版本可能与模拟器不匹配,如果游戏能正常运行请忽略,否则请使用正确的ROM版本进行游戏或者尝试使用FBNEO内核运行或者联系我们添加驱动支持!", null));

            return;
        }

        // Lists romset files first, then bios files, each followed by a comma.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("当前游戏运行时缺少必要的文件,");
        for (String item : downloadList) {
            stringBuilder.append(item);
            stringBuilder.append(",");
        }

        for (String item : downloadBiosList) {
            stringBuilder.append(item);
            stringBuilder.append(",");
        }

        stringBuilder.append("是否下载?");

        // If any task cannot be built, the whole request is dropped and nothing starts
        // downloading.
        DialogUtils.showTipsDialog(_activity, ResourcesManager.getString(_activity, R.string.dialog_hint_title), stringBuilder.toString(), null, () -> {
            List<IDownloadTask> list = new ArrayList<>();

            for (String item : downloadList) {
                String savePath = FileDirectoryManager.getInstance().getDownloadSavePathByCoreName(_coreName) + item;
                IDownloadTask task = buildDownloadTask(item, savePath, 2);
                if (task == null) {
                    toastMessage("无法创建下载任务,请稍后再试!");
                    return;
                }

                list.add(task);
            }

            for (String item : downloadBiosList) {
                String url = "https://bios-mirror.example/bios/" + item;
                String savePath = FileDirectoryManager.getInstance().getCoreAssetsPath(CoreName.mame.name()) + "/bios/" + item;
                // Bios files are saved into the MAME bios folder with type 0, unlike romsets,
                // which go to the download cache with type 2.
                IDownloadTask task = buildDownloadTask(url, savePath, 0);
                if (task == null) {
                    toastMessage("无法创建下载任务,请稍后再试!");
                    return;
                }

                list.add(task);
            }

            startDownload(list);
        });
    }

    /**
     * A single try wraps the loop, so the first cancel that throws stops the remaining cancels.
     */
    private void cancelAll(List<IDownloadTask> v) {
        try {
            for (IDownloadTask item : v) {
                item.cancel();
            }
        } catch (Exception e) {
            PLogger.error(TAG, "cancelAll error: " + e.getMessage());
        }
    }

    /**
     * Must be called with tasks from buildDownloadTask; an empty list returns without changing
     * isProcessing.
     */
    private void startDownload(List<IDownloadTask> downloadList) {
        if (downloadList.isEmpty()) {
            PLogger.error(TAG, "Download task is empty.");

            return;
        }

        // Atomics carry the abort flag, error flag and current task between the dialog's
        // main-thread listener and the worker thread.
        AtomicBoolean isErrorCatched = new AtomicBoolean(false);
        AtomicBoolean IsAbortCatched = new AtomicBoolean(false);
        AtomicReference<IDownloadTask> currentTask = new AtomicReference<>(null);

        ProgressDialog progressDialog = new ProgressDialog(_activity);
        progressDialog.setIndeterminate(false);
        // horizontal progress bar
        progressDialog.setProgressStyle(1);
        // Back and outside touches cannot dismiss the dialog, so cancelling happens only through
        // the negative button, which fires the cancel listener.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(ResourcesManager.getString(_activity, R.string.dialog_hint_title));
        progressDialog.setMessage("正在准备下载.");
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(_activity, R.string.str_cancel), (dialog, which) -> dialog.cancel());
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Before the worker sets the first task there is nothing to cancel, so an early
                // cancel sets no abort flag and the loop goes on.
                IDownloadTask task = currentTask.get();
                if (task == null) {
                    return;
                }

                IsAbortCatched.set(true);

                try {
                    currentTask.get().cancel();
                } catch (Exception e) {
                    PLogger.error(TAG, "cancel download error: " + e.getMessage());
                }

                toastMessage("下载已取消!");
            }
        });
        progressDialog.show();

        // A one-element array lets the callback store the error text while still being captured by
        // the anonymous class.
        final String[] errorMsg = {""};
        IDownloadStatusCallback.Stub statusCallback = new IDownloadStatusCallback.Stub() {
            @Override
            public void onDownloadStatusChanged(long handle, DownloadTaskStatus status, long fileSize, long downloadSize, int progress, String speedInfo, String fileName, String tag, IDownloadTask task) {
                // On error the speedInfo field is taken as the error text, prefixed with the file
                // name; an empty one falls back to the generic failure toast later.
                if (status == DownloadTaskStatus.ERROR) {
                    errorMsg[0] = TextUtils.isEmpty(speedInfo) ? "" : (fileName + " " + speedInfo);
                    isErrorCatched.set(true);

                    return;
                }

                // Progress updates are posted to the main thread because the callback may arrive
                // on another thread.
                ThreadManager.getInstance().runOnMainThread(() -> {
                    progressDialog.setMessage("正在下载 " + fileName);
                    progressDialog.setProgress(progress);
                });
            }
        };

        ThreadManager.getInstance().execute(() -> {
            try {
                List<IDownloadTask> finishedList = new ArrayList<>();

                for (IDownloadTask item : downloadList) {
                    item.setDownloadStatusChangedCallback(statusCallback);

                    currentTask.set(item);

                    // Blocks until this task ends, so files download strictly in list order.
                    item.startAndWait();

                    // catch user abort event
                    if (IsAbortCatched.get()) {
                        // Only the task that was running when abort or error was seen is added
                        // here, so cancelAll touches just that task and not ones already finished.
                        finishedList.add(item);

                        break;
                    }

                    // catch error event
                    if (isErrorCatched.get()) {
                        finishedList.add(item);

                        break;
                    }
                }

                // Cleared on every exit from the loop, so a new miss can be handled after an abort
                // or error.
                isProcessing = false;
                progressDialog.dismiss();

                // reset task
                currentTask.set(null);

                // catch error event
                if (isErrorCatched.get()) {
                    String msg = TextUtils.isEmpty(errorMsg[0]) ? "下载失败，请检查您的网络连接或请稍后再试!" : errorMsg[0];
                    toastMessage(msg);

                    // Cancelling the failed task is done after the toast is posted.
                    cancelAll(finishedList);

                    return;
                }

                // catch user abort event
                if (IsAbortCatched.get()) {
                    cancelAll(finishedList);

                    return;
                }

                // Only full success clears the miss flag before the game is reloaded.
                isRomsetMissCatched = false;

                // reload game
                _activity.reloadGame();
            } catch (Exception e) {
                PLogger.error(TAG, "startDownload error: " + e.getMessage());

                // Any exception, including one from startAndWait, still clears isProcessing and
                // closes the dialog, but shows no toast.
                isProcessing = false;
                progressDialog.dismiss();
                currentTask.set(null);
            }
        });
    }

    /**
     * Toasts are posted to the main thread, so this may be called from the worker.
     */
    private void toastMessage(String v) {
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLongToast(_activity, v);
            }
        });
    }

    /**
     * The first argument serves both as the display name source (its file name part) and as the
     * task URL, and the second becomes the save path; any exception or a null task from the
     * manager returns null.
     */
    private IDownloadTask buildDownloadTask(String fileName, String url, int type) {
        try {
            String displayName = FileUtil.getFileName(fileName);
            IDownloadTask task = DownloadServiceManager.getInstance().getDownloadTask(displayName);
            if (task == null) {
                return null;
            }

            task.setDisplayName(displayName);
            task.setUrl(fileName);
            task.setSavePath(url);
            task.setDownloadType(type);

            return task;
        } catch (Exception e) {
            PLogger.error(TAG, "buildDownloadTask error: " + e.getMessage());

            return null;
        }
    }
}
