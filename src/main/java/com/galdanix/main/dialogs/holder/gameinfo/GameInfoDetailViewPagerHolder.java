/*
 * A view pager page titled 游戏简介 that shows a game's details. These are the sharer line, a
 * description collapsed to three lines with an expand toggle, a horizontal strip of screenshots
 * that open a previewer, a privacy block that can be shown or hidden, and a download button.
 * onInitData requests fresh details and, on success, replaces data and fills the views found in
 * onInitView, so those views must already exist. The download button is bound right away and
 * tagged with DOWNLOAD_SUB_TAG, and onDestroy unregisters the listeners under that sub tag.
 */
package com.galdanix.main.dialogs.holder.gameinfo;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.entity.LocalMedia;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.holder.BaseViewPagerHolder;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.DownloadProgressListener;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.ArrayList;

public class GameInfoDetailViewPagerHolder extends BaseViewPagerHolder<GameInfo> {

    private View lyPrivacyInfo;
    private View btnCloseAll;
    private View btnShowAll;
    /**
     * The listener's tag is this prefix plus "_" and the game id; onDestroy unregisters by this
     * sub tag.
     */
    private static final String DOWNLOAD_SUB_TAG = "game_detail";
    private Adapter mAdapter;
    private TextView tvUpload;
    private TextView gameInfo_description;
    private TextView toggle_layout;
    DownloadProgressButton mDownloadProgressButton;
    RecyclerView mRecyclerView;
    /**
     * False while the description is collapsed to three lines; each toggle tap flips it.
     */
    private boolean isClicked = false;

    public GameInfoDetailViewPagerHolder(GameInfo gameInfo, Context context) {
        super(gameInfo, context);
    }

    @Override
    public String getTitle() {
        return "游戏简介";
    }

    @Override
    protected void onInitData() {
        API.getInstance().loadGameInfo(data.getDataId(), new ResponseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                // Replaces the object passed to the constructor with the server's full copy, which
                // is then used for all the fields below.
                data = response;
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(data.getShareuser());
                // The sharer name is coloured purple_500 across its full length and set between
                // two pieces of fixed text.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.purple_500)), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvUpload.setText("该游戏来自 ");
                tvUpload.append(spannableStringBuilder);
                tvUpload.append(" 的分享...");
                String description = data.getDescription();
                if (!TextUtils.isEmpty(description)) {
                    gameInfo_description.setText(data.getDescription());
                    gameInfo_description.setMaxLines(3);
                    // Show the expand toggle only when the text needs more than three lines
                    gameInfo_description.post(() -> {
                        if (gameInfo_description.getLineCount() <= 3) {
                            toggle_layout.setVisibility(View.GONE);
                        } else {
                            toggle_layout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    gameInfo_description.setText("该游戏暂无介绍，我们正在努力完善它");
                    // The placeholder needs no toggle, so the toggle is hidden without measuring.
                    toggle_layout.setVisibility(View.GONE);
                }
                mAdapter.setNewData(data.getScreens());
                // The strip is hidden when there are no screens or the first path is empty,
                // although the adapter still holds whatever list was given.
                if (data.getScreens() == null || data.getScreens().isEmpty() || data.getScreens().get(0).isEmpty()) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, message);
            }
        });
        // Runs right after the request is issued, so it uses the data given to the constructor
        // unless the response has already arrived.
        GameListHelper.initDownloadProgressButton(mDownloadProgressButton, mDownloadProgressButton,new DownloadProgressListener(mDownloadProgressButton, DOWNLOAD_SUB_TAG + "_" + data.getGameid(), getContext()), data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this page's download listeners so they stop updating the button once the page is
        // destroyed.
        DownloadListener.getInstance().unregisterAllDownloadListenerWithSubTag(DOWNLOAD_SUB_TAG);
    }

    @Override
    protected void onInitListener() {
        btnShowAll.setOnClickListener(view -> {
            // Show-all reveals the block and hides itself with INVISIBLE, which keeps its space;
            // close uses GONE for the block and shows the button again.
            lyPrivacyInfo.setVisibility(View.VISIBLE);
            btnShowAll.setVisibility(View.INVISIBLE);
        });
        btnCloseAll.setOnClickListener(view -> {
            lyPrivacyInfo.setVisibility(View.GONE);
            btnShowAll.setVisibility(View.VISIBLE);
        });
        toggle_layout.setOnClickListener(view -> {
            // Expanding sets maxLines to Integer.MAX_VALUE and the label to 收起; collapsing returns
            // to 3 lines and the label 展开.
            if (isClicked) {
                toggle_layout.setText("展开");
                gameInfo_description.setMaxLines(3);
            } else {
                gameInfo_description.setMaxLines(Integer.MAX_VALUE);
                toggle_layout.setText("收起");
            }
            isClicked = !isClicked;
        });
    }

    @Override
    protected void onInitView(View view) {
        btnCloseAll = findViewById(R.id.btnCloseAll);
        lyPrivacyInfo = findViewById(R.id.lyPrivacyInfo);
        btnShowAll = findViewById(R.id.btnShowAll);
        mDownloadProgressButton = view.findViewById(R.id.mDownloadProgressButton);
        tvUpload = view.findViewById(R.id.tvUpload);
        gameInfo_description = view.findViewById(R.id.gameInfo_description);
        toggle_layout = view.findViewById(R.id.toggle_layout);
        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        // Screenshots scroll sideways in one row.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        mAdapter = new Adapter();
        mAdapter.bindToRecyclerView(mRecyclerView);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_game_info_detail_holder;
    }

    public class Adapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_game_detail_image);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            // The position captured at bind time is the index the previewer opens at; tapping the
            // third image opens index 2.
            int currentPostion = helper.getBindingAdapterPosition();
            ImageView mTvImage = helper.getView(R.id.ivImage);
            String cosUrl = API.getInstance().getCosUrl(item);
            GlideImageUtils.loadImageFromInternetRound(mContext, cosUrl, mTvImage, 6);
            mTvImage.setOnClickListener(view -> {
                // The previewer receives every screenshot as a LocalMedia with its full URL, not
                // only the tapped one.
                ArrayList<LocalMedia> localMedias = new ArrayList<>();
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    LocalMedia localMedia = new LocalMedia();
                    localMedia.setPath(API.getInstance().getCosUrl(mAdapter.getData().get(i)));
                    localMedias.add(localMedia);
                }
                // Opens from the application's current activity rather than from this holder's
                // context.
                ImageSelectUtils.previewImage(BaseApplication.getInstance().getCurrentActivity(), currentPostion, localMedias);
            });
        }
    }
}
