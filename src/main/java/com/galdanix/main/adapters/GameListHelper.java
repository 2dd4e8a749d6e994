/*
 * Drives a game list entry from download to launch, using only static methods and no instance
 * state. A tap is routed by the game's download task status: active downloads are stopped, new,
 * cancelled, paused or failed ones are queued, and finished ones get an emulator core before
 * launching. The core is taken from a forced name, from the only core available, from a core
 * remembered per game, or from a chooser dialog. GameStartTask then prepares the ROM, and the
 * result goes either to the caller's callback or to a start-type dialog (single, WLAN, saved
 * states, game center, room creation). Before launch, the permissions flagged by the system are
 * requested and the emulator entry class is called by reflection. State is shared through the
 * local-game and downloading-game tables, two MMKV stores ("game_system_record" maps game id to
 * core name, "game_net_info" maps data id to online-info presence), and EventBus events that tell
 * lists to refresh.
 */
package com.galdanix.main.adapters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galdanix.common.utils.NetUtils;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.EmuStateChildManagerActivity;
import com.galdanix.main.activitys.netplay.GameCenterActivity;
import com.galdanix.main.activitys.netplay.WlanPlayGameRoomActivity;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameDownloadListDao;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameListDao;
import com.galdanix.main.dialogs.GameCenterRoomCreateDialog;
import com.galdanix.main.dialogs.GameStartTypeDialog;
import com.galdanix.main.dialogs.GameSystemChooseDialog;
import com.galdanix.main.entitys.DownloadingGameInfo;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.entitys.RoomCreateInfo;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.DownloadProgressListener;
import com.galdanix.main.utils.CoreFileManager;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.GameStartTask;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Every method is static and works on the application's current activity, so calls that show UI
 * need a foreground BaseActivity.
 */
public class GameListHelper {
    private static final String TAG = "GameListHelper";
    /**
     * Bit flags tested against EmuSystem.getPermissions(); for example flags 6 (2 | 4) ask for
     * Bluetooth connect and record audio, while flags 8 asks only for the camera.
     */
    private static final int PERMISSION_BLUETOOTH_CONNECT = 2;
    private static final int PERMISSION_RECORD_AUDIO = 4;
    private static final int PERMISSION_CAMERA = 8;

    /**
     * Returns whatever activity the application currently tracks; showGameStartTypeDialog checks
     * it for null and finishing before use.
     */
    private static BaseActivity getActivity() {
        return BaseApplication.getInstance().getCurrentActivity();
    }

    private static Context getApplicationContext() {
        return BaseApplication.getInstance().getApplicationContext();
    }

    /**
     * Moves a game from the downloading list into the local list. The row is inserted only when
     * absent and the downloading row is deleted only when present, so repeated calls are no-ops,
     * and an event is posted only for a list that changed. The method is synchronized on the
     * class, so this check-then-insert cannot interleave with itself or with
     * addOrInsert2Downloading.
     */
    public static synchronized void addOrInsert2LocalGame(IGameInfo gameInfo) {
        GameListDao gameListDao = GameInfoDatabase.getInstance(getApplicationContext()).getGameListDao();
        GameInfo old = gameListDao.getById(gameInfo.getGameid());
        if (old == null) {
            gameListDao.addGameInfo(new GameInfo(gameInfo));
            EventBus.getDefault().post(new Events.EventGameDownloadStatusChange());
        }
        GameDownloadListDao downloadListDao
                = GameInfoDatabase.getInstance(getApplicationContext()).getGameDownloadListDao();
        DownloadingGameInfo downInfo = downloadListDao.getDownloadingGameInfoByGameId(gameInfo.getGameid());
        if (downInfo != null) {
            GameInfoDatabase.getInstance(getApplicationContext()).getGameDownloadListDao().deleteGameListItem(gameInfo.getGameid());
            EventBus.getDefault().post(new Events.EventGameDownloadingStatusChange());
        }
    }

    /**
     * Reconciles a task with id 0, meaning no stored record, against what is on disk. Null task
     * info and tasks that already have an id are left untouched.
     */
    private static void checkAndUpdateDownloadState(DownloadTaskInfo taskInfo, IGameInfo gameInfo) {
        if (taskInfo != null && taskInfo.getId() == 0L) {
            File f = getGameSavePath(gameInfo);
            if (f.exists()) {
                // Registering the record gives the task a real id, and update() rewrites the same
                // taskInfo object in place, so the caller sees FINISH and later calls skip this
                // block.
                long id = DownloadServiceManager.getInstance().addDownloadInfo(taskInfo.getTag(), f.getAbsolutePath(), 1, 1, DownloadTaskStatus.FINISH.ordinal());
                taskInfo.update(id, DownloadTaskStatus.FINISH, 1, 1, 100, "", null);
            } else {
                // Builds the sibling folder named after the file without its extension; for a save
                // path ending in GBA/foo.zip the folder checked is GBA/foo.
                String parent = FileUtil.getParentPath(f.getAbsolutePath());
                String fileNameWithoutExtension = FileUtil.getFileNameWithoutExtension(f.getAbsolutePath());
                parent += "/" + fileNameWithoutExtension;
                // An extracted archive counts as downloaded if its folder holds a supported game file
                if (FileUtil.hasExtensionsInDir(parent, EmuSystemManager.getInstance().getSupportExtension(gameInfo.getEmulatorshortname()))) {
                    long id = DownloadServiceManager.getInstance().addDownloadInfo(taskInfo.getTag(), f.getAbsolutePath(), 1, 1, DownloadTaskStatus.FINISH.ordinal());
                    taskInfo.update(id, DownloadTaskStatus.FINISH, 1, 1, 100, "", null);
                }
            }
        }
    }

    /**
     * Binds one list row. The listener is registered under the game id, the status is reconciled
     * with disk, and the current status is pushed through onDownloadStatusChanged so the button
     * reflects it at once. The button's click goes to onItemClick with the given core name and
     * callback, and a long press on the row clears the game's remembered core.
     */
    public static void initDownloadProgressButton(View itemvView, View mDownloadProgressButton, DownloadProgressListener downloadProgressListener,
                                                  IGameInfo gameListItem, String coreName, OnGameResReadyCallback callback) {
        mDownloadProgressButton.setTag(downloadProgressListener.getTag());
        DownloadListener.getInstance().registerDownloadListener(String.valueOf(gameListItem.getGameid()), downloadProgressListener);
        DownloadTaskInfo taskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(gameListItem.getGameId());
        checkAndUpdateDownloadState(taskInfo, gameListItem);
        // Reconciling before this notification is what lets a game found complete on disk show as
        // finished, not as a new download.
        DownloadServiceManager.getInstance().onDownloadStatusChanged(taskInfo);
        mDownloadProgressButton.setOnClickListener(v -> GameListHelper.onItemClick(gameListItem, coreName, callback));
        // A null row view skips only the long-press handler; the button is already wired.
        if (itemvView == null) {
            return;
        }
        itemvView.setOnLongClickListener(v -> {
            MMKV mmkv = MMKVUtils.MMKVWithName("game_system_record");
            // Returning false when no core is remembered leaves the long press unconsumed and
            // gives no vibration or toast.
            if (TextUtils.isEmpty(mmkv.decodeString(gameListItem.getGameId(), null))) {
                return false;
            }
            // Writes an empty string rather than removing the key; getEmuSystem treats an empty
            // value as unset, so the next launch of a multi-core system asks again.
            mmkv.encode(gameListItem.getGameId(), "");
            Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);// 震动70毫秒
            vibrator.vibrate(70);
            ToastUtils.showShortToast(getApplicationContext(), "当前游戏所关联的模拟器核心已重置.");
            return true;
        });
    }

    /**
     * With no forced core and no callback, a finished game goes through startGameWithGameSystem's
     * online check and start-type dialog.
     */
    public static void initDownloadProgressButton(View itemvView, View mDownloadProgressButton, DownloadProgressListener downloadProgressListener,
                                                  IGameInfo gameListItem) {
        initDownloadProgressButton(itemvView, mDownloadProgressButton, downloadProgressListener, gameListItem, null, null);
    }

    /**
     * Adds the game to the downloading list once, posting a refresh event only when a row was
     * inserted; synchronized for the same reason as addOrInsert2LocalGame.
     */
    private static synchronized void addOrInsert2Downloading(IGameInfo gameListItem) {
        GameDownloadListDao gameDownloadListDao = GameInfoDatabase.getInstance(getApplicationContext()).getGameDownloadListDao();
        DownloadingGameInfo old = gameDownloadListDao.getById(gameListItem.getGameid());
        if (old == null) {
            gameDownloadListDao.addGameInfo(new DownloadingGameInfo(gameListItem));
            EventBus.getDefault().post(new Events.EventGameDownloadingStatusChange());
        }
    }

    /**
     * Drops everything from "?orgname=" onward; for example "abc.zip?orgname=x" becomes "abc.zip",
     * and a name without the marker is returned unchanged.
     */
    public static String getValidGameFileName(IGameInfo gameListItem) {
        String filename = gameListItem.getFilename();
        if (filename.contains("?orgname=")) {
            filename = filename.split("\\?orgname=")[0];
        }
        return filename;
    }

    /**
     * Reconciles with disk first, so a file present without a record reports FINISH; no task info
     * at all reports NONE.
     */
    public static DownloadTaskStatus getGameDownloadStatus(IGameInfo gameInfo) {
        DownloadTaskInfo taskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(gameInfo.getGameId());
        checkAndUpdateDownloadState(taskInfo, gameInfo);
        return taskInfo != null ? taskInfo.getStatus() : DownloadTaskStatus.NONE;
    }

    /**
     * The directory comes from the system short name upper-cased, and the file name from
     * getValidGameFileName, so query strings never reach the disk path.
     */
    public static File getGameSavePath(IGameInfo gameInfo) {
        String downloadPath = FileDirectoryManager.getInstance().getDownloadSavePathBySystemId(gameInfo.getEmulatorshortname().toUpperCase());
        return new File(downloadPath, getValidGameFileName(gameInfo));
    }

    /**
     * Removes both the downloaded file and the extraction folder beside it, which is the same
     * folder checkAndUpdateDownloadState inspects. After this, that check no longer finds the game
     * on disk.
     */
    public static void deleteGameFiles(IGameInfo gameInfo) {
        File saveFile = getGameSavePath(gameInfo);
        String fullPath = saveFile.getAbsolutePath();
        FileUtil.deleteFile(fullPath);
        String parent = FileUtil.getParentPath(fullPath);
        String name = FileUtil.getFileNameWithoutExtension(fullPath);
        FileUtil.deleteDir(parent + "/" + name + "/");
    }

    /**
     * Rejects systems unsupported by the device ABI or API level with a toast. It then acts on the
     * download status, and a game with no task info ignores the tap.
     */
    public static void onItemClick(IGameInfo gameListItem, String forceCoreName, OnGameResReadyCallback callback) {
        String sysId = gameListItem.getEmulatorshortname();
        if (!EmuSystemManager.getInstance().supportSystemABI(sysId)) {
            ToastUtils.showShortToast(getApplicationContext(), "当前模拟器暂不支持32位系统.");
            return;
        }
        if (!EmuSystemManager.getInstance().supportSystemAPI(sysId)) {
            ToastUtils.showShortToast(getApplicationContext(), "您的系统版本过低,当前模拟器暂不支持,请尝试升级您的系统.");
            return;
        }
        DownloadTaskInfo taskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(gameListItem.getGameid());
        if (taskInfo == null) {
            return;
        }
        switch (taskInfo.getStatus()) {
            case WAITING:
            case START:
            case RUNNING:
            case UPDATE_CHANNEL:
            case LOAD_URL:
                // Stopping an active download is the click's only effect in these states; a
                // missing task or an exception from stop() is logged and the status stays as it
                // was.
                try {
                    IDownloadTask task = DownloadServiceManager.getInstance().getDownloadTask(gameListItem.getGameid());
                    if (task == null) {
                        return;
                    }
                    task.stop();
                } catch (Exception e) {
                    PLogger.error(TAG, e);
                }
                break;
            // Records an analytics event for a fresh download or a restart after cancel. These
            // cases then fall through to PAUSE and ERROR, which resume without logging again.
            case NONE:
            case CANCEL:
                Map<String, String> downloadEvents = new HashMap<>();
                downloadEvents.put("GameType", gameListItem.getEmulatorshortname());
                downloadEvents.put("DataId", gameListItem.getDataId());
                downloadEvents.put("GameName", gameListItem.getGamename());
                downloadEvents.put("GameID", gameListItem.getGameid());
                MobclickAgent.onEvent(getApplicationContext(), "pony_emu_game_download", downloadEvents);
            case PAUSE:
            case ERROR:
                executeDownload(gameListItem);
                break;
            // A finished game launches from its save path, not from the extracted folder.
            case FINISH:
                File f = getGameSavePath(gameListItem);
                executeStartGame(gameListItem, sysId, forceCoreName, f.getAbsolutePath(), callback);
                break;
            default:
                break;
        }
    }

    /**
     * Gives up with a toast when the network is down. Otherwise the game enters the downloading
     * list before the task is configured and queued, so the list shows it as soon as it starts.
     */
    private static void executeDownload(IGameInfo gameListItem) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtils.showLongToast(getApplicationContext(), "网络不可用，请检查您的网络连接");
            return;
        }
        IDownloadTask task;
        try {
            task = DownloadServiceManager.getInstance().getDownloadTask(gameListItem.getGameid());
            if (task != null) {
                addOrInsert2Downloading(gameListItem);
                File f = getGameSavePath(gameListItem);
                task.setDisplayName(gameListItem.getGamename());
                task.setUrl(f.getName());
                task.setSavePath(f.getAbsolutePath());
                task.setDownloadType(2);
                task.enableMultiThread();
                task.queue();
            }
        } catch (Exception e) {
            // Failures from the download service are only logged; the game may already be in the
            // downloading list by then.
            PLogger.error(TAG, e);
        }
    }

    /**
     * Resolves the core in priority order: a non-empty forced name, the default core when the
     * system has at most one, the core stored for this game id, and finally a chooser dialog. The
     * callback may run synchronously or after the dialog, and can receive null.
     */
    public static void getEmuSystem(String gameId, String sysId, String forceCoreName, CommonCallback<EmuSystem> callback) {
        if (!TextUtils.isEmpty(forceCoreName)) {
            callback.onCall(EmuSystemManager.getInstance().getEmuSystem(sysId, forceCoreName));
            return;
        }
        int coreCount = EmuSystemManager.getInstance().getEmuSystemCoreCount(sysId);
        // With zero or one core a null core name is passed, and neither the store nor the dialog
        // is consulted.
        if (coreCount <= 1) {
            callback.onCall(EmuSystemManager.getInstance().getEmuSystem(sysId, null));
        } else {
            MMKV mmkv = MMKVUtils.MMKVWithName("game_system_record");
            String val = mmkv.decodeString(gameId, null);
            if (!TextUtils.isEmpty(val)) {
                callback.onCall(EmuSystemManager.getInstance().getEmuSystem(sysId, val));
            } else {
                GameSystemChooseDialog.show(getActivity().getSupportFragmentManager(),
                        sysId,
                        s -> {
                            if (s != null) {
                                // Stores the chosen core's enum name under the game id, the same
                                // value read above and cleared by the row's long press.
                                MMKVUtils.MMKVWithName("game_system_record").putString(gameId, s.getCoreName().name());
                            }
                            callback.onCall(s);
                        });
            }
        }
    }

    /**
     * Runs only once a core is resolved; a null system, for example from the chooser, ends the
     * launch silently.
     */
    public static void executeStartGame(IGameInfo gameListItem, String sysId, String forceCoreName, String romPath, OnGameResReadyCallback callback) {
        getEmuSystem(gameListItem.getGameId(), sysId, forceCoreName, new CommonCallback<EmuSystem>() {
            @Override
            public void onCall(EmuSystem gameSystem) {
                if (gameSystem == null) {
                    return;
                }
                startGameWithGameSystem(gameSystem, romPath, gameListItem, callback);
            }
        });
    }

    /**
     * Marks the game as local before anything else. A caller callback skips the online lookup and
     * dialog and receives the prepared ROM directly. Otherwise the "game_net_info" flag for the
     * data id is synced with the server's answer, offline and errors counting as false. An event
     * is posted only when the flag changes, and the start-type dialog is then shown with that
     * answer.
     */
    public static void startGameWithGameSystem(EmuSystem gameSystem, String romPath, IGameInfo gameListItem, OnGameResReadyCallback callback) {
        addOrInsert2LocalGame(gameListItem);
        if (callback != null) {
            prepareStartGame(gameSystem, romPath, callback);
            return;
        }
        MMKV mmkv = MMKVUtils.MMKVWithName("game_net_info");
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            if (mmkv.getBoolean(gameListItem.getDataId(), false)) {
                mmkv.putBoolean(gameListItem.getDataId(), false);
                EventBus.getDefault().post(new Events.EventGameDownloadStatusChange());
            }
            showGameStartTypeDialog(false, gameSystem, gameListItem, romPath);
            return;
        }
        API.getInstance().loadCategoryGameInfo(gameListItem.getDataId(), new ResponseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo result) {
                boolean hasGameOnlineInfo = result != null;
                // The flag is written only when it differs from the result, so the list is
                // refreshed only on a change.
                if (mmkv.getBoolean(gameListItem.getDataId(), false) != hasGameOnlineInfo) {
                    mmkv.putBoolean(gameListItem.getDataId(), hasGameOnlineInfo);
                    EventBus.getDefault().post(new Events.EventGameDownloadStatusChange());
                }
                // When online info exists the dialog gets the server's GameInfo instead of the
                // list item, which is the object the game-center branches cast and read from.
                showGameStartTypeDialog(hasGameOnlineInfo, gameSystem, !hasGameOnlineInfo ? gameListItem : result, romPath);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(getApplicationContext(), message);
                if (mmkv.getBoolean(gameListItem.getDataId(), false)) {
                    mmkv.putBoolean(gameListItem.getDataId(), false);
                    EventBus.getDefault().post(new Events.EventGameDownloadStatusChange());
                }
                showGameStartTypeDialog(false, gameSystem, gameListItem, romPath);
            }
        });
    }

    /**
     * Does nothing if there is no live activity. A single start option skips the dialog and starts
     * like single play: no hash and no forced core update.
     */
    private static void showGameStartTypeDialog(boolean hasGameOnlineInfo, EmuSystem gameSystem, IGameInfo gameListItem, String romPath) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        List<GameStartTypeDialog.StartTypeItem> items = GameStartTypeDialog.getStartTypeItems(gameSystem, hasGameOnlineInfo);
        if (items.size() == 1) {
            prepareStartGame(gameSystem, romPath, new OnGameResReadyCallback() {
                @Override
                public void onReady(EmuSystem gameSystem, String romPath, String hash) {
                    startGameActivity(gameSystem, gameListItem, romPath, null);
                }

                @Override
                public boolean computeHash() {
                    return false;
                }

                @Override
                public boolean forceUpdateCore() {
                    return false;
                }
            });
            return;
        }
        GameStartTypeDialog dialog = new GameStartTypeDialog(getActivity(), items);
        dialog.setIGameStartTypeDialog(new GameStartTypeDialog.IGameStartTypeDialog() {
            @Override
            public void onSinglePlay() {
                // Single play needs neither a ROM hash nor a forced core update, so a local core
                // file may be installed first.
                prepareStartGame(gameSystem, romPath, new OnGameResReadyCallback() {
                    @Override
                    public void onReady(EmuSystem gameSystem, String romPath, String hash) {
                        startGameActivity(gameSystem, gameListItem, romPath, null);
                    }

                    @Override
                    public boolean computeHash() {
                        return false;
                    }

                    @Override
                    public boolean forceUpdateCore() {
                        return false;
                    }
                });
            }

            @Override
            public void onWlanPlay() {
                // WLAN play asks for a ROM hash, which is passed to the room activity. Returning
                // true from forceUpdateCore makes onPreCoreInstall skip the local core install.
                prepareStartGame(gameSystem, romPath, new OnGameResReadyCallback() {
                    @Override
                    public void onReady(EmuSystem gameSystem, String romPath, String hash) {
                        WlanPlayGameRoomActivity.start(getActivity(), gameSystem, romPath, hash, gameListItem.getGamename(), gameListItem.getGameid(), gameListItem.getDataId());
                    }

                    @Override
                    public boolean computeHash() {
                        return true;
                    }

                    @Override
                    public boolean forceUpdateCore() {
                        return true;
                    }
                });
            }

            @Override
            public void onStatePlay() {
                // Opens the saved-state manager for this game by name instead of preparing the ROM
                // here.
                EmuStateChildManagerActivity.start(gameListItem.getGamename(), true);
            }

            @Override
            public void onGameCenter() {
                // The cast assumes the item is a GameInfo and throws ClassCastException otherwise.
                // Zero, an empty name and null room info are passed, while onCreateNpRoom passes
                // the game's data id, name and the created room.
                GameInfo gameInfo = (GameInfo) gameListItem;
                GameCenterActivity.start(
                        gameInfo.getGameTypeCode(),
                        gameInfo.getGameTypeName(),
                        gameInfo.getGameCategoryCode(),
                        gameInfo.getGameCategoryName(),
                        0,
                        "",
                        null
                );
            }

            @Override
            public void onCreateNpRoom() {
                GameCenterRoomCreateDialog dialog1 = new GameCenterRoomCreateDialog(getActivity(),
                        new GameCenterRoomCreateDialog.IGameCenterRoomCreateListener() {
                            @Override
                            public void onCreate(RoomCreateInfo roomInfo) {
                                GameInfo gameInfo = (GameInfo) gameListItem;
                                GameCenterActivity.start(
                                        gameInfo.getGameTypeCode(),
                                        gameInfo.getGameTypeName(),
                                        gameInfo.getGameCategoryCode(),
                                        gameInfo.getGameCategoryName(),
                                        Integer.parseInt(gameInfo.getDataId()),
                                        gameInfo.getGamename(),
                                        roomInfo
                                );
                            }
                        });
                dialog1.show();
            }
        });
        dialog.show();
    }

    /**
     * Holds the activity weakly so a long-running GameStartTask does not keep it alive. The
     * loading dialog is shown before startGame and hidden on ready or failure, but only while that
     * activity still exists and is not finishing.
     */
    public static void prepareStartGame(EmuSystem gameSystem, String romPath, OnGameResReadyCallback callback) {
        WeakReference<BaseActivity> activityWeakReference = new WeakReference<>(getActivity());
        GameStartTask task = new GameStartTask(getApplicationContext()) {
            @Override
            public boolean onPreCoreInstall(String requireCoreName) {
                // A forced core update returns false before any local install is tried; otherwise
                // the result of installing a local core file for the required core is returned to
                // the task.
                if (callback.forceUpdateCore()) {
                    return false;
                }
                // Uses the current activity at call time, not the weakly held one captured when
                // the task was created.
                return CoreFileManager.installLocalCoreFile(getActivity(), requireCoreName);
            }

            @Override
            public void onReadyStart(String gameLocalPath, String romHash) {
                PLogger.info("GameStartTask", "onReadyStart: " + "romPath=" + gameLocalPath + ", romHash=" + romHash);
                if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing()) {
                    activityWeakReference.get().hideLoading();
                }
                // The callback still runs when the activity has gone; only the loading dialog is
                // skipped.
                callback.onReady(gameSystem, gameLocalPath, romHash);
            }

            @Override
            public boolean onProgressCallback(int percent, String title) {
                if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing()) {
                    activityWeakReference.get().setLoadingDialogProgress(title, percent);
                }
                // Progress reaches the loading dialog only while the captured activity is alive;
                // the return value is true in every case.
                return true;
            }

            @Override
            public void onFailed(String reason) {
                if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing()) {
                    activityWeakReference.get().hideLoading();
                }
                // Failures surface as a long toast on the application context, so they show even
                // if the activity has finished.
                ToastUtils.showLongToast(getApplicationContext(), reason);
            }

            /**
             * 游戏启动前是否强制更新核心
             */
            @Override
            public boolean forceUpdateCoreOnGameStart(String emuCoreName) {
                return false;
            }
        };
        if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing()) {
            activityWeakReference.get().showLoading("正在加载游戏,请稍后...");
        }
        // System id and core name are passed as their enum names, and the callback alone decides
        // whether the ROM hash is computed.
        task.startGame(romPath, gameSystem.getSystemId().name(), gameSystem.getCoreName().name(), callback.computeHash());
    }

    /**
     * Launches from a list item, always with isLocal false.
     */
    public static void startGameActivity(EmuSystem gameSystem, IGameInfo gameListItem, String gameLocalPath, String loadState) {
        startGameActivity(gameSystem, gameLocalPath, loadState,
                gameListItem.getGamename(),
                gameListItem.getGameid(), gameListItem.getDataId(), false);
    }

    /**
     * Launches at once when no flagged permission is missing; otherwise it requests the missing
     * ones with request code 1. If all are granted the game launches. If only some are granted a
     * dialog names the missing ones: "去授权" runs this method again, which re-checks and requests
     * only what is still missing, "启动" launches anyway, and cancel does nothing.
     */
    public static void startGameActivity(EmuSystem gameSystem, String gameLocalPath, String loadState,
                                         String romName,
                                         String gameId, String dataId, boolean isLocal) {
        List<String> permissions = getPermissions(gameSystem);
        if (permissions.isEmpty()) {
            startGameActivityInternal(gameSystem, gameLocalPath, loadState, romName, gameId, dataId, isLocal);
        } else {
            getActivity().performRequestPermissions(
                    permissions.toArray(new String[0]),
                    1,
                    new BaseActivity.PermissionsResultListener() {
                        @Override
                        public void onPermissionAllGranted() {
                            startGameActivityInternal(gameSystem, gameLocalPath, loadState, romName, gameId, dataId, isLocal);
                        }

                        @Override
                        public void onPermissionGranted(int[] grantResults) {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(ResourcesManager.getString(getActivity(), R.string.dialog_hint_title));
                                builder.setMessage("模拟器运行中可能需要用到(" + getPermissionNames(permissions) + ")权限，未授权可能会导致部分功能无法正常使用!");
                                builder.setNeutralButton("去授权", (dialog, which) -> {
                                    startGameActivity(gameSystem, gameLocalPath, loadState, romName, gameId, dataId, isLocal);
                                });
                                builder.setNegativeButton(ResourcesManager.getString(getActivity(), R.string.str_cancel), null);
                                builder.setPositiveButton("启动", (dialog, which) -> {
                                    startGameActivityInternal(gameSystem, gameLocalPath, loadState, romName, gameId, dataId, isLocal);
                                });
                                builder.create().show();
                            } catch (Exception e) {
                                PLogger.error(TAG, e);
                            }
                        }
                    });
        }
    }

    /**
     * Ends any running game process first, then loads the class named by the system's start point
     * and calls its static start method with this exact nine-parameter signature; the null
     * receiver works only because the method is static.
     */
    private static void startGameActivityInternal(EmuSystem gameSystem, String gameLocalPath, String loadState,
                                                  String romName,
                                                  String gameId, String dataId, boolean isLocal) {
        try {
            BaseApplication.killGameProcess();
            Class<?> clazz = Class.forName(gameSystem.getStartPoint());
            Method startMethod = clazz.getMethod("start",
                    Context.class, EmuSystem.class, String.class, String.class,
                    String.class, String.class, String.class, Bundle.class, boolean.class);
            // Each launch gets a fresh empty Bundle as the extras argument.
            startMethod.invoke(
                    null,
                    getActivity(),
                    gameSystem,
                    gameLocalPath,
                    romName,
                    gameId,
                    dataId,
                    loadState,
                    new Bundle(),
                    isLocal
            );
        } catch (Exception e) {
            // A missing class, a signature mismatch or an exception thrown by start() is logged
            // and shown as a toast with the exception message.
            PLogger.error(TAG, e);
            ToastUtils.showLongToast(getApplicationContext(), "游戏启动失败 " + e.getMessage());
        }
    }

    /**
     * Builds the list of permissions that are flagged by the system and not yet granted, in the
     * order Bluetooth, audio, camera. Bluetooth connect is checked only on Android 12 (API 31) and
     * later; audio and camera are checked on every version. An empty result means the game can
     * launch directly.
     */
    public static List<String> getPermissions(EmuSystem gameSystem) {
        List<String> permissions = new ArrayList<>();
        int flags = gameSystem.getPermissions();
        if ((flags & PERMISSION_BLUETOOTH_CONNECT) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if ((flags & PERMISSION_RECORD_AUDIO) != 0) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if ((flags & PERMISSION_CAMERA) != 0) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }
        return permissions;
    }

    /**
     * Joins readable names with commas, falling back to the raw permission string for anything
     * unrecognised. A trailing comma is removed, and an empty list gives an empty string; for
     * example RECORD_AUDIO and CAMERA give the audio label, a comma, then the camera label.
     */
    private static String getPermissionNames(List<String> permissionList) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissionList) {
            switch (permission) {
                case Manifest.permission.BLUETOOTH_CONNECT:
                    sb.append("蓝牙连接");
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    sb.append("录音");
                    break;
                case Manifest.permission.CAMERA:
                    sb.append("相机");
                    break;
                default:
                    sb.append(permission);
                    break;
            }
            sb.append(",");
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Tells prepareStartGame how to prepare a launch. computeHash asks the task for a ROM hash,
     * and forceUpdateCore true makes onPreCoreInstall return false before any local install is
     * tried. onReady receives the resolved system, the local path the task prepared and the hash,
     * which may be null when no hash was requested.
     */
    public interface OnGameResReadyCallback {
        void onReady(EmuSystem gameSystem, String gameLocalPath, String hash);

        boolean computeHash();

        boolean forceUpdateCore();
    }
}
