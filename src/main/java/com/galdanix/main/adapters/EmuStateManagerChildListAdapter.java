/*
 * Binds save-state rows showing a snapshot, name and date, plus a cloud control when the user is
 * logged in and the game is not local. Subclasses supply the reactions to row clicks and delete
 * clicks through the two abstract hooks. The cloud icon's action depends on a state derived from
 * the web id and the data path: upload, download, or cancel the cloud copy. Each action swaps the
 * icon for a progress bar. On success the affected row is found again by id and refreshed; on
 * failure the position captured at bind time is rebound. The login flag is read only while
 * binding, so setIsLogin affects rows when they are next bound.
 */
package com.galdanix.main.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.CloudStateListener;
import com.galdanix.main.entitys.StateEntity;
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
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class EmuStateManagerChildListAdapter extends BaseQuickAdapter<StateEntity, BaseViewHolder> {

    /**
     * One formatter serves every row, turning the state's millisecond date into year/month/day and
     * 24-hour time in the default time zone.
     */
    final SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private boolean isLogin;

    public void setIsLogin(boolean b) {
        this.isLogin = b;
    }
    private final BaseActivity activity;
    //云存档状态
    public final static int CLOUD_STATE_NORMAL = 0x00000001;//正常
    public final static int CLOUD_STATE_UPLOAD = 0x00000002;//上传
    public final static int CLOUD_STATE_DOWNLOAD = 0x00000003;//下载

    public EmuStateManagerChildListAdapter(BaseActivity activity, boolean isLogin) {
        super(R.layout.item_emu_state_manager_child);
        this.activity = activity;
        this.isLogin = isLogin;
    }

    @Override
    protected void convert(BaseViewHolder helper, StateEntity item) {
        // Captured at bind time. The failure callbacks below rebind this position; the success
        // callbacks look the item up again, since the list may have changed in between.
        final int currentPosition = helper.getBindingAdapterPosition();
        final ImageView ivStateSnapshot = helper.getView(R.id.ivIcon);
        if (!TextUtils.isEmpty(item.getImg())) {
            // A snapshot path starting with "http" is loaded from the network, and anything else
            // is treated as a local file. Both loads pass the same rounding argument, 2.
            if (item.getImg().startsWith("http")){
                GlideImageUtils.loadImageFromInternetRound(mContext, item.getImg(), ivStateSnapshot, 2);
            }else {
                GlideImageUtils.loadImageFromLocalRound(mContext, new File(item.getImg()), ivStateSnapshot, 2);
            }
        } else {
            // Clearing the drawable stops a recycled row from showing the previous item's
            // snapshot.
            ivStateSnapshot.setImageDrawable(null);
        }
        TextView tvStateName = helper.getView(R.id.tvName);
        if (TextUtils.isEmpty(item.getStateName())) {
            // Unnamed states with id -1 are labelled "快速存档" (quick save); other unnamed states are
            // labelled "存档" (save).
            if (item.getId() == -1) {
                tvStateName.setText("快速存档");
            } else {
                tvStateName.setText("存档");
            }
        } else {
            tvStateName.setText(item.getStateName());
        }
        final TextView tvTime = helper.getView(R.id.tvDate);
        Date date = new Date(item.getDate());
        tvTime.setText(sf.format(date));
        helper.itemView.setOnClickListener(v -> onItemClick(item));
        helper.getView(R.id.btnDelete).setOnClickListener(v -> onDelete(item));
        final ImageView ivCloud = helper.getView(R.id.ivCloud);
        View lyState = helper.getView(R.id.lyState);
        // Without login, or for a local game, the whole state layout is hidden and no cloud
        // listener is set.
        if (isLogin && !item.isLocalGame()) {
            lyState.setVisibility(View.VISIBLE);
            ivCloud.setVisibility(View.VISIBLE);
            int type = CLOUD_STATE_NORMAL;
            // No web id means the state is not in the cloud yet, so the action is upload. A web id
            // with data starting with "http" means the cloud copy is not local yet, so the action
            // is download. Otherwise the state is synced.
            if (TextUtils.isEmpty(item.getWebId())) {
                type = CLOUD_STATE_UPLOAD;
            } else {
                if (item.getData().startsWith("http")) {
                    type = CLOUD_STATE_DOWNLOAD;
                } else {
                    type = CLOUD_STATE_NORMAL;
                }
            }
            switch (type) {
                case CLOUD_STATE_NORMAL:
                    ivCloud.setImageResource(R.mipmap.ic_cloud);
                    break;
                case CLOUD_STATE_DOWNLOAD:
                    ivCloud.setImageResource(R.mipmap.ic_cloud_download);
                    break;
                case CLOUD_STATE_UPLOAD:
                    ivCloud.setImageResource(R.mipmap.ic_cloud_upload);
                    break;
            }
            final ProgressBar pgb1 = helper.getView(R.id.pgb1);
            pgb1.setMode(7);
            // Both progress bars are hidden on every bind, so a rebind after success or failure
            // brings back the plain icon.
            pgb1.setVisibility(View.GONE);
            final ProgressBar pgb2 = helper.getView(R.id.pgb2);
            pgb2.setVisibility(View.GONE);

            // The lambda below needs an effectively final copy because type is reassigned above.
            int tempType = type;
            ivCloud.setOnClickListener(v -> {
                switch (tempType) {
                    case CLOUD_STATE_UPLOAD:
                        // Upload is refused when StateManager reports the cloud limit has been
                        // reached; the dialog text states a maximum of five.
                        if (StateManager.isMaxStateCount(mContext)) {
                            DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                    "当前最多支持5个云存档,您可以尝试删除一些不用的存档或等待后续开放更多的存档位置!", null, null);
                            return;
                        }
                        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                "您是否要将此存档同步到云端？",
                                null, () -> {
                                    // pgb2 shows until the first progress report, which swaps it
                                    // for pgb1 with a percentage.
                                    ivCloud.setVisibility(View.GONE);
                                    pgb2.setVisibility(View.VISIBLE);
                                    StateManager.uploadState(activity, item, new CloudStateListener() {
                                        @Override
                                        public void onSuccess(StateEntity stateEntity) {
                                            // The row is located by id because the list may have
                                            // been reloaded during the upload. It is replaced with
                                            // the returned entity, and nothing happens if the
                                            // state is gone.
                                            int pos = positionOf(item);
                                            if (pos < 0) return;
                                            getData().set(pos,stateEntity);
                                            notifyItemChanged(pos);
                                        }

                                        @Override
                                        public void onFail() {
                                            notifyItemChanged(currentPosition);
                                        }

                                        @Override
                                        public void onProgress(int progress) {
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
                        // Download callbacks post to the main thread before they touch views or
                        // the list.
                        StateManager.startDownload(getRecyclerView().getContext(), item, new CloudStateListener() {
                            @Override
                            public void onSuccess(StateEntity stateEntity) {
                                ThreadManager.getInstance().runOnMainThread(() -> {
                                    int pos = positionOf(item);
                                    if (pos < 0) return;
                                    getData().set(pos,stateEntity);
                                    notifyItemChanged(pos);
                                });
                            }

                            @Override
                            public void onFail() {
                                ThreadManager.getInstance().runOnMainThread(() -> {
                                    ToastUtils.showShortToast(mContext, "下载云存档失败，请重试");
                                    notifyItemChanged(currentPosition);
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
                    case CLOUD_STATE_NORMAL:
                        DialogUtils.showTipsDialog(mContext, ResourcesManager.getString(mContext, R.string.dialog_hint_title),
                                "您是否要取消此云存档？",
                                null, () -> {
                                    pgb2.setVisibility(View.VISIBLE);
                                    ivCloud.setVisibility(View.GONE);
                                    // On success the list entry's web id is cleared and saved to
                                    // the database. The row then rebinds with an empty web id and
                                    // shows the upload icon again.
                                    API.getInstance().deleteState(item.getWebId(), new ResponseCallback<String>() {
                                        @Override
                                        public void onSuccess(String response) {
                                            int pos = positionOf(item);
                                            if (pos < 0) return;
                                            StateEntity t = getData().get(pos);
                                            t.setWebId(null);
                                            GameInfoDatabase.getInstance(mContext).getGameStateListDao().updateGameStateInfo(t);
                                            notifyItemChanged(pos);
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            // The server's error message is appended to the toast,
                                            // and the row is rebound to restore the icon.
                                            ToastUtils.showShortToast(mContext, "云存档关闭失败," + msg);
                                            notifyItemChanged(currentPosition);
                                        }
                                    });
                                });
                        break;
                    default:
                        break;
                }
            });
        } else {
            lyState.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the row itself is clicked.
     */
    public abstract void onItemClick(StateEntity stateEntity);

    /**
     * Called from the row's delete button; the subclass decides what deletion means.
     */
    public abstract void onDelete(StateEntity stateEntity);

    /**
     * Row of the state with this id, or -1; a reload puts new objects in the list.
     */
    private int positionOf(StateEntity state) {
        // Linear scan by id; when ids repeat, the first match wins.
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).getId() == state.getId()) {
                return i;
            }
        }
        return -1;
    }

}
