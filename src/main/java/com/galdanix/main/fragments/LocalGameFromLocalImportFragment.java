/*
 * Shows the games the user imported from local storage in a swipe-enabled list, and deletes them
 * one at a time from a row's swipe menu or in bulk from edit mode. onInitView builds the list, the
 * menu and the adapter. onInitData then loads the rows on a worker thread and applies them on the
 * main thread. Each delete removes the database row and the key configuration on a worker thread,
 * then updates the adapter and the empty view on the main thread. The ILocalGameOperationListener
 * callbacks drive edit, select-all, delete and import. Adapter selection changes are sent out
 * through EventBus.
 */
package com.galdanix.main.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.common.widgets.swiperecyclerview.SwipeMenuItem;
import com.galdanix.common.widgets.swiperecyclerview.SwipeRecyclerView;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.adapters.LocalGameListAdapter;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.dialogs.LocalGameAddDialog;
import com.galdanix.main.entitys.LocalGameImportEntity;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.virtualpad.db.EmuControllerDatabase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalGameFromLocalImportFragment extends BaseFragment implements ILocalGameOperationListener, IAdapterSelectedChangeListener {

    private SwipeRecyclerView mRecyclerView;
    /**
     * Visible only while the adapter has no rows; every load and delete path updates it.
     */
    private View mEmptyView;
    private LocalGameListAdapter mLocalGameListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_local_game_local_import;
    }

    @Override
    public void onInitData() {
        //加载我导入的游戏列表数据
        ThreadManager.getInstance().execute(()->{
            // The database query runs on a ThreadManager worker. The adapter and views are touched
            // only inside runOnMainThread. This relies on onInitView having already created
            // mLocalGameListAdapter and mEmptyView.
            List<LocalGameImportEntity> localGameImportEntities = GameInfoDatabase
                    .getInstance(getContext())
                    .getLocalImportGameListDao()
                    .getAll();
            runOnMainThread(()->{
                // A null result and an empty result are handled the same way: the adapter is
                // cleared and the empty view is shown.
                if (localGameImportEntities == null || localGameImportEntities.isEmpty()) {
                    mLocalGameListAdapter.setNewData(null);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    // The rows are copied into a new ArrayList, so the later remove and removeAll
                    // calls change the adapter's list and not the list the DAO returned.
                    mLocalGameListAdapter.setNewData(new ArrayList<>(localGameImportEntities));
                    mEmptyView.setVisibility(View.GONE);
                }
            });
        });
    }

    @Override
    public void onInitView(View inflate, Bundle savedInstanceState) {

        mRecyclerView = (SwipeRecyclerView) inflate.findViewById(R.id.mRecyclerView);
        mEmptyView = findViewById(R.id.mEmptyView);

        mRecyclerView = (SwipeRecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each row gets a single right-side item, so the delete item is always menu index 0.
        mRecyclerView.setSwipeMenuCreator((leftMenu, rightMenu, viewType) -> {
            SwipeMenuItem swipeMenuItem = new SwipeMenuItem(getContext());
            swipeMenuItem.setWidth(DpPxConvertUtil.dip2px(getContext(), 70));
            swipeMenuItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeMenuItem.setText("删除");
            swipeMenuItem.setTextSize(11);
            swipeMenuItem.setBackgroundColor(0xFFF7F7F7);
            swipeMenuItem.setImage(R.mipmap.icon_item_delete);
            swipeMenuItem.setTextColor(0xFF000000);
            rightMenu.addMenuItem(swipeMenuItem);
        });
        // position is the adapter row, while swipeMenuBridge.getPosition() is the index of the
        // tapped menu item inside that row's menu.
        mRecyclerView.setOnItemMenuClickListener((swipeMenuBridge, position) -> {
            swipeMenuBridge.closeMenu();

            int position1 = swipeMenuBridge.getPosition();
            switch (position1) {
                case 0:
                    // The entity is looked up on the main thread by the row position at click
                    // time, before the adapter row is removed.
                    LocalGameImportEntity localGameImportEntity = mLocalGameListAdapter.getData().get(position);
                    // The deletes run off the main thread: the import record is removed by entity
                    // id, and the key configuration by the game id converted to a String.
                    ThreadManager.getInstance().execute(()->{
                        GameInfoDatabase.getInstance(getContext())
                                .getLocalImportGameListDao().delete(localGameImportEntity.getId());
                        EmuControllerDatabase
                                .getInstance(getContext())
                                .cleanupGameKeyConfig(String.valueOf(localGameImportEntity.getGameId()));

                        //刷新列表
                        runOnMainThread(()->{
                            // The row is found again with indexOf instead of reusing position,
                            // because the list may have changed while the worker ran. If indexOf
                            // returns -1, nothing is removed.
                            int index = mLocalGameListAdapter.getData().indexOf(localGameImportEntity);
                            if (index >= 0) {
                                mLocalGameListAdapter.remove(index);
                            }
                            //显示空布局
                            if (mLocalGameListAdapter.getData().isEmpty()) {
                               mEmptyView.setVisibility(View.VISIBLE);
                            }
                        });
                    });

                    break;
                default:
                    break;
            }
        });

        // bindToRecyclerView attaches the adapter to the list that was configured above.
        mLocalGameListAdapter = new LocalGameListAdapter(this);
        mLocalGameListAdapter.bindToRecyclerView(mRecyclerView);
    }

    private void showLocalGameAddDialog() {
        LocalGameAddDialog localGameAddDialog = new LocalGameAddDialog();
        // After a successful import the whole list is reloaded through onInitData. Cancel leaves
        // the list unchanged.
        localGameAddDialog.setILocalGameAddDialog(new LocalGameAddDialog.ILocalGameAddDialog() {
            @Override
            public void onSuccess() {
                //刷新一下列表
                onInitData();
            }

            @Override
            public void onCancel() {

            }
        });
        localGameAddDialog.show(getChildFragmentManager(),"LocalGameAddDialog");
    }

    @Override
    public void onInitListener() {

    }

    @Override
    public void onFilterGame(EmuSystemId requestGameType) {

    }

    @Override
    public void onEdit(boolean edit) {
        // Swipe menus are turned off while edit mode is on, so single-row delete and multi-select
        // cannot be used at the same time.
        mRecyclerView.setSwipeItemMenuEnabled(!edit);
        mLocalGameListAdapter.onEdit(edit);
    }

    @Override
    public void onSelectAll(boolean selectAll) {
        mLocalGameListAdapter.onSelectAll(selectAll);
    }

    @Override
    public void onDelete() {
        deleteGames();
    }

    @Override
    public void onImportGame() {
        showLocalGameAddDialog();
    }

    private void deleteGames() {
        //1.获取需要删除的列表
        List<LocalGameImportEntity> selectedList =  mLocalGameListAdapter.getSelectedList();
        // A null or empty selection returns before the loading indicator is shown, so hideLoading
        // is never needed on that path.
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }
        showLoading();
        ThreadManager.getInstance().execute(()->{
            //2.从本地数据库中删除已选中文件
            for (int i = 0; i < selectedList.size(); i++) {
                LocalGameImportEntity localGameImportEntity = selectedList.get(i);
                GameInfoDatabase.getInstance(getContext())
                        .getLocalImportGameListDao().delete(localGameImportEntity.getId());
                //同时删除键位配置
                EmuControllerDatabase
                        .getInstance(getContext())
                        .cleanupGameKeyConfig(String.valueOf(localGameImportEntity.getGameId()));
            }
            //3.更新UI
            runOnMainThread(()->{
                hideLoading();
                // removeAll changes the adapter's backing list directly, matching rows by equals.
                // No per-row notification is sent, so notifyDataSetChanged after it redraws every
                // row.
                mLocalGameListAdapter.getData().removeAll(selectedList);
                //显示空布局
                if (mLocalGameListAdapter.getData().isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                // This empties the list returned by getSelectedList after its rows have left the
                // adapter.
                selectedList.clear();
                mLocalGameListAdapter.notifyDataSetChanged();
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
