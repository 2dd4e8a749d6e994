/*
 * Shows a paged list of save states that other users shared for one game, under a banner ad, and
 * lets the user rate or download each entry. onInitData starts the first page load and the banner,
 * and the adapter's load-more callback fetches later pages using the pageIndex and pageSize fields
 * kept between calls. A row's import button leads to a tips dialog, a local duplicate check, an ad
 * activity that must return RESULT_OK, and then a download that updates the row's progress bars
 * and finally refreshes the row and the owning fragment. Like and dislike taps post a rating and
 * then update the counts in memory.
 */
package com.galdanix.main.fragments.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabaseHelper;
import com.galdanix.main.entitys.CloudStateListener;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.StateShareInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DateUtil;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.GroMoreAdHelper;
import com.galdanix.main.utils.GroMoreMultiProcessAdHelperActivity;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.ProgressBar;

import java.util.List;

public class GameStateHolderShare extends GameBaseHolder {

    /**
     * Created in onInitView; loadData's callbacks use it, so onInitView has to run before
     * onInitData.
     */
    private Adapter mAdapter;

    private final String gameId;
    /**
     * Page number asked for next: set to 1 on refresh and advanced by one after each response with
     * non-null data.
     */
    private int pageIndex;
    /**
     * Set only when refreshing, then reused as the page size and as the threshold that detects the
     * last page.
     */
    private int pageSize;

    /**
     * Banner ad currently shown; a replaced ad is destroyed before the field is overwritten, and
     * the last one is destroyed in onDestroy.
     */
    private TTNativeExpressAd ttad;
    private FrameLayout expressContainer;
    /**
     * Only the fragment constructor sets this; with the Context constructor it stays null, and a
     * finished download then reloads no local list.
     */
    private GameStateFragment fragment;

    public GameStateHolderShare(Context context, String gameId) {
        super(context);
        this.gameId = gameId;
    }

    public GameStateHolderShare(GameStateFragment fragment, String gameId) {
        super(fragment.getContext());
        this.fragment = fragment;
        this.gameId = gameId;
    }

    @Override
    public String getTitle() {
        return "网友分享";
    }

    @Override
    protected void onInitView(View root) {
        expressContainer = (FrameLayout) findViewById(R.id.expressContainer);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter();
        View mEmptyView = LayoutInflater.from(mContext).inflate(R.layout.view_list_empty, null, false);
        mAdapter.setEmptyView(mEmptyView);
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.setOnLoadMoreListener(() -> loadData(false), mRecyclerView);
        mAdapter.enableLoadMoreEndClick(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_game_info_cheats_holder;
    }

    @Override
    protected void onInitListener() {

    }

    @Override
    public void onInitData() {
        loadData(true);
        loadBannerAd();
    }

    /**
     * The banner is requested 32 dp narrower than the container and 55 dp high, both converted to
     * pixels; for example, if 32 dp converts to 96 px, a 1080 px container gives a 984 px width.
     */
    private void loadBannerAd() {
        String processName = BaseApplication.getInstance().getCurrentProcessName();
        // no banner inside the game process
        if (!"com.galdanix.main:game".equals(processName)) {
            // Before the first layout pass the container measures 0 by 0, so loading is put off
            // until a size exists.
            if (expressContainer.getWidth() > 0 && expressContainer.getHeight() > 0) {
                GroMoreAdHelper.getInstance(getContext()).loadBannerAd(2, expressContainer, expressContainer.getWidth() - DpPxConvertUtil.dip2px(getContext(), 32f), DpPxConvertUtil.dip2px(getContext(), 55f), t -> {
                    if (ttad != null)
                        ttad.destroy();
                    ttad = t;
                }, null);
            } else {
                // wait for layout so the container has a size
                expressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Global layout events fire again on every relayout, so the listener
                        // removes itself first and the ad is requested only once.
                        expressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        GroMoreAdHelper.getInstance(getContext()).loadBannerAd(2, expressContainer, expressContainer.getWidth() - DpPxConvertUtil.dip2px(getContext(), 32f), DpPxConvertUtil.dip2px(getContext(), 55f), t -> {
                            if (ttad != null)
                                ttad.destroy();
                            ttad = t;
                        }, null);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ttad != null)
            ttad.destroy();
    }

    /**
     * A refresh restarts at page 1 and replaces the list, while a load-more continues from the
     * stored pageIndex and appends.
     */
    private void loadData(boolean refresh) {
        if (refresh) {
            pageIndex = 1;
            pageSize = 20;
        }
        UserCookie userCookie = UserCookie.load();
        // A logged-out user has no cookie, so null is sent as the open id.
        String openId = userCookie == null ? null : userCookie.getUser().getOpenId();
        API.getInstance().getShareStateList(gameId, pageIndex, pageSize, openId, new ResponseCallback<List<StateShareInfo>>() {
            @Override
            public void onSuccess(List<StateShareInfo> data) {
                // Clears the loading footer before anything else, so a null response does not
                // leave the spinner running.
                mAdapter.loadMoreComplete();
                // On null data the list and pageIndex stay unchanged, so the next load-more asks
                // for the same page again.
                if (data != null) {
                    if (refresh)
                        mAdapter.setNewData(data);
                    else
                        mAdapter.addData(data);
                    pageIndex++;
                    // A short page marks the end: with a page size of 20, a reply of 7 items stops
                    // load-more, while a full last page of 20 costs one more request that comes
                    // back shorter.
                    if (data.size() < pageSize) {
                        mAdapter.loadMoreEnd(true);
                    }
                }
            }

            @Override
            public void onError(String errMsg) {
                // pageIndex is not advanced on error, so a retry requests the same page.
                mAdapter.loadMoreFail();
            }
        });
    }

    private class Adapter extends BaseQuickAdapter<StateShareInfo, BaseViewHolder> {
        /**
         * Default tint taken from the first row that is bound; every bind resets both icons to it
         * before a vote is marked, because recycled rows would otherwise keep the purple tint of
         * an earlier item.
         */
        private ColorStateList imageTintList;

        public Adapter() {
            super(R.layout.item_game_dialog_share_state);
        }

        @Override
        protected void convert(BaseViewHolder helper, StateShareInfo item) {
            ImageView mHeaderImg = helper.getView(R.id.mHeaderImg);
            // The stored head image path is turned into a full URL by getCosUrl before loading.
            String url = API.getInstance().getCosUrl(item.getHeadImg());
            GlideImageUtils.loadHeadImage(mContext, url, mHeaderImg);
            helper.<TextView>getView(R.id.tvName).setText(item.getNickName());
            helper.<TextView>getView(R.id.tvGood).setText(String.valueOf(item.getGood()));
            helper.<TextView>getView(R.id.tvDesc).setText(item.getStateDesc());
            helper.<TextView>getView(R.id.tvBad).setText(String.valueOf(item.getBad()));
            ImageView ivGood = helper.getView(R.id.ivGood);
            ImageView ivBad = helper.getView(R.id.ivBad);
            if (imageTintList == null)
                imageTintList = ivGood.getImageTintList();
            ivGood.setImageTintList(imageTintList);
            ivBad.setImageTintList(imageTintList);
            ImageView ivCore = helper.getView(R.id.ivCore);
            EmuSystem emuSystem = EmuSystemManager.getInstance().getEmuSystemByCoreName(item.getCoreName());
            // The system's icon name is looked up as a mipmap resource at run time; getIdentifier
            // returns 0 when no such resource exists.
            int iconRes = mContext.getResources().getIdentifier(emuSystem.getIcon(), "mipmap", mContext.getPackageName());
            ivCore.setImageResource(iconRes);
            // Type 0 means this user has not voted, type 1 tints the like icon, and any other
            // value tints the dislike icon; commentShareState stores 1 or 2.
            if (item.getType() != 0) {
                if (item.getType() == 1) {
                    ivGood.setImageTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.purple_500)));
                } else {
                    ivBad.setImageTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.purple_500)));
                }
            }
            helper.getView(R.id.lyGood).setOnClickListener(v -> commentShareState(item, 1));
            helper.getView(R.id.lyBad).setOnClickListener(v -> commentShareState(item, 2));

            ImageView mIcon = helper.getView(R.id.ivIcon);
            // The preview image URL is the archive URL with ".zip" replaced by ".png", so
            // ".../s1.zip" gives ".../s1.png"; it is used only when a file name is present.
            if (!TextUtils.isEmpty(item.getFileName())) {
                String url1 = item.getUrl().replace(".zip", ".png");
                GlideImageUtils.loadImageFromInternetRound(mContext, url1, mIcon, 2);
            } else {
                mIcon.setImageDrawable(null);
            }
            TextView tvStateName = helper.getView(R.id.tvStateName);
            if (TextUtils.isEmpty(item.getStateName()))
                tvStateName.setText("分享存档");
            else
                tvStateName.setText(item.getStateName());
            helper.<TextView>getView(R.id.tvDate).setText(DateUtil.formatDateTimeForDisplay(item.getCreateTime()));
            // Every bind hides both progress bars and shows the import button, so the
            // notifyItemChanged calls in the download callbacks put the row back to its idle look.
            ProgressBar pgb1 = helper.getView(R.id.pgb1);
            pgb1.setMode(7);
            pgb1.setVisibility(View.GONE);
            ProgressBar pgb2 = helper.getView(R.id.pgb2);
            pgb2.setVisibility(View.GONE);
            View btnImport = helper.getView(R.id.btnImport);
            btnImport.setVisibility(View.VISIBLE);
            // Import first asks for confirmation in a tips dialog, and the download flow starts
            // only when the confirm action runs.
            btnImport.setOnClickListener(v -> {
                DialogUtils.showTipsDialog(v.getContext(),
                        ResourcesManager.getString(getContext(), R.string.dialog_hint_title),
                        "观看广告免费下载存档",
                        null,
                        () -> {
                            doStateImport(btnImport, pgb1, pgb2, item);
                        });
            });
        }

        /**
         * Casts the holder's context to BaseActivity and launches the ad activity for a result;
         * the runnable runs only on RESULT_OK, and a null result or any other code shows a failure
         * toast instead.
         */
        public void showAdSupport(Runnable runnable) {
            ((BaseActivity) getContext()).getActivityLauncher(it -> {
                if (it == null || it.getResultCode() != Activity.RESULT_OK) {
                    ToastUtils.showShortToast(getContext(), "加载广告失败,请重试!");
                } else {
                    runnable.run();
                }
            }).launch(new Intent(getContext(), GroMoreMultiProcessAdHelperActivity.class));
        }

        private void doStateImport(View btnImport, ProgressBar pgb1, ProgressBar pgb2, StateShareInfo item) {
            // A local state with the same game id and creation time counts as already imported, so
            // no ad is shown and nothing is downloaded again.
            int count = GameInfoDatabaseHelper.getStateCount(mContext, item.getGameId(), item.getCreateTime());
            if (count > 0) {
                ToastUtils.showShortToast(getContext(), "存档已存在");
                return;
            }
            showAdSupport(() -> {
                btnImport.setVisibility(View.GONE);
                // pgb2 stays visible from the start until the first progress report, which swaps
                // it for pgb1.
                pgb2.setVisibility(View.VISIBLE);
                StateEntity stateEntity = item.parseEntity();
                StateManager.startDownload(getRecyclerView().getContext(), stateEntity, new CloudStateListener() {
                    @Override
                    public void onSuccess(StateEntity stateEntity) {
                        // Each download callback posts its work to the main thread, so view
                        // updates run there whichever thread reports.
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            // The row is found again by id rather than by the position at tap
                            // time, because a refresh or appended page may have moved it.
                            int position = findPosition(item);
                            notifyItemChanged(position);
                            ToastUtils.showShortToast(getContext(), "存档下载成功");
                            // Lets the owning fragment pick up the newly saved state in its local
                            // list.
                            if (fragment != null)
                                fragment.reloadLocal();
                        });
                    }

                    @Override
                    public void onFail() {
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            int position = findPosition(item);
                            notifyItemChanged(position);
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
            });
        }

        /**
         * Linear scan that matches by id and falls back to position 0 when no entry matches.
         */
        private int findPosition(StateShareInfo item) {
            List<StateShareInfo> data = getData();
            for (int i = 0; i < data.size(); i++) {
                StateShareInfo e = data.get(i);
                if (e.getId().equals(item.getId())) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Posts a vote of 1 for like or 2 for dislike; on success it updates the item in memory
         * instead of fetching it again, so a good count of 4 becomes 5, the matching icon is
         * tinted on the next bind, and every row is redrawn.
         */
        private void commentShareState(StateShareInfo item, int type) {
            UserCookie userCookie = UserCookie.load();
            String openId = userCookie == null ? null : userCookie.getUser().getOpenId();
            API.getInstance().commentShareState(item.getId(), type, openId, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    ToastUtils.showShortToast(GameStateHolderShare.this.getContext(), "操作成功");
                    item.setType(type);
                    if (type == 1)
                        item.setGood(item.getGood() + 1);
                    if (type == 2)
                        item.setBad(item.getBad() + 1);
                    notifyDataSetChanged();
                }

                @Override
                public void onError(String errMsg) {
                    ToastUtils.showShortToast(GameStateHolderShare.this.getContext(), "操作失败");
                }
            });
        }
    }
}
