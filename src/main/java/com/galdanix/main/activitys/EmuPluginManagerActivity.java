/*
 * Lists every emulator system that names a core file as a row showing its expected core path, and
 * lets the user narrow the list to one system type through a drop-down filter. onInitData builds
 * the full list in emuSystems and copies it into filterEmuSystems, the list handed to the adapter.
 * It then hashes each installed core on a small thread pool and flags rows whose core differs from
 * both the locally recorded and the expected core info. Flags are set off the main thread, while
 * row refreshes are posted back to the main thread and matched by position in the current filtered
 * list.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.EmuPluginManagerAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.EmuPluginItem;
import com.galdanix.main.utils.CoreFileManager;
import com.galdanix.main.views.LocalGameTypePopWindow;
import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EmuPluginManagerActivity extends BaseActivity {

    private static final String TAG = "EmuPluginManagerActivity";
    /**
     * Every row built by onInitData, unfiltered; refreshData reads from it to rebuild
     * filterEmuSystems.
     */
    private final List<EmuPluginItem> emuSystems = new ArrayList<>();
    /**
     * The rows shown; onInitData and refreshData refill this same list object and then only notify
     * the adapter.
     */
    private final List<EmuPluginItem> filterEmuSystems = new ArrayList<>();
    private View btnMenu;
    private LocalGameTypePopWindow mLocalGameTypePopWindow;
    private EmuPluginManagerAdapter mEmuPluginManagerAdapter;
    /**
     * The system type picked in the filter pop-up; null means all systems are shown.
     */
    private EmuSystemId currentRequestGameType = null;

    /**
     * Opens the screen from whatever activity BaseApplication reports as current.
     */
    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, EmuPluginManagerActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_emuplugin_manager;
    }

    /**
     * Reads mEmuPluginManagerAdapter, so onInitView must already have created it.
     */
    @Override
    public void onInitData() {
        //获取所有模拟器系统
        EmuSystem[] emulators = EmuSystemManager.getInstance().getEmuSystems();
        List<EmuPluginItem> newEmuSystems = new ArrayList<>();
        for (EmuSystem item : emulators) {
            // Systems with no core file name get no row at all.
            if (!TextUtils.isEmpty(item.getCoreFileName())) {
                EmuPluginItem emuSystem = new EmuPluginItem();
                emuSystem.setEmuSystem(item);
                emuSystem.setCoreFileInfo(EmuSystemManager.getInstance().getCoreFileInfo(item.getCoreFileName()));
                emuSystem.setCorePath(FileDirectoryManager.getInstance().getCorePath(BaseApplication.getInstance()) + "/" + item.getCoreFileName());
                emuSystem.setNeedUpdate(false);
                newEmuSystems.add(emuSystem);
            }
        }
        emuSystems.clear();
        emuSystems.addAll(newEmuSystems);

        filterEmuSystems.clear();
        filterEmuSystems.addAll(emuSystems);
        mEmuPluginManagerAdapter.notifyDataSetChanged();

        // At most 8 threads hash cores in parallel, fewer when there are fewer systems.
        ExecutorService executorService = Executors.newFixedThreadPool(Math.min(8, newEmuSystems.size()));

        for (int i = 0; i < newEmuSystems.size(); i++) {
            EmuPluginItem item = newEmuSystems.get(i);
            if (item.isInstalled()) {
                executorService.submit(() -> {
                    String md5 = FileUtil.getMd5(item.getCorePath());
                    CoreFileInfo tmp = CoreFileManager.getLocalCoreFileInfo(mContext, item.getCoreFileInfo().getFileName());
                    // A row is flagged when the installed file's hash matches neither the expected
                    // core info nor a locally recorded entry of at least the expected version. For
                    // example, no local record and a hash unlike the expected one gives true; a
                    // hash equal to the expected one gives false, whatever the local record says.
                    if ((tmp == null || !tmp.getFileHash().equals(md5) || tmp.getVersionCode() < item.getCoreFileInfo().getVersionCode())
                            && !item.getCoreFileInfo().getFileHash().equals(md5)) {
                        item.setNeedUpdate(true);
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            // The filter may have changed since hashing began, so the row is
                            // looked up in the list shown now and skipped if it is filtered out.
                            int shownPosition = filterEmuSystems.indexOf(item);
                            if (shownPosition >= 0) {
                                mEmuPluginManagerAdapter.notifyItemChanged(shownPosition);
                            }
                        });
                    }
                });
            }
        }
        // Lets the submitted hash jobs run to completion while refusing new ones, so the pool's
        // threads can end once the queue drains.
        executorService.shutdown();
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        btnMenu = rootView.findViewById(R.id.btnMenu);
        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Keeps up to 30 off-screen rows built, so scrolling back needs no rebind.
        mRecyclerView.setItemViewCacheSize(30);
        mEmuPluginManagerAdapter = new EmuPluginManagerAdapter();
        mEmuPluginManagerAdapter.bindToRecyclerView(mRecyclerView);
        mEmuPluginManagerAdapter.setNewData(filterEmuSystems);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    @Override
    public void onInitListener() {
        btnMenu.setOnClickListener(v -> showPopWindow());
    }

    /**
     * Rebuilds the shown rows from emuSystems, keeping only those whose system id is emuSystemId,
     * or all rows for null.
     */
    private void refreshData(EmuSystemId emuSystemId) {
        filterEmuSystems.clear();
        if (emuSystemId == null) {
            filterEmuSystems.addAll(emuSystems);
        } else {
            for (EmuPluginItem item : emuSystems) {
                if (item.getEmuSystem().getSystemId() == emuSystemId) {
                    filterEmuSystems.add(item);
                }
            }
        }
        mEmuPluginManagerAdapter.notifyDataSetChanged();
    }

    /**
     * 显示模拟器类型筛选弹窗
     */
    private void showPopWindow() {
        if (mLocalGameTypePopWindow == null) {
            // Created on first use and reused afterwards; picking the type already active does
            // nothing.
            mLocalGameTypePopWindow = new LocalGameTypePopWindow(getContext(), true) {
                @Override
                public void onSelected(EmuSystemId emuSystemId) {
                    if (currentRequestGameType != emuSystemId) {
                        currentRequestGameType = emuSystemId;
                        refreshData(emuSystemId);
                    }
                }
            };
        }
        // Marks the active filter in the pop-up before showing it below the title bar.
        mLocalGameTypePopWindow.setCurrentType(currentRequestGameType);
        mLocalGameTypePopWindow.showAsDropDown(findViewById(R.id.lyTitle));
    }
}
