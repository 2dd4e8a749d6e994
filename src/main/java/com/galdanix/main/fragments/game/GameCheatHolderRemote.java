/*
 * Lists cheats that other users shared for this game, loads them page by page from the API, and
 * lets the user vote on or import one. The base constructor runs onInitView, onInitListener and
 * then onInitData, so the adapter exists before listeners attach and before the first page is
 * requested. Every load shares pageIndex and pageSize. A refresh resets them to 1 and 20, each
 * successful load increments pageIndex, and scrolling to the end requests the next page.
 * EventCheatListChanged, posted after a local share, triggers a refresh. A successful import posts
 * EventCheatAdd, which the local tab inserts at the top.
 */
package com.galdanix.main.fragments.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.dialogs.holder.gameinfo.adapter.GameCheatAdapter;
import com.galdanix.main.entitys.GameCheatItem;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.CommonUtil;
import com.galdanix.runtime.utils.ICheatExecutor;

import java.util.AbstractMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameCheatHolderRemote extends GameCheatInfoBaseHolder {
    private RecyclerView rvCheatList;
    private GameCheatAdapter mGameCheatAdapter;
    private int pageIndex;
    private int pageSize;
    private String dataId;
    private ICheatExecutor mCheatExecutor;

    public GameCheatHolderRemote(Context context, Bundle args, GameCheatFragment parent) {
        super(context, args, parent);
        EventBus.getDefault().register(this);
    }

    @Override
    public String getTitle() {
        return "网友分享";
    }

    @Override
    protected void onInitData() {
        // dataId is set here, after the listeners are attached, but those listeners only use it
        // when the user later taps something.
        this.dataId = getArguments().getString("DataId");
        this.mCheatExecutor = (ICheatExecutor) getArguments().getSerializable("CheatExecutor");
        loadData(true);
    }

    @Subscribe
    public void onEvent(Events.EventCheatListChanged event) {
        this.loadData(true);
    }

    private void loadData(boolean isRefresh) {
        if (isRefresh) {
            pageIndex = 1;
            pageSize = 20;
        }

        // Without a saved login the list is requested with a null openId.
        String openId = null;
        UserCookie cookie = UserCookie.load();
        if (cookie != null) {
            openId = cookie.getUser().getOpenId();
        }

        API.getInstance().loadShareGoldfingerList(pageIndex, pageSize, dataId, openId, new ResponseCallback<List<GameCheatItem>>() {
            @Override
            public void onSuccess(List<GameCheatItem> gameCheatItems) {

                // A refresh replaces the list; a load-more appends to it.
                if (isRefresh) {
                    mGameCheatAdapter.setNewData(gameCheatItems);
                } else {
                    mGameCheatAdapter.addData(gameCheatItems);
                }
                // pageIndex advances after every successful response, even a short one.
                pageIndex++;
                mGameCheatAdapter.loadMoreComplete();
                // A null response or one shorter than pageSize (for example 13 of 20) ends paging.
                if (gameCheatItems == null || gameCheatItems.size() < pageSize) {
                    mGameCheatAdapter.loadMoreEnd(true);
                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, message);
                // After a failure pageIndex is unchanged, so a retry asks for the same page again.
                mGameCheatAdapter.loadMoreFail();
            }
        });
    }

    /**
     * Reuses the share endpoint with a null name and code, sending only the hash and an option.
     * Thumbs up sends "1" and thumbs down sends "2".
     */
    private void ShareGoldfinger(GameCheatItem cheatItem, String option) {
        API.getInstance().shareGoldfinger(dataId, null, null, cheatItem.getHash(), option, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                ToastUtils.showShortToast(mContext, "操作成功");
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, "操作失败," + message);
            }
        });
    }

    @Override
    protected void onInitListener() {
        mGameCheatAdapter.setOnCheatClickListener(new GameCheatAdapter.OnCheatClickListener() {
            @Override
            public void onGoodClick(GameCheatItem cheatContent) {
                ShareGoldfinger(cheatContent, "1");
            }

            @Override
            public void onBadClick(GameCheatItem cheatContent) {
                ShareGoldfinger(cheatContent, "2");
            }

            @Override
            public void onImportCheat(GameCheatItem cheatContent) {
                // The executor is read from the arguments again on each import.
                mCheatExecutor = (ICheatExecutor) getArguments().getSerializable("CheatExecutor");
                if (mCheatExecutor != null) {
                    // The code is the Base64 JSON written by the local share. An undecodable
                    // result that yields null or is not valid JSON is ignored.
                    CheatInfo cheatInfo;
                    try {
                        cheatInfo = new Gson().fromJson(CommonUtil.decodeBase64(cheatContent.getCode()), CheatInfo.class);
                    } catch (JsonParseException e) {
                        return;
                    }
                    if (cheatInfo == null) {
                        return;
                    }
                    // One name and code pair is built per variant, so 3 variants give 3 entries
                    // named after the variants. A single variant takes the cheat's name, because
                    // the local share clears a lone variant's name. Zero variants give an empty
                    // array.
                    AbstractMap.SimpleEntry<String, String>[] args = new AbstractMap.SimpleEntry[cheatInfo.getCheatItems().size()];
                    if (cheatInfo.getCheatItems().size() == 1) {
                        CheatInfo.CheatItem cheatItem = cheatInfo.getCheatItems().get(0);
                        args[0] = new AbstractMap.SimpleEntry<>(cheatInfo.getName(), cheatItem.getAppendCode());
                    } else {
                        for (int i = 0; i < cheatInfo.getCheatItems().size(); i++) {
                            CheatInfo.CheatItem cheatItem2 = cheatInfo.getCheatItems().get(i);
                            args[i] = new AbstractMap.SimpleEntry<>(cheatItem2.getName(), cheatItem2.getAppendCode());
                        }
                    }
                    CheatInfo newCheat = null;
                    try {
                        newCheat = CheatManager.getInstance().addCheat(-1, cheatInfo.getName(), args);
                    } catch (Exception e) {
                        ToastUtils.showLongToast(mContext, "保存失败," + e.getMessage());
                        return;
                    }
                    // The add event is posted only when the cheat was created and saving
                    // succeeded; either failure shows the save-failed toast.
                    if (newCheat != null && CheatManager.getInstance().saveCheat()) {
                        EventBus.getDefault().post(new Events.EventCheatAdd(newCheat));
                        ToastUtils.showShortToast(mContext, "金手指已导入!");
                    } else {
                        ToastUtils.showLongToast(mContext, "保存失败!");
                    }
                }
            }
        });
        // Reaching the end of the list loads the next page without resetting the paging counters.
        mGameCheatAdapter.setOnLoadMoreListener(() -> loadData(false), rvCheatList);
        mGameCheatAdapter.enableLoadMoreEndClick(true);
    }

    @Override
    protected void onInitView(View rootView) {
        rvCheatList = findViewById(R.id.recycler_view);
        rvCheatList.setLayoutManager(new LinearLayoutManager(mContext));
        mGameCheatAdapter = new GameCheatAdapter();
        mGameCheatAdapter.bindToRecyclerView(rvCheatList);
        mGameCheatAdapter.setEmptyView(R.layout.view_list_empty);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_game_info_cheats_holder;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
