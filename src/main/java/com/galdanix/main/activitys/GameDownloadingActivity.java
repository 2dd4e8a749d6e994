/*
 * Lists the games recorded as downloading and shows the used and total space of the default save
 * directory. Loading happens on a worker thread, and the views are updated on the UI thread.
 * Swiping a row reveals a delete action, which removes the game's listener, download record,
 * database rows and controller key config off the main thread. It then posts
 * EventGameDownloadingStatusChange. This activity subscribes to that event and reloads itself
 * through onInitData, so the list refreshes after each deletion or any other poster of the event.
 * Listener tags are built from DOWNLOADING_LIST_TAG, which lets onDestroy drop them all at once.
 */
package com.galdanix.main.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.common.widgets.swiperecyclerview.SwipeMenu;
import com.galdanix.common.widgets.swiperecyclerview.SwipeMenuBridge;
import com.galdanix.common.widgets.swiperecyclerview.SwipeMenuCreator;
import com.galdanix.common.widgets.swiperecyclerview.SwipeMenuItem;
import com.galdanix.common.widgets.swiperecyclerview.SwipeRecyclerView;
import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameDownloadingListAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.virtualpad.db.EmuControllerDatabase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameDownloadingActivity extends BaseActivity {
    private View mEmptyView;
    private GameDownloadingListAdapter mGameListAdapter;
    /**
     * Passed to the adapter and used as the prefix of per-game listener tags, in the form
     * "downloading_list_<gameid>", so onDestroy can remove every listener carrying this sub-tag.
     */
    private static final String DOWNLOADING_LIST_TAG = "downloading_list";
    private TextView tvPath, tvSize;

    public static void start() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        activity.startActivity(new Intent(activity, GameDownloadingActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_downloading;
    }

    @Override
    public void onInitData() {
        ThreadManager.getInstance().execute(() -> {
            // The database query runs off the main thread, and only the view updates are posted
            // back with runOnUiThread.
            List gameDownloadList = GameInfoDatabase.getInstance(mContext).getGameDownloadListDao().getAll();
            runOnUiThread(() -> {
                String path = FileDirManager.getInstance().getDefaultSaveRootPath(mContext);
                StatFs statfs = new StatFs(path);
                long blockSize = statfs.getBlockSizeLong();
                long totalBlocks = statfs.getTotalBytes();
                long availableBlocks = statfs.getAvailableBlocksLong();
                // Used space is total bytes minus free bytes, where free bytes is block size times
                // available blocks. For example, with 10,000,000 total bytes, 4096-byte blocks and
                // 1000 available blocks, free is 4,096,000 and the text reads the formatted
                // 5,904,000 over the formatted 10,000,000.
                String size = FileUtil.formatFileSize(totalBlocks - blockSize * availableBlocks) + "/" + FileUtil.formatFileSize(totalBlocks);
                tvPath.setText(path);
                tvSize.setText(size);
                // A fresh ArrayList is handed to the adapter, so the adapter does not share the
                // DAO's returned list.
                mGameListAdapter.setNewData(new ArrayList<>(gameDownloadList));
                if (!gameDownloadList.isEmpty()) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        // Registration happens in onInitView and is paired with the unregister in onDestroy, so
        // reload events reach only a live activity.
        EventBus.getDefault().register(this);
        tvPath = (TextView) findViewById(R.id.tvPath);
        tvSize = (TextView) findViewById(R.id.tvSize);
        mEmptyView = findViewById(R.id.mEmptyView);
        SwipeRecyclerView mRecyclerView = (SwipeRecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mGameListAdapter = new GameDownloadingListAdapter(DOWNLOADING_LIST_TAG);
        mRecyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                SwipeMenuItem collectItem = new SwipeMenuItem(mContext);
                collectItem.setWidth(DpPxConvertUtil.dip2px(mContext, 70));
                collectItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                collectItem.setText("删除");
                collectItem.setTextSize(13);
                collectItem.setBackgroundColor(0xffff0000);
                collectItem.setTextColor(0xffffffff);
                // Only one right-side item is added, 70 dp wide with a red background, so menu
                // position 0 is always this delete action.
                rightMenu.addMenuItem(collectItem);
            }
        });
        mRecyclerView.setOnItemMenuClickListener((SwipeMenuBridge menuBridge, int adapterPosition) -> {
            menuBridge.closeMenu();
            // only the first (delete) menu item is handled
            if (menuBridge.getPosition() == 0) {
                // Guards against a stale position, for example when the list was reloaded between
                // the swipe and the click.
                if (adapterPosition >= 0 && adapterPosition < mGameListAdapter.getData().size()) {
                    IGameInfo gameInfo = (IGameInfo) mGameListAdapter.getData().get(adapterPosition);
                    ThreadManager.getInstance().execute(() -> {
                        // Must produce the same tag the adapter used when registering, otherwise
                        // the listener for this game would stay registered.
                        String downloadTag = DOWNLOADING_LIST_TAG + "_" + gameInfo.getGameid();
                        DownloadListener.getInstance().unregisterDownloadListenerByTag(gameInfo.getGameid(), downloadTag);
                        DownloadServiceManager.getInstance().removeDownloadInfo(gameInfo.getGameid());
                        GameInfoDatabase.getInstance(mContext).getGameListDao().delete(gameInfo.getGameid());
                        EmuControllerDatabase.getInstance(mContext).cleanupGameKeyConfig(gameInfo.getGameid());
                        GameInfoDatabase.getInstance(BaseApplication.getInstance()).getGameDownloadListDao().deleteGameListItem(gameInfo.getGameid());
                        // The event is posted on the main thread after all deletions finish, so
                        // the resulting onInitData reload sees the row already gone.
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            EventBus.getDefault().post(new Events.EventGameDownloadingStatusChange());
                        });
                    });
                }
            }
        });
        mGameListAdapter.bindToRecyclerView(mRecyclerView);
    }

    @Subscribe
    public void onEvent(Events.EventGameDownloadingStatusChange event) {
        onInitData();
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Removes every download listener registered under this screen's tag prefix, including
        // ones for rows that were never deleted.
        DownloadListener.getInstance().unregisterAllDownloadListenerWithSubTag(DOWNLOADING_LIST_TAG);
    }
}
