/*
 * Shows every save state stored under one game name, lets the user load or delete each one, and
 * offers login so saves can be synced to the cloud. onInitView reads the intent extras and the
 * stored cookie and builds the list adapter. onInitData loads the list, then syncs or asks the
 * user to log in. reloadData queries the database on a worker thread and hands the rows to the
 * adapter on the UI thread. A click first tries the locally imported game path and otherwise the
 * catalog path; both resolve an emulator system, check the save's version and start the game. A
 * broadcast receiver registered in onInitView and unregistered in onDestroy reloads the list when
 * saves change.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.CommonCallback;
import com.galdanix.main.Events;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.adapters.EmuStateManagerChildListAdapter;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.entitys.LocalGameImportEntity;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 用于管理单个游戏的多个存储
 * 如：只显示某个游戏名称的所有存档。
 */
public class EmuStateChildManagerActivity extends BaseActivity {
    /**
     * Tag passed to every PLogger call in this class.
     */
    private final static String TAG = EmuStateChildManagerActivity.class.getSimpleName();
    private EmuStateManagerChildListAdapter mEmuStateManagerChildListAdapter;
    private String gameName;
    /**
     * Set from the "load_finish" extra in onInitView, false when the extra is absent.
     */
    boolean loadFinish = false;
    /**
     * Loaded in onInitView and replaced after a successful login; each reload derives the
     * adapter's login flag from it, so the list follows the latest value.
     */
    private UserCookie userCookie;
    /**
     * Uses the application's current activity as the launch context and sends no "load_finish"
     * extra, so onInitView falls back to false.
     */
    public static void start(String gameName) {
        Activity context = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, EmuStateChildManagerActivity.class);
        intent.putExtra("gameName", gameName);
        context.startActivity(intent);
    }

    /**
     * Same launch as the one-argument overload, but also passes the "load_finish" flag.
     */
    public static void start(String gameName, boolean loadFinish) {
        Activity context = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, EmuStateChildManagerActivity.class);
        intent.putExtra("gameName", gameName);
        intent.putExtra("load_finish", loadFinish);
        context.startActivity(intent);
    }

    @Override
    public void onInitData() {
        // The local list is shown right away. Without a cookie, a dialog offers two actions, a
        // plain reload or the login screen, and passes the key "show_states_sync_tint" along with
        // them.
        reloadData();
        if (userCookie == null) {
            DialogUtils.showNoAskAgTipsDialog(mContext, "登录后可以使用云存档,是否登录？",
                    this::reloadData,
                    () -> LoginActivity.start(new ILoginCallbackImpl() {
                        @Override
                        public void onLoginComplete(UserCookie userCookie) {
                            // A null login result leaves the cookie field unset and skips the
                            // sync.
                            if (userCookie == null) {
                                return;
                            }
                            // The new cookie is stored before the sync so that the reload after it
                            // marks the adapter as logged in.
                            EmuStateChildManagerActivity.this.userCookie = userCookie;
                            StateManager.syncStates(mContext, () -> reloadData());
                        }
                    }),
                    "show_states_sync_tint");
            return;
        }
        // Logged-in path: sync the saves first, then reload from the database through the
        // callback.
        StateManager.syncStates(this, this::reloadData);
    }

    /**
     * Database work runs on a ThreadManager worker and adapter updates go back through
     * runOnUiThread. A null database clears the list, and any Throwable shows a toast and leaves
     * the list as it was.
     */
    private void reloadData() {
        ThreadManager.getInstance().execute(() -> {
            try {
                GameInfoDatabase database = GameInfoDatabase.getInstance(mContext);
                if (database == null) {
                    PLogger.info(TAG, "reloadData: GameInfoDatabase instance is null");
                    runOnUiThread(() -> {
                        mEmuStateManagerChildListAdapter.setIsLogin(userCookie != null);
                        mEmuStateManagerChildListAdapter.setNewData(null);
                    });
                    return;
                }
                // Rows are filtered by the gameName taken from the intent, so it must already be
                // set when this runs.
                List<StateEntity> gameStates = database.getGameStateListDao().getStateAllByName(gameName);
                runOnUiThread(() -> {
                    mEmuStateManagerChildListAdapter.setIsLogin(userCookie != null);
                    mEmuStateManagerChildListAdapter.setNewData(gameStates);
                });
            } catch (Throwable e) {
                PLogger.info(TAG, "reloadData failed: {}", e.toString());
                runOnUiThread(() -> ToastUtils.showLongToast(mContext, "加载存档列表失败"));
            }
        });
    }

    @Override
    public void onInitListener() {

    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        gameName = getIntent().getStringExtra("gameName");
        loadFinish = getIntent().getBooleanExtra("load_finish", false);
        userCookie = UserCookie.load();
        TextView tvGameName = findViewById(R.id.tvGameName);
        tvGameName.setText(gameName);
        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Built with the current login flag; this anonymous subclass supplies the click and delete
        // behaviour for each row.
        mEmuStateManagerChildListAdapter = new EmuStateManagerChildListAdapter(this, userCookie != null) {
            @Override
            public void onItemClick(StateEntity stateEntity) {
                // Local-import saves are tried first. When that path returns false, because the
                // game is not in the import table or its ROM is missing, the click falls through
                // to the catalog lookup in loadGameState.
                boolean loadState = false;
                if (stateEntity.isLocalGame()) {
                    loadState = loadGameStateFromLocalGame(stateEntity);
                }
                if (loadState) {
                    return;
                }
                loadGameState(stateEntity);
            }

            @Override
            public void onDelete(StateEntity stateEntity) {
                String msg;
                // An empty webId means the save exists only on the device; otherwise the message
                // warns that the cloud copy is deleted as well.
                if (TextUtils.isEmpty(stateEntity.getWebId())){
                    msg = "您是否要删除此存档？";
                } else {
                    msg = "此存档已同步到云端,删除会同步删除云存档,您是否要删除？";
                }
                DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                        msg, null, () -> ThreadManager.getInstance().execute(() -> {
                            StateManager.removeState(mContext, stateEntity);
                            try {
                                GameInfoDatabase database = GameInfoDatabase.getInstance(mContext);
                                if (database == null) {
                                    PLogger.info(TAG, "onDelete: GameInfoDatabase instance is null");
                                    runOnUiThread(() -> {
                                        mEmuStateManagerChildListAdapter.setNewData(null);
                                        EventBus.getDefault().post(new Events.EventEmuStateChange());
                                    });
                                    return;
                                }
                                List<StateEntity> gameStates = database.getGameStateListDao().getStateAllByName(gameName);
                                runOnUiThread(() -> {
                                    mEmuStateManagerChildListAdapter.setNewData(gameStates);
                                    EventBus.getDefault().post(new Events.EventEmuStateChange());
                                });
                            } catch (Throwable e) {
                                PLogger.info(TAG, "onDelete reload failed: {}", e.toString());
                                runOnUiThread(() -> ToastUtils.showLongToast(mContext, "加载存档列表失败"));
                            }
                        }));
            }
        };
        // Binding comes before setEmptyView so the empty layout has a RecyclerView to attach to.
        mEmuStateManagerChildListAdapter.bindToRecyclerView(mRecyclerView);
        mEmuStateManagerChildListAdapter.setEmptyView(R.layout.view_list_empty);

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        //注册存档列表更新的广播
        registerReceiver(broadcastReceiver, new IntentFilter("com.galdanix.main#GameStateChange"));
    }

    /**
     * @param stateEntity 从本地导入的游戏加载游戏
     * @return 是否已处理
     */
    private boolean loadGameStateFromLocalGame(StateEntity stateEntity) {
        // The local import id is the save's gameId with "local_" removed, e.g. "local_12" becomes
        // 12. A remainder that is not an integer makes Integer.parseInt throw.
        LocalGameImportEntity localGame = GameInfoDatabase.getInstance(mContext)
                .getLocalImportGameListDao().getById(Integer.parseInt(stateEntity.getGameId()
                        .replace("local_", "")));
        // Returning false sends the click on to the catalog path.
        if (localGame == null) {
            PLogger.debug(TAG, "尝试从本地导入游戏库查找游戏,游戏不存在本地导入库!");
            return false;
        }
        // A missing ROM shows a toast and still returns false, so onItemClick also runs
        // loadGameState for this save.
        if (TextUtils.isEmpty(stateEntity.getRomPath()) || !new File(stateEntity.getRomPath()).exists()) {
            ToastUtils.showLongToast(mContext, "游戏文件不存在,请重新导入游戏!");
            return false;
        }

        // The emulator lookup reports through a callback, and a null system ends the attempt
        // silently.
        GameListHelper.getEmuSystem(localGame.getGameId(), localGame.getEmulatorshortname(), stateEntity.getCoreName(), emuSystem -> {
            if (emuSystem == null) {
                return;
            }

            // A version of 0 skips the check. Otherwise an older save is refused, e.g. save
            // version 2 with core version 3 fails, while 3 against 3 passes.
            if (stateEntity.getStateVersion() != 0 && stateEntity.getStateVersion() < emuSystem.getVersion()) {
                ToastUtils.showShortToast(mContext, "当前存档版本过低不兼容核心，无法读取该存档！");
                return;
            }

            // The ROM path comes from the save itself. Forced core updates and hash computation
            // are both turned off.
            GameListHelper.prepareStartGame(emuSystem, stateEntity.getRomPath(), new GameListHelper.OnGameResReadyCallback() {
                @Override
                public void onReady(EmuSystem gameSystem, String gameFilePath, String hash) {
                    // The save's stored data path and its game's id go to the game activity.
                    GameListHelper.startGameActivity(gameSystem, gameFilePath, stateEntity.getData()
                            , stateEntity.getGameName(), stateEntity.getGameId(), null, true);
                }
                @Override
                public boolean forceUpdateCore() {
                    return false;
                }
                @Override
                public boolean computeHash() {
                    return false;
                }
            });
        });
        // Reports the click as handled once the lookup has been dispatched, even if the callback
        // later stops early.
        return true;
    }

    private void loadGameState(final StateEntity stateEntity) {
        // Data that begins with "http" is a remote save that has not been downloaded, so it cannot
        // be loaded.
        if (stateEntity.getData().startsWith("http")) {
            ToastUtils.showLongToast(mContext, "请先下载存档!");
            return;
        }
        // Looks the game up in the local catalog by gameId. When it is absent, a non-empty dataId
        // is used to fetch the game info from the server; an empty one ends with a toast.
        GameInfo gameInfo = GameInfoDatabase.getInstance(mContext).getGameListDao().getById(stateEntity.getGameId());
        if (gameInfo == null) {
            if (TextUtils.isEmpty(stateEntity.getDataId())) {
                ToastUtils.showLongToast(mContext, "游戏不存在,请先下载游戏!");
                return;
            }
            //拉取线上游戏信息
            API.getInstance().loadGameInfo(stateEntity.getDataId(), new ResponseCallback<GameInfo>() {
                @Override
                public void onSuccess(GameInfo response) {
                    // Continues with the fetched info through the two-argument overload, the same
                    // path used for a local catalog hit.
                    loadGameState(stateEntity, response);
                }

                @Override
                public void onError(String message) {
                    ToastUtils.showLongToast(getContext(), "启动游戏失败 " + message);
                }
            });
            return;
        }
        loadGameState(stateEntity, gameInfo);
    }

    /**
     * Before starting, checks in order that the .dat file exists, that the game's download is
     * FINISH, that an emulator system resolves and that the save version fits that system. Any
     * exception thrown while this method runs becomes a toast.
     */
    private void loadGameState(final StateEntity stateEntity, IGameInfo gameInfo) {
        try {
            //存档文件路径，补全.dat后缀
            String dirName;
            // E.g. "slot1" becomes "slot1.dat", while "slot1.dat" stays unchanged.
            if (stateEntity.getData().endsWith(".dat")) {
                dirName = stateEntity.getData();
            } else {
                dirName = stateEntity.getData() + ".dat";
            }
            if (!FileUtil.isFileExist(dirName)) {
                ToastUtils.showLongToast(mContext, "存档文件不存在或已丢失!");
                return;
            }
            if (GameListHelper.getGameDownloadStatus(gameInfo) != DownloadTaskStatus.FINISH) {
                ToastUtils.showLongToast(mContext, "启动游戏失败,请先下载游戏!");
                return;
            }
            // dirName is assigned in two branches, so it is copied into a single-assignment local
            // that the inner class below can capture.
            String statePath = dirName;
            GameListHelper.getEmuSystem(gameInfo.getGameId(), gameInfo.getEmulatorshortname(), stateEntity.getCoreName(), new CommonCallback<EmuSystem>() {
                @Override
                public void onCall(EmuSystem info) {
                    if (info == null) {
                        return;
                    }

                    if (stateEntity.getStateVersion() != 0 && stateEntity.getStateVersion() < info.getVersion()) {
                        ToastUtils.showShortToast(mContext, "当前存档版本过低不兼容核心，无法读取该存档！");
                        return;
                    }

                    // The game's save path from GameListHelper is passed as the game location, and
                    // the resolved .dat path is passed on to the game activity.
                    GameListHelper.startGameWithGameSystem(info, GameListHelper.getGameSavePath(gameInfo).getAbsolutePath()
                            , gameInfo, new GameListHelper.OnGameResReadyCallback() {
                        @Override
                        public void onReady(EmuSystem emuSystem, String gameFilePath, String hash) {
                            GameListHelper.startGameActivity(emuSystem, gameInfo, gameFilePath, statePath);
                        }

                        @Override
                        public boolean forceUpdateCore() {
                            return false;
                        }

                        @Override
                        public boolean computeHash() {
                            return false;
                        }
                    });
                }
            });
        } catch (Exception e) {
            ToastUtils.showLongToast(mContext, "启动游戏失败 " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onInitView.
        unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver also checks the action and ignores a null intent; a matching broadcast
            // reloads the list for this game name.
            if (intent == null) {
                return;
            }
            if ("com.galdanix.main#GameStateChange".equals(intent.getAction())) {
                reloadData();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_emu_child_manager;
    }
}
