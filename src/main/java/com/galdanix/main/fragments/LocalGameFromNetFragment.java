/*
 * Lists the games recorded in the game-list table, optionally filtered by emulator system. It
 * supports per-row swipe actions to delete a game or pin a home-screen shortcut, plus bulk delete
 * in edit mode. loadData is the single reload path, and it remembers the last filter in
 * currentRequestType. It is called on first load, on a filter change, on the
 * "LocalGamePositionChange" broadcast and on EventGameDownloadStatusChange. A delete clears the
 * download record, the game-list row, the key configuration, the download-list row and the game
 * files on a worker thread. onDestroy undoes the receiver and EventBus registrations made in
 * onInitView.
 */
package com.galdanix.main.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.common.widgets.swiperecyclerview.SwipeMenuItem;
import com.galdanix.common.widgets.swiperecyclerview.SwipeRecyclerView;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.ShortcutGameLaunch;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.adapters.MyGameListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.virtualpad.db.EmuControllerDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocalGameFromNetFragment extends BaseFragment implements ILocalGameOperationListener, IAdapterSelectedChangeListener {

    private MyGameListAdapter mGameListAdapter;
    private SwipeRecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * The last filter applied. null means all systems. Broadcast and event reloads use it so the
     * current filter is kept.
     */
    private EmuSystemId currentRequestType = null;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_local_game_net;
    }

    @Override
    public void onInitData() {
        loadData(currentRequestType);
    }

    /**
     * Unlike the imported-games list, the DAO query here runs on whichever thread calls loadData.
     * The adapter and empty view are then updated on that same thread.
     */
    private void loadData(EmuSystemId requestGameType) {
        currentRequestType = requestGameType;
        List<? extends IGameInfo> gameInfos;
        // The filter is matched by the enum constant's name(). For example, a system constant X
        // queries getAllByType("X").
        if (requestGameType == null) {
            gameInfos = GameInfoDatabase.getInstance(getContext()).getGameListDao().getAll();
        } else {
            gameInfos = GameInfoDatabase.getInstance(getContext()).getGameListDao().getAllByType(requestGameType.name());
        }
        if (gameInfos == null || gameInfos.isEmpty()) {
            mGameListAdapter.setNewData(null);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            // The rows are copied into a new ArrayList, so the later remove and removeAll calls
            // change only the adapter's list.
            mGameListAdapter.setNewData(new ArrayList<>(gameInfos));
            mEmptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onInitView(View inflate, Bundle savedInstanceState) {
        // This registration must be balanced by the unregister in onDestroy, which also
        // unregisters the broadcast receiver set up at the end of this method.
        EventBus.getDefault().register(this);
        mEmptyView = (View) inflate.findViewById(R.id.mEmptyView);

        mRecyclerView = (SwipeRecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Two right-side items are added in this order, which fixes the menu indices used below: 0
        // is delete and 1 is send to desktop.
        mRecyclerView.setSwipeMenuCreator((iSwipeMenu, iSwipeMenu1, viewType) -> {
            SwipeMenuItem swipeMenuItem = new SwipeMenuItem(getContext());
            swipeMenuItem.setWidth(DpPxConvertUtil.dip2px(requireContext(), 70));
            swipeMenuItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeMenuItem.setText("删除");
            swipeMenuItem.setTextSize(11);
            swipeMenuItem.setBackgroundColor(0xFFF7F7F7);
            swipeMenuItem.setImage(R.mipmap.icon_item_delete);
            swipeMenuItem.setTextColor(0xFF000000);
            iSwipeMenu1.addMenuItem(swipeMenuItem);

            //右侧添加发送到桌面菜单
            SwipeMenuItem shareMenuItem = new SwipeMenuItem(getContext());
            shareMenuItem.setWidth(DpPxConvertUtil.dip2px(requireContext(), 70));
            shareMenuItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            shareMenuItem.setText("发送到桌面");
            shareMenuItem.setTextSize(11);
            shareMenuItem.setBackgroundColor(0xFFF7F7F7);
            shareMenuItem.setImage(R.mipmap.icon_item_share);
            shareMenuItem.setTextColor(0xFF000000);
            iSwipeMenu1.addMenuItem(shareMenuItem);
        });
        mRecyclerView.setOnItemMenuClickListener((swipeMenuBridge, position) -> {
            //关闭侧滑菜单
            swipeMenuBridge.closeMenu();

            // Taps on a row index outside the current data are ignored, so the get calls below are
            // not reached with an out-of-range position.
            if (position < 0 || position >= mGameListAdapter.getData().size()) {
                return;
            }
            // position1 is the tapped menu item's index, not the row.
            int position1 = swipeMenuBridge.getPosition();
            switch (position1) {
                case 0:
                    // The row is removed from the UI and the status-change event is posted at
                    // once. The cleanup that follows runs later on a worker thread and captures
                    // gameInfo, so it does not depend on the row still being in the adapter.
                    IGameInfo gameInfo = mGameListAdapter.getData().get(position);
                    //当前项移除
                    mGameListAdapter.remove(position);
                    //显示空布局
                    if (mGameListAdapter.getData().isEmpty()) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    //发出通知
                    EventBus.getDefault().post(new Events.EventGameDownloadingStatusChange());
                    ThreadManager.getInstance().execute(()->{
                        //清除下载记录
                        DownloadServiceManager.getInstance().removeDownloadInfo(gameInfo.getGameid());

                        //清除游戏列表记录
                        GameInfoDatabase.getInstance(getContext()).getGameListDao().delete(gameInfo.getGameid());
                        //清除自定义键位配置
                        EmuControllerDatabase.getInstance(getContext()).cleanupGameKeyConfig(gameInfo.getGameId());
                        //清除下载列表记录
                        GameInfoDatabase.getInstance(BaseApplication.getInstance())
                                .getGameDownloadListDao().deleteGameListItem(gameInfo.getGameid());
                        //清除底层游戏文件
                        GameListHelper.deleteGameFiles(gameInfo);
                    });

                    break;
                case 1:
                    //添加快捷方式
                    addShortcut(mGameListAdapter.getData().get(position));
                    break;
                default:
                    break;
            }
        });

        mGameListAdapter = new MyGameListAdapter(this);
        mGameListAdapter.bindToRecyclerView(mRecyclerView);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadData(currentRequestType);
            }
        };
        // Any broadcast with this action reloads the list with the current filter. It is
        // unregistered in onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("LocalGamePositionChange"));
    }

    /**
     * Registered with no thread mode, so EventBus calls this on the posting thread, and loadData
     * runs there.
     */
    @Subscribe
    public void onEvent(Events.EventGameDownloadStatusChange event) {
        loadData(currentRequestType);
    }

    /**
     * 移除桌面快捷方式
     */
    private void removeShortcut(IGameInfo gameInfo) {
        // 判断当前版本是否支持
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(getActivity())) {
            //根据id移除快捷方式
            ShortcutManagerCompat.removeDynamicShortcuts(getActivity(), Collections.singletonList(gameInfo.getGameid()));
        }
    }

    /**
     * 添加快捷方式
     */
    private void addShortcut(IGameInfo gameInfo) {
        // If the launcher cannot pin shortcuts, the user only sees a toast. Otherwise the launcher
        // shortcut permissions are requested with request code 1, and work continues only when all
        // of them are granted.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(getActivity())) {
            ((BaseActivity)getActivity()).performRequestPermissions(new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT", "com.android.launcher.permission.UNINSTALL_SHORTCUT"}, 1, new BaseActivity.PermissionsResultListener() {
                @Override
                public void onPermissionGranted(int[] grantResults) {
                }

                @Override
                public void onPermissionAllGranted() {
                    // The icon URL is built with API.getCosUrl, loaded as a rounded Bitmap, and
                    // handed to the callback below.
                    GlideImageUtils.loadImageFromInternetRound2Bitmap(getActivity(), API.getInstance().getCosUrl(gameInfo.getIcon()), new GlideImageUtils.OnCallback<Bitmap>() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            try {
                                //处理图片大小
                                Bitmap resizeBitmap = BitmapUtils.centerSquareScaleBitmap(bitmap);
                                // 创建快捷方式的intent
                                Intent shortcutInfoIntent = new Intent(getActivity(), ShortcutGameLaunch.class);
                                // The extras carry the game id and data id to ShortcutGameLaunch.
                                // NEW_TASK is set because the shortcut starts it from outside any
                                // task.
                                shortcutInfoIntent.putExtra("SHORTCUT_GAME_ID", gameInfo.getGameid());
                                shortcutInfoIntent.putExtra("SHORTCUT_DATA_ID", gameInfo.getDataId());
                                shortcutInfoIntent.setAction(Intent.ACTION_VIEW);
                                shortcutInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shortcutInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // 设置快捷图标
                                ShortcutInfoCompat builder = new ShortcutInfoCompat.Builder(getActivity(), gameInfo.getGameid())
                                        .setIcon(IconCompat.createFromIcon(Icon.createWithBitmap(resizeBitmap)))
                                        .setShortLabel(gameInfo.getGamename())
                                        .setIntent(shortcutInfoIntent)
                                        .build();

                                //不监听创建结果回调
                                ShortcutManagerCompat.requestPinShortcut(getActivity(), builder, null);
                            } catch (Exception e) {
                                // Any failure while building or pinning is reported through a
                                // toast posted to the main thread.
                                runOnMainThread(()->{
                                    ToastUtils.showShortToast(getContext(), "创建快捷方式失败，请检查是否禁用创建快捷方式权限");
                                });
                            }
                        }
                    });
                }
            });
        } else {
            ToastUtils.showShortToast(getContext(), "启动器不支持固定快捷方式");
        }

    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onInitView before the base class is destroyed.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onInitListener() {

    }

    @Override
    public void onFilterGame(EmuSystemId requestGameType) {
        loadData(requestGameType);
    }


    @Override
    public void onEdit(boolean edit) {
        // Swipe menus are turned off while edit mode is on, so row actions do not compete with
        // multi-select.
        mRecyclerView.setSwipeItemMenuEnabled(!edit);
        mGameListAdapter.onEdit(edit);
    }

    @Override
    public void onSelectAll(boolean selectAll) {
        mGameListAdapter.onSelectAll(selectAll);
    }

    @Override
    public void onDelete() {
        deleteGames();
    }

    @Override
    public void onImportGame() {

    }

    /**
     * The flow is: take the selection, clean up each game on a worker thread, then update the
     * adapter and post EventGameDeleteAll on the main thread.
     */
    private void deleteGames() {
        //1.获取需要删除的列表
        List<IGameInfo> selectedList =  mGameListAdapter.getSelectedList();
        // A null or empty selection returns before showLoading, so the indicator is never left
        // showing.
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }
        showLoading();
        ThreadManager.getInstance().execute(()->{
            //2.从本地数据库中删除已选中文件
            for (int i = 0; i < selectedList.size(); i++) {
                IGameInfo gameInfo = selectedList.get(i);
                //清除底层游戏文件
                GameListHelper.deleteGameFiles(gameInfo);
                //清除下载记录
                DownloadServiceManager.getInstance().removeDownloadInfo(gameInfo.getGameid());
                //清除游戏列表记录
                GameInfoDatabase.getInstance(getContext()).getGameListDao().delete(gameInfo.getGameid());
                EmuControllerDatabase.getInstance(getContext()).cleanupGameKeyConfig(gameInfo.getGameId());
                //清除下载列表记录
                GameInfoDatabase.getInstance(BaseApplication.getInstance()).getGameDownloadListDao().deleteGameListItem(gameInfo.getGameid());
            }
            //3.更新UI
            runOnMainThread(()->{
                hideLoading();
                // The adapter's list is changed directly and then fully redrawn with
                // notifyDataSetChanged. The list from getSelectedList is emptied after its rows
                // have been removed.
                mGameListAdapter.getData().removeAll(selectedList);
                selectedList.clear();
                mGameListAdapter.notifyDataSetChanged();
                //显示空布局
                if (mGameListAdapter.getData().isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                // This event is posted after every bulk delete that reaches the UI step, even when
                // some rows are still left.
                EventBus.getDefault().post(new Events.EventGameDeleteAll());
            });
        });
    }

    @Override
    public void onSelected(List selected,int selectAll) {
        // Passes the adapter's selection and its int selectAll value to EventBus as
        // EventLocalGameSelectChange.
        EventBus.getDefault().post(new Events.EventLocalGameSelectChange(selected, selectAll));
    }
}
