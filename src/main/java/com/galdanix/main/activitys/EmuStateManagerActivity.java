/*
 * Lists the game names that have saves, opens EmuStateChildManagerActivity for the tapped name,
 * and backs up or imports every save row as a JSON file. onInitData loads the list and then syncs
 * or asks the user to log in, as the per-game screen does. The activity registers with EventBus in
 * onInitView and unregisters in onDestroy, so each EventEmuStateChange, such as the one posted
 * after a per-game delete, reloads the list. Backup and import both work on one state.json in the
 * current directory: backup writes all rows, and import inserts only rows whose data path is not
 * yet stored.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.main.Events;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.adapters.EmuStateManagerListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.StateImportPopWindow;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ThreadManager;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 用于管理所有游戏信息的存档列表
 */
public class EmuStateManagerActivity extends BaseActivity {
    /**
     * Its rows are plain game names, and a row's toString is passed to the per-game screen.
     */
    private EmuStateManagerListAdapter mEmuStateManagerListAdapter;
    /**
     * Anchor view under which the import popup drops down.
     */
    private View lyTitle;
    /**
     * Created on first use and reused afterwards, so its backup path is fixed when it is created.
     */
    private StateImportPopWindow stateImportPopWindow;
    public static void start() {
        Activity context = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, EmuStateManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onInitData() {
        reloadData();
        // The cookie is only checked here and, unlike on the per-game screen, is not kept in a
        // field.
        UserCookie userCookie = UserCookie.load();
        if (userCookie == null) {
            DialogUtils.showNoAskAgTipsDialog(mContext, "登录后可以使用云存档,是否登录？",
                    this::reloadData,
                    () -> LoginActivity.start(new ILoginCallbackImpl() {
                        @Override
                        public void onLoginComplete(UserCookie userCookie) {
                            // A null login result skips the sync.
                            if (userCookie == null) {
                                return;
                            }
                            StateManager.syncStates(mContext, () -> reloadData());
                        }
                    }),
                    "show_states_sync_tint");
            return;
        }
        StateManager.syncStates(this, this::reloadData);
    }

    private void reloadData() {
        ThreadManager.getInstance().execute(() -> {
            // Queried on a worker thread; the adapter is updated only on the UI thread.
            List<String> results = GameInfoDatabase.getInstance(mContext).getGameStateListDao().getAllStateGameName();
            runOnUiThread(() -> mEmuStateManagerListAdapter.setNewData(results));
        });
    }

    @Override
    public void onInitListener() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_state_manager;
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mEmuStateManagerListAdapter = new EmuStateManagerListAdapter();
        mEmuStateManagerListAdapter.bindToRecyclerView(recyclerView);
        mEmuStateManagerListAdapter.setEmptyView(R.layout.view_list_empty);
        mEmuStateManagerListAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The tapped name becomes the filter for the per-game save list.
            String gameName = adapter.getData().get(position).toString();
            EmuStateChildManagerActivity.start(gameName);
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        this.lyTitle = rootView.findViewById(R.id.lyTitle);
        rootView.findViewById(R.id.btnManager).setOnClickListener(v -> {
            //打开存档备份导入弹窗
            showImportPopWindow();
        });
    }

    @Subscribe
    public void onEvent(Events.EventEmuStateChange event) {
        reloadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showImportPopWindow() {
        if (stateImportPopWindow == null) {
            stateImportPopWindow = new StateImportPopWindow(getContext()) {
                // Resolved once, when the popup is created, because the popup is cached and
                // reused.
                final String bakPath = FileDirectoryManager.getInstance().getCurrentDir() + "/state.json";
                @Override
                public void onSave() {
                    // The old file is deleted and rewritten only when there are rows, so an empty
                    // table leaves any earlier backup as it is.
                    ThreadManager.getInstance().execute(() -> {
                        GameInfoDatabase database = GameInfoDatabase.getInstance(EmuStateManagerActivity.this.mContext);
                        List<StateEntity> stateEntityList = database.getGameStateListDao().getStateAll();
                        if (stateEntityList != null && !stateEntityList.isEmpty()) {
                            String text = new Gson().toJson(stateEntityList);
                            FileUtil.deleteFile(bakPath);
                            FileUtil.writeBytesToFile(text.getBytes(), bakPath);
                        }
                        runOnUiThread(() -> ToastUtils.showShortToast(EmuStateManagerActivity.this.mContext, "备份成功"));
                    });
                }

                @Override
                public void onImport() {
                    // Without a backup file nothing is inserted, but the list is still reloaded on
                    // the UI thread.
                    ThreadManager.getInstance().execute(() -> {
                        if (new File(bakPath).exists()) {
                            byte[] bytes = FileUtil.readFileToBytes(bakPath);
                            String res = new String(bytes);
                            // The TypeToken carries the generic List<StateEntity> type, which a
                            // plain class literal cannot express.
                            List<StateEntity> stateEntityList = new Gson().fromJson(res, new TypeToken<List<StateEntity>>() {}.getType());
                            if (stateEntityList != null && !stateEntityList.isEmpty()) {
                                for (StateEntity item : stateEntityList) {
                                    // Rows are matched by data path, so importing the same file
                                    // twice adds nothing the second time.
                                    if (GameInfoDatabase.getInstance(EmuStateManagerActivity.this.mContext).getGameStateListDao().getStateByData(item.getData()) == null) {
                                        GameInfoDatabase.getInstance(EmuStateManagerActivity.this.mContext).getGameStateListDao().addGameStateInfo(item);
                                    }
                                }
                            }
                        }
                        runOnUiThread(() -> {
                            EmuStateManagerActivity.this.reloadData();
                            ToastUtils.showShortToast(EmuStateManagerActivity.this.mContext, "导入成功");
                        });
                    });
                }
            };
        }
        // Shows the popup below the title bar.
        stateImportPopWindow.showAsDropDown(lyTitle);
    }
}
