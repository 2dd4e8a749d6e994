/*
 * Lists one game's save states, with controls on each row to load, rename, delete, overwrite,
 * upload, download, remove from the cloud and share. onInitData decides login state from a stored
 * cookie and, when logged in, syncs states before reload builds the list. reload puts the
 * quick-save entry from the callback first, then the database rows for the game id. The adapter
 * binds each row and hands user actions to the operation callback, StateManager or the API. After
 * each action it finds the row again by id to refresh it. The isLogin flag is shared between
 * loading and binding and decides whether cloud controls appear.
 */
package com.galdanix.main.fragments.game;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.dialogs.EditTextDialog;
import com.galdanix.main.dialogs.GameStateShareDialog;
import com.galdanix.main.dialogs.callback.IOperationGameStateCallback;
import com.galdanix.main.entitys.CloudStateListener;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.ProgressBar;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Tab holder titled by getTitle. The fragment reference is used to close the screen after a state
 * loads, and to show loading and refresh shares while sharing.
 */
public class GameStateHolderLocal extends GameBaseHolder {

    /**
     * Formats each row's date. s.getDate() goes to the Date(long) constructor, so it is read as
     * milliseconds since the epoch; for example, 0 prints as the start of 1970 in the device time
     * zone.
     */
    SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private final String gameId;
    /**
     * Supplies the quick-save entry and does load, replace, remove and share lookups. reload skips
     * the quick-save entry when this is null, but the row click handlers call it directly.
     */
    private final IOperationGameStateCallback operationGameStateCallback;

    public GameStateHolderLocal(GameStateFragment fragment, String gameId, IOperationGameStateCallback operationGameState) {
        super(fragment.getContext());
        this.operationGameStateCallback = operationGameState;
        this.fragment = fragment;
        this.gameId = gameId;
    }

    /**
     * Set in onInitData when a stored cookie exists, or after a login started from the share
     * button. While false, rows hide their cloud state area and the share button opens login
     * instead of sharing.
     */
    private boolean isLogin = false;

    private final GameStateFragment fragment;

    private Adapter mAdapter;


    @Override
    public String getTitle() {
        return "本地";
    }


    @Override
    protected void onInitView(View inflate) {
        // The recycler_view id must exist in the layout returned by getLayoutResId.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter();
        // The adapter shows this view whenever its list is empty, for example for a game with no
        // saved states and no quick save.
        View without_data_view = LayoutInflater.from(mContext).inflate(R.layout.view_list_empty, null, false);
        mAdapter.setEmptyView(without_data_view);
        mAdapter.bindToRecyclerView(recyclerView);
    }

    @Override
    public void onInitData() {
        UserCookie userCookie = UserCookie.load();
        if (userCookie != null) {
            isLogin = true;
            // reload is passed as the completion callback, so the list is built after syncing.
            // Without a cookie the list is built straight from local data.
            StateManager.syncStates(getContext(), this::reload);
        } else {
            reload();
        }
    }

    /**
     * One list instance reused across reloads; it is cleared and refilled each time rather than
     * replaced.
     */
    private List<StateEntity> mStateEntityList;

    public void reload() {
        if (mStateEntityList == null) {
            mStateEntityList = new ArrayList<>();
        }
        List<StateEntity> stateEntityList = GameInfoDatabaseHelper.getStateAllByGameId(getContext(), gameId);
        mStateEntityList.clear();
        // The quick-save entry, if the callback gives one, goes first, so database states start at
        // position 1 and follow in query order.
        if (operationGameStateCallback != null) {
            StateEntity quickStateEntity = operationGameStateCallback.getQuickSaveStateEntity();
            if (quickStateEntity != null) {
                mStateEntityList.add(quickStateEntity);
            }
        }
        if (stateEntityList != null && !stateEntityList.isEmpty()) {
            mStateEntityList.addAll(stateEntityList);
        }
        mAdapter.setNewData(mStateEntityList);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_game_info_cheats_holder;
    }

    @Override
    protected void onInitListener() {

    }

    /**
     * Cloud state chosen per row in convert: NORMAL means a web id exists and the data is local;
     * UPLOAD means there is no web id yet; DOWNLOAD means a web id exists but the data is still an
     * http URL.
     */
    public static final int CLOUD_STATE_NORMAL = 1;

    public static final int CLOUD_STATE_UPLOAD = 2;

    public static final int CLOUD_STATE_DOWNLOAD = 3;

    /**
     * Binds each StateEntity to an item_game_dialog_save_state row and owns the list that the
     * callbacks search by id.
     */
    private class Adapter extends BaseQuickAdapter<StateEntity, BaseViewHolder> {


        public Adapter() {
            super(R.layout.item_game_dialog_save_state);
        }

        @Override
        protected void convert(BaseViewHolder helper, StateEntity s) {
            ImageView ivIcon = helper.getView(R.id.ivIcon);
            if (!TextUtils.isEmpty(s.getImg())) {
                // A value starting with "http" is loaded as a URL, anything else as a local file
                // path. An empty value clears the icon.
                if (s.getImg().startsWith("http")) {
                    GlideImageUtils.loadImageFromInternetRound(mContext, s.getImg(), ivIcon, 2);
                } else {
                    GlideImageUtils.loadImageFromLocalRound(mContext, new File(s.getImg()), ivIcon, 2);
                }
            } else {
                ivIcon.setImageDrawable(null);
            }
            TextView tvName = helper.getView(R.id.tvName);
            // Without a stored name, id -1 gets the fixed quick-save label and other rows get
            // their adapter position plus one. For example, a nameless state at position 2 shows
            // 存档3. The number depends on position, so it shifts when the quick-save row is present
            // or rows above are removed.
            if (TextUtils.isEmpty(s.getStateName())) {
                if (s.getId() == -1) {
                    tvName.setText("快速存档");
                } else {
                    tvName.setText(MessageFormat.format("存档{0}", helper.getBindingAdapterPosition() + 1));
                }
            } else {
                tvName.setText(s.getStateName());
            }

            ImageView ivEdit = helper.getView(R.id.ivEdit);
            View lyName = helper.getView(R.id.lyName);
            // Only rows with an id other than -1 can be renamed. The listener is cleared otherwise
            // because recycled row views could keep one from an earlier binding.
            if (s.getId() != -1) {
                ivEdit.setVisibility(View.VISIBLE);
                lyName.setOnClickListener(v -> {
                    showInputDialog(s, () -> {
                        // Saves the new name to the database and rebinds every row.
                        GameInfoDatabaseHelper.addOrUpdateGameStateInfo(getContext(), s);
                        notifyDataSetChanged();
                    });
                });
            } else {
                lyName.setOnClickListener(null);
                ivEdit.setVisibility(View.GONE);
            }

            TextView tvDate = helper.getView(R.id.tvDate);
            Date date = new Date(s.getDate());
            tvDate.setText(sf.format(date));
            ImageView ivCloud = helper.getView(R.id.ivCloud);
            //存档云状态
            int finalState;
            View lyState = helper.getView(R.id.lyState);
            // Reset to visible on every bind because a recycled row may have been hidden by an
            // earlier binding or an in-flight operation. The checks below hide them again where
            // needed.
            lyState.setVisibility(View.VISIBLE);
            ivCloud.setVisibility(View.VISIBLE);
            // getData is read only when a web id exists. A web id with data starting with http
            // gives DOWNLOAD; a web id with a local path gives NORMAL; an empty web id gives
            // UPLOAD whatever the data holds.
            if (TextUtils.isEmpty(s.getWebId())) {
                //云端存档未上传
                finalState = CLOUD_STATE_UPLOAD;
            } else {
                if (s.getData().startsWith("http")) {
                    finalState = CLOUD_STATE_DOWNLOAD;
                } else {
                    finalState = CLOUD_STATE_NORMAL;
                }
            }
            //替换存档按钮
            View btnReplace = helper.getView(R.id.btnReplace);
            btnReplace.setVisibility(View.VISIBLE);
            switch (finalState) {
                case CLOUD_STATE_NORMAL:
                    ivCloud.setImageResource(R.mipmap.ic_cloud);
                    break;
                case CLOUD_STATE_UPLOAD:
                    ivCloud.setImageResource(R.mipmap.ic_cloud_upload);
                    break;
                case CLOUD_STATE_DOWNLOAD:
                    // Overwriting is hidden while the state's data is still remote.
                    btnReplace.setVisibility(View.GONE);
                    ivCloud.setImageResource(R.mipmap.ic_cloud_download);
                    break;
            }
            // pgb2 is the waiting indicator shown as soon as an operation starts, and pgb1
            // replaces it once progress values arrive. Both start hidden on each bind. So a
            // notifyItemChanged after success or failure hides the bars and shows the cloud icon
            // again.
            ProgressBar pgb1 = helper.getView(R.id.pgb1);
            pgb1.setMode(7);
            pgb1.setVisibility(View.GONE);
            ProgressBar pgb2 = helper.getView(R.id.pgb2);
            pgb2.setVisibility(View.GONE);
            // Copied into an effectively-final local so the anonymous listener can capture the
            // state chosen above.
            int finalState1 = finalState;
            ivCloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (finalState1) {
                        case CLOUD_STATE_NORMAL:
                            // Asks for confirmation, then deletes the cloud copy by web id. On
                            // success the row's web id is cleared and saved, so the next bind
                            // shows the UPLOAD icon.
                            DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                    "您是否要取消此云存档？", null, () -> {
                                        pgb2.setVisibility(View.VISIBLE);

                                        ivCloud.setVisibility(View.GONE);
                                        API.getInstance().deleteState(s.getWebId(), new ResponseCallback<String>() {
                                            @Override
                                            public void onSuccess(String info) {
                                                // Looked up again by id because the row may have
                                                // moved or been removed while the request ran. A
                                                // result of -1 means it is gone and nothing is
                                                // updated.
                                                int index = findPosition(s);
                                                if (index < 0) return;
                                                StateEntity stateEntity = getData().get(index);
                                                stateEntity.setWebId(null);
                                                GameInfoDatabaseHelper.addOrUpdateGameStateInfo(getContext(), stateEntity);
                                                notifyItemChanged(index);
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                int index = findPosition(s);
                                                // Refreshing the row on error shows the cloud icon
                                                // again, which was hidden before the request.
                                                ToastUtils.showShortToast(getContext(), "云存档关闭失败," + msg);
                                                if (index >= 0) notifyItemChanged(index);
                                            }
                                        });
                                    });
                            break;
                        case CLOUD_STATE_UPLOAD:
                            // Checked before the confirmation, so a user already at the cloud
                            // limit sees the limit message and no upload starts.
                            if (StateManager.isMaxStateCount(mContext)) {
                                DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                        "当前最多支持5个云存档,您可以尝试删除一些不用的存档或等待后续开放更多的存档位置!", null, null);
                                return;
                            }
                            DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                    "您是否要将此存档同步到云端？", null, () -> {
                                        ivCloud.setVisibility(View.GONE);
                                        pgb2.setVisibility(View.VISIBLE);
                                        StateManager.uploadState(getContext(), s, new CloudStateListener() {
                                            @Override
                                            public void onSuccess(StateEntity stateEntity) {
                                                int index = findPosition(s);
                                                if (index < 0) return;
                                                //上传成功后触发刷新
                                                getData().set(index, stateEntity);
                                                // The entry was replaced with the upload result just
                                                // above, so the row rebinds from the returned entity
                                                // rather than the captured one.
                                                notifyItemChanged(index);

                                            }

                                            @Override
                                            public void onFail() {
                                                int index = findPosition(s);
                                                if (index >= 0) notifyItemChanged(index);
                                            }

                                            @Override
                                            public void onProgress(int progress) {
                                                // The first progress report swaps the waiting
                                                // indicator for the progress bar.
                                                pgb2.setVisibility(View.GONE);
                                                pgb1.setVisibility(View.VISIBLE);
                                                pgb1.setProgress(progress);
                                            }
                                        });
                                    });
                            break;
                        case CLOUD_STATE_DOWNLOAD:
                            ivCloud.setVisibility(View.GONE);
                            pgb2.setVisibility(View.VISIBLE);
                            // Every callback of this download listener is posted through
                            // runOnMainThread before it touches views or adapter data.
                            StateManager.startDownload(getRecyclerView().getContext(), s, new CloudStateListener() {
                                @Override
                                public void onSuccess(StateEntity stateEntity) {
                                    ThreadManager.getInstance().runOnMainThread(() -> {
                                        int index = findPosition(s);
                                        if (index < 0) return;
                                        //下载成功后触发刷新
                                        getData().set(index, stateEntity);
                                        notifyItemChanged(index);
                                    });
                                }

                                @Override
                                public void onFail() {
                                    ThreadManager.getInstance().runOnMainThread(() -> {
                                        int index = findPosition(s);
                                        if (index >= 0) notifyItemChanged(index);
                                    });
                                }

                                @Override
                                public void onProgress(int progress) {
                                    ThreadManager.getInstance().runOnMainThread(() -> {
                                        pgb2.setVisibility(View.GONE);
                                        pgb1.setVisibility(View.VISIBLE);
                                        pgb1.setProgress(progress);
                                    });
                                }
                            });
                            break;
                    }
                }
            });
            View btnDelete = helper.getView(R.id.btnDelete);
            btnDelete.setOnClickListener(v -> {
                // The callback does the deletion itself. The row is removed only when the callback
                // reports completion, and it is found by id so a changed position still matches.
                operationGameStateCallback.onRemoveState(s, () -> {
                    ThreadManager.getInstance().runOnMainThread(() -> {
                        int index = findPosition(s);
                        if (index < 0) return;
                        getData().remove(index);
                        notifyItemRemoved(index);
                    });
                });
            });
            btnReplace.setOnClickListener(v ->
                    DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                            "您是否要覆盖存档？", null, () -> {
                                // The position is taken when the user confirms. That same index is
                                // refreshed when replacing finishes, which clears the indicator.
                                int index = findPosition(s);
                                ivCloud.setVisibility(View.GONE);
                                pgb2.setVisibility(View.VISIBLE);
                                operationGameStateCallback.onReplaceState(s, () -> {
                                    ThreadManager.getInstance().runOnMainThread(() -> {
                                        notifyItemChanged(index);
                                    });
                                });
                            }));
            helper.itemView.setOnClickListener(v -> {
                // The displayed name is passed along, even when it is a generated label. After
                // loading, the fragment is closed only if it still has a parent.
                operationGameStateCallback.onLoadGameState(s, tvName.getText().toString(), () -> ThreadManager.getInstance().runOnMainThread(() -> {
                    if (fragment.getParent() != null) {
                        fragment.close();
                    }
                }));

            });
            // Runs after the visibility reset above, so these rows never show the cloud state
            // area.
            if (!isLogin || s.getId() == -1 || s.isLocalGame()) {
                //未登录、快速存档或本地游戏时隐藏云存档状态
                lyState.setVisibility(View.GONE);
            }
            View btnShare = helper.getView(R.id.btnShare);
            // Sharing is offered for NORMAL and UPLOAD rows other than id -1. finalState is
            // computed even when the cloud area is hidden, so logged-out users still see this
            // button.
            if ((finalState == CLOUD_STATE_NORMAL || finalState == CLOUD_STATE_UPLOAD) && s.getId() != -1) {
                btnShare.setVisibility(View.VISIBLE);
                btnShare.setOnClickListener(v -> {
                    //判断是否登录
                    if (isLogin) {
                        shareState(s);
                    } else {
                        // A logged-out tap opens login. A non-null cookie only sets isLogin, so
                        // the user taps share again to open the dialog.
                        LoginActivity.start(new ILoginCallbackImpl() {
                            @Override
                            public void onLoginComplete(UserCookie userCookie) {
                                if (userCookie == null) {
                                    return;
                                }
                                isLogin = true;
                            }
                        });
                    }

                });
            } else {
                btnShare.setVisibility(View.GONE);
            }
        }

        /**
         * Opens the share dialog with the currently running system. Its result renames the
         * captured entity, then StateManager.shareState sends it with the chosen system and label
         * file or URI.
         */
        private void shareState(StateEntity s) {
            new GameStateShareDialog(getContext(), s, operationGameStateCallback.getCurrentRunningSystem(), (stateName, systemId, labelFile, labelUri) -> {
                // The loading indicator stays up until onSuccess or onFail hides it. Progress
                // reports are ignored here.
                fragment.showLoading();
                s.setStateName(stateName);
                StateManager
                        .shareState(fragment.getActivity(), s, systemId, labelFile, labelUri,
                                new CloudStateListener() {
                                    @Override
                                    public void onSuccess(StateEntity stateEntity) {
                                        fragment.hideLoading();
                                        // Refreshes the fragment's shared list before the toast.
                                        fragment.reloadShare();
                                        ToastUtils.showShortToast(getContext(), "存档分享成功");
                                        stateEntity.setStateName(stateName);
                                    }

                                    @Override
                                    public void onFail() {
                                        fragment.hideLoading();
                                    }

                                    @Override
                                    public void onProgress(int progress) {

                                    }
                                });
            }).show();
        }

        /**
         * Changes the entity's name in memory only; confirmCall handles saving and refreshing and
         * runs only for non-empty input. Empty input shows a toast and keeps the old name.
         */
        private void showInputDialog(StateEntity stateEntity, Runnable confirmCall) {
            new EditTextDialog(getContext(), "修改存档名称", "请输入存档名称", stateEntity.getStateName(), content -> {
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showShortToast(getContext(), "存档名称不能为空");
                    return;
                }
                stateEntity.setStateName(content);
                confirmCall.run();
            }).show();

        }

        /**
         * Compares ids, not object references, because upload and download replace entries with
         * the returned objects. With duplicate ids the first match wins, and -1 means no row
         * matched.
         */
        private int findPosition(StateEntity s) {
            List<StateEntity> data = getData();
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getId() == s.getId()) {
                    return i;
                }
            }
            return -1;
        }
    }
}
