/*
 * Shows the game's locally stored cheats as a list, with share, edit and delete actions on each
 * row and a nested radio list for cheats that have several variants. The base constructor calls
 * onInitView before onInitData, so the cheat executor is read from the arguments first and its
 * cheat list then fills the adapter. EventBus registration happens only after those hooks have
 * run, and onDestroy undoes it. Selecting a variant activates it in CheatManager, saves it and
 * then calls executeCheat. Edit, delete and row taps also call executeCheat, passing the adapter's
 * full list, the row index and the old and new variant indices.
 */
package com.galdanix.main.fragments.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.galdanix.main.Events;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.CheatInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.CheatManager;
import com.galdanix.runtime.utils.CommonUtil;
import com.galdanix.runtime.utils.ICheatExecutor;
import com.galdanix.runtime.utils.PLogger;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameCheatHolderLocal extends GameCheatInfoBaseHolder {
    private Adapter mAdapter;
    private ICheatExecutor mCheatExecutor;

    public GameCheatHolderLocal(Context context, Bundle args, GameCheatFragment parent) {
        super(context, args, parent);
        EventBus.getDefault().register(this);
    }

    @Override
    public String getTitle() {
        return "本地";
    }

    @Override
    protected void onInitData() {
        List<CheatInfo> cheatList = mCheatExecutor.getCheatList();
        mAdapter.setNewData(cheatList);
    }

    @Override
    protected void onInitView(View rootView) {
        // The executor must be set here and not in onInitData: this hook runs first, and
        // onInitData calls it without a null check.
        mCheatExecutor = (ICheatExecutor) this.getArguments().getSerializable("CheatExecutor");
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new Adapter();
        mAdapter.bindToRecyclerView(recyclerView);
        // A null custom empty view falls back to the shared empty-list layout.
        View customEmptyView = this.mCheatExecutor.getCustomEmptyView(this.mContext);
        if (customEmptyView == null) {
            mAdapter.setEmptyView(R.layout.view_list_empty);
        } else {
            mAdapter.setEmptyView(customEmptyView);
        }
        // The executor can reload the list by running onInitData again, which replaces all adapter
        // data with its current cheat list.
        mCheatExecutor.setRefreshRunnable(this::onInitData);
    }

    @Override
    protected void onInitListener() {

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


    /**
     * A non-null cheatInfo, such as one posted by the remote tab's import, goes on top of the
     * list. A null one opens the editor with no cheat and position -1, and whatever it returns is
     * added at index 0.
     */
    @Subscribe
    public void onEvent(Events.EventCheatAdd event) {
        if (event.cheatInfo != null) {
            mAdapter.getData().add(0, event.cheatInfo);
            mAdapter.notifyDataSetChanged();
        } else {
            GameCheatEditFragment fragment = new GameCheatEditFragment(null, -1, (info, position) -> {
                mAdapter.addData(0, info);
            });
            parent.showFragment(fragment);
        }
    }

    /**
     * Sends the name, the Base64 payload and the hash with option "0" for the current DataId. On
     * success it posts EventCheatListChanged, which makes the remote tab reload from page 1.
     */
    private void doShare(String name, String code, String hash) {
        String dataId = getArguments().getString("DataId");
        API.getInstance().shareGoldfinger(dataId, name, code, hash, "0", new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                ToastUtils.showShortToast(mContext, "分享成功");
                EventBus.getDefault().post(new Events.EventCheatListChanged());
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, "分享失败," + message);
            }
        });
    }

    /**
     * Shows the selectable variants of one cheat as radio rows. mCheatHolder is the cheat's row in
     * the outer list, whose position is read at click time.
     */
    private class ChildAdapter extends BaseQuickAdapter<CheatInfo.CheatItem, BaseViewHolder> {
        private final BaseViewHolder mCheatHolder;
        private final CheatInfo mCheatInfo;

        public ChildAdapter(CheatInfo cheat, BaseViewHolder cheatHolder) {
            super(R.layout.item_game_cheat_child);
            mCheatInfo = cheat;
            mCheatHolder = cheatHolder;
        }

        @Override
        protected void convert(BaseViewHolder helper, CheatInfo.CheatItem item) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.getName());
            // This variant's position is taken at bind time and used by both the radio icon and
            // the click handler below.
            int bindingAdapterPosition = helper.getBindingAdapterPosition();
            ImageView ivCheckbox = helper.getView(R.id.ivCheckbox);
            int selectIndex = mCheatInfo.getSelectIndex();
            // The selected variant gets the "on" radio drawable and every other variant gets the
            // "off" one.
            if (selectIndex == bindingAdapterPosition) {
                ivCheckbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                ivCheckbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }
            helper.itemView.setOnClickListener(v -> {
                if (mCheatExecutor == null) {
                    return;
                }

                int selectIndex2 = mCheatInfo.getSelectIndex();
                // Tapping the variant that is already selected does nothing, so nothing is
                // re-activated or saved.
                if (selectIndex2 == bindingAdapterPosition) {
                    return;
                }
                // The outer row index is read at click time, so rows removed or inserted since
                // bind are accounted for.
                int cheatIndex = mCheatHolder.getBindingAdapterPosition();
                // A failed activation stops the change only for cheats that were not imported from
                // a file. File-imported cheats still switch their selection when activeCheat
                // returns false.
                if (!CheatManager.getInstance().activeCheat(cheatIndex, bindingAdapterPosition) && !mCheatExecutor.isImportFromFile()) {
                    PLogger.error("GameCheatHolderLocal", "activeCheat failed.");
                    return;
                }
                mCheatInfo.setSelectIndex(bindingAdapterPosition);
                // This notifies the outer adapter, which rebinds every row and builds new child
                // adapters, so all radio icons reflect the new index.
                mAdapter.notifyDataSetChanged();
                //save selected
                CheatManager.getInstance().saveCheat();
                // The previous index (selectIndex2) and the new index are both passed, so the
                // executor can switch from the old variant to the new one.
                mCheatExecutor.executeCheat(mAdapter.getData(), cheatIndex, selectIndex2, bindingAdapterPosition);
            });
        }
    }

    private class Adapter extends BaseQuickAdapter<CheatInfo, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_game_cheat);
        }

        @Override
        protected void convert(BaseViewHolder helper, CheatInfo item) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.getName());
            View shareButton = helper.getView(R.id.btnShare);
            View editButton = helper.getView(R.id.btnEdit);
            View deleteButton = helper.getView(R.id.btnDelete);
            View rightIv = helper.getView(R.id.ivRight);
            // File-imported cheats hide share, edit and delete, and this branch attaches no
            // listeners to those buttons.
            if (mCheatExecutor.isImportFromFile()) {
                shareButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(v -> {
                    EmuSystem system = (EmuSystem) getArguments().getSerializable("EmuSystem");
                    Gson gson = new Gson();
                    // A Gson round trip gives an independent copy, so the pruning below does not
                    // touch the displayed item.
                    CheatInfo deepCopy = gson.fromJson(gson.toJson(item), CheatInfo.class);
                    // Variants whose code list is empty are dropped, and nothing is shared if none
                    // are left. For example, 3 variants with 2 of them empty leave one variant,
                    // whose name is then cleared.
                    deepCopy.getCheatItems().removeIf(cheatItem -> cheatItem.getCodes().isEmpty());
                    if (deepCopy.getCheatItems().isEmpty()) {
                        return;
                    }
                    if (deepCopy.getCheatItems().size() == 1) {
                        // With a single variant its name is cleared. The remote import handles the
                        // single-variant case by using the cheat's own name instead.
                        deepCopy.getCheatItems().get(0).setName(null);
                    }

                    // The payload is the copy's JSON in Base64, the same format the remote import
                    // decodes.
                    final String shareStr = CommonUtil.encodeBase64(gson.toJson(deepCopy));
                    // A saved login shares straight away. Otherwise the login screen opens, and
                    // sharing happens only if it returns a non-null cookie.
                    if (UserCookie.load() != null) {
                        doShare(item.getName(), shareStr, item.getHash());
                        return;
                    }
                    LoginActivity.start(new ILoginCallbackImpl() {
                        @Override
                        public void onLoginComplete(UserCookie userCookie) {
                            if (userCookie == null) {
                                return;
                            }
                            doShare(item.getName(), shareStr, item.getHash());
                        }
                    });
                });
                editButton.setOnClickListener(v -> {
                    int bindingAdapterPosition = helper.getBindingAdapterPosition();
                    // When the editor returns, the row at its position is replaced and the cheat
                    // is executed again with variant indices 0 and 0.
                    GameCheatEditFragment fragment = new GameCheatEditFragment(item, bindingAdapterPosition, (info, position) -> {
                        setData(position, info);
                        mCheatExecutor.executeCheat(mAdapter.getData(), helper.getBindingAdapterPosition(), 0, 0);
                    });
                    parent.showFragment(fragment);
                });
                deleteButton.setOnClickListener(v -> {
                    int bindingAdapterPosition = helper.getBindingAdapterPosition();
                    // removeCheat receives the adapter position, so the adapter order must match
                    // CheatManager's list. The selection is reset and executeCheat is called
                    // before the row is removed, so the executor still sees the deleted cheat at
                    // that index.
                    if (CheatManager.getInstance().removeCheat(bindingAdapterPosition)) {
                        CheatManager.getInstance().saveCheat();
                        getData().get(bindingAdapterPosition).setSelectIndex(0);
                        mCheatExecutor.executeCheat(mAdapter.getData(), helper.getBindingAdapterPosition(), 0, 0);
                        getData().remove(bindingAdapterPosition);
                        notifyDataSetChanged();
                    } else {
                        ToastUtils.showShortToast(mContext, "删除失败");
                    }
                });
            }
            RecyclerView rvChildItemList = helper.getView(R.id.rvChildItemLit);
            // A cheat with no variants shows the arrow instead of a child list, and tapping the
            // row executes it with indices 0 and 0.
            if (item.getCheatItems().isEmpty()) {
                rightIv.setVisibility(View.VISIBLE);
                rvChildItemList.setVisibility(View.GONE);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCheatExecutor.executeCheat(mAdapter.getData(), helper.getBindingAdapterPosition(), 0, 0);
                    }
                });
                return;
            }
            rightIv.setVisibility(View.GONE);
            rvChildItemList.setVisibility(View.VISIBLE);
            // A recycled row view may still carry the click listener from a no-variant binding, so
            // it is cleared here.
            helper.itemView.setOnClickListener(null);
            rvChildItemList.setLayoutManager(new LinearLayoutManager(mContext));
            // A new child adapter is created on every bind, tied to this row.
            ChildAdapter childAdapter = new ChildAdapter(item, helper);
            childAdapter.setNewData(item.getCheatItems());
            childAdapter.bindToRecyclerView(rvChildItemList);
        }
    }
}
