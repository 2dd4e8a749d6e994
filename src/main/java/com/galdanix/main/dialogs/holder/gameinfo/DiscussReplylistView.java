/*
 * A sliding panel that shows one discussion post in a header, pages its replies into a
 * RecyclerView, and has an input box for posting a reply. initData must run before any load or
 * send, because both read the stored post and game id; it fills the header, clears the list and
 * loads page 1. loadDiscussReplyList appends each page and advances mCurrentPageIndex, and it tags
 * every request with mLoadRequestId so only the newest response is applied. replyType and
 * replyToId decide whether a send replies to the post or to one reply: tapping a reply's icon sets
 * them, and hiding the keyboard resets them.
 */
package com.galdanix.main.dialogs.holder.gameinfo;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.entitys.GameDiscussChildItem;
import com.galdanix.main.entitys.GameDiscussItem;
import com.galdanix.main.utils.DateUtil;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.List;

public class DiscussReplylistView extends FrameLayout {
    private ImageView mHeaderImg;
    private TextView tvName;
    private TextView tvContent;
    private TextView tvDateTime;

    private EditText edCommit;
    private View btnSend;
    /**
     * "2" is sent while replying to the post itself; a reply row's icon switches it to "3", and
     * onKeyboardChange restores "2".
     */
    private String replyType = "2";
    /**
     * Null unless a reply row's icon was tapped, in which case it holds that reply's open id.
     */
    private String replyToId = null;//回复人id
    private GameDiscussItem mGameDiscussItem;
    private String mGameDataId;
    private RecyclerView rvReplylist;
    private Adapter mAdapter;
    private int mCurrentPageIndex = 1;//当前加载的页面index
    private int mPageSize = 12;//每页加载的数量
    /**
     * Incremented on every load; each callback compares its captured copy with this value and
     * drops the result of any request that has since been replaced.
     */
    private int mLoadRequestId = 0;

    public DiscussReplylistView(Context context) {
        this(context, null);
    }

    public DiscussReplylistView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscussReplylistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_discuss_replylist, this, true);
        // The views must be looked up before onInitListener attaches listeners to them, so the
        // order of these two calls matters.
        onInitView();
        onInitListener();
    }

    private void onInitListener() {
        btnSend.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                String comment = edCommit.getText().toString();
                // Only an exactly empty string is rejected; text made only of spaces is still
                // sent.
                if (comment.isEmpty()) {
                    return;
                }
                // Expects the view to live in a BaseActivity; any other context throws
                // ClassCastException on this cast.
                BaseActivity activity = (BaseActivity) getContext();
                activity.showLoading("正在发表评论");
                // The replyType and replyToId values at the moment of the click decide whether the
                // comment targets the post or a single reply.
                API.getInstance().commentGame(replyType, comment, mGameDataId, mGameDiscussItem.getId(), replyToId, new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        activity.hideLoading();
                        // The server answers with a boolean as text. Only "true", in any letter
                        // case, reloads the list from page 1, but the input is cleared either way.
                        if (Boolean.parseBoolean(response)) {
                            // Clearing the data and disabling load-more before the reload stops
                            // the old pages from being kept in front of the fresh page 1.
                            mAdapter.setNewData(null);
                            mAdapter.setEnableLoadMore(false);
                            mCurrentPageIndex = 1;
                            loadDiscussReplyList();
                        }
                        edCommit.setText("");
                    }

                    @Override
                    public void onError(String message) {
                        activity.hideLoading();
                        ToastUtils.showShortToast(getContext(), message);
                    }
                });
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                close();
            }
        });
    }

    private void onInitView() {
        btnSend = findViewById(R.id.btnSend);
        edCommit = findViewById(R.id.edCommit);
        rvReplylist = findViewById(R.id.rvReplylist);
        rvReplylist.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new Adapter();
        mAdapter.bindToRecyclerView(rvReplylist);
        mAdapter.setEnableLoadMore(false);
        // Inflated without a parent, so it is attached only through setHeaderView.
        View headView = LayoutInflater.from(getContext()).inflate(R.layout.view_discuss_replylist_header, null, false);
        initHeadView(headView);
        mAdapter.setHeaderView(headView);
        // Load-more reuses the same loader, which reads mCurrentPageIndex; each non-empty page
        // advances it.
        mAdapter.setOnLoadMoreListener(this::loadDiscussReplyList, rvReplylist);
    }

    private void initHeadView(View headView) {
        mHeaderImg = headView.findViewById(R.id.mHeaderImg);
        tvName = headView.findViewById(R.id.tvName);
        tvContent = headView.findViewById(R.id.tvContent);
        tvDateTime = headView.findViewById(R.id.tvDateTime);
    }

    private void close() {
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(300);
        transition.setInterpolator(new AccelerateInterpolator());
        // The delayed transition must begin before removeView so that the removal animates as a
        // 300 ms slide toward the bottom; the view must have a ViewGroup parent.
        TransitionManager.beginDelayedTransition((ViewGroup) getParent(), transition);
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(this);
    }

    public void initData(GameDiscussItem gameDiscussItem, String mGameDataId) {
        // Without a head image path the loader is not called, so the header keeps any image it
        // showed before.
        if (!TextUtils.isEmpty(gameDiscussItem.getHeadImg()))
            GlideImageUtils.loadHeadImage(getContext(), API.getInstance().getCosUrl(gameDiscussItem.getHeadImg()), mHeaderImg);
        tvName.setText(gameDiscussItem.getNickName());
        tvContent.setText(gameDiscussItem.getContent());
        tvDateTime.setText(DateUtil.formatDateTimeForDisplay(gameDiscussItem.getCreateTime()));
        mAdapter.setNewData(null);
        // The item and game id stored here are read by every later load and send.
        this.mGameDiscussItem = gameDiscussItem;
        this.mGameDataId = mGameDataId;
        mAdapter.setEnableLoadMore(false);
        mCurrentPageIndex = 1;
        loadDiscussReplyList();
    }

    private void loadDiscussReplyList() {
        // Capturing the incremented id means that a late response, for example from request 3
        // arriving after request 4 started, is ignored.
        final int requestId = ++mLoadRequestId;
        API.getInstance().commentOnCommentList(mCurrentPageIndex, mPageSize, mGameDiscussItem.getId(), new ResponseCallback<List<GameDiscussChildItem>>() {
            @Override
            public void onSuccess(List<GameDiscussChildItem> response) {
                if (requestId != mLoadRequestId) {
                    return;
                }
                // A null or empty page turns load-more off and leaves the page index unchanged.
                if (response == null || response.isEmpty()) {
                    mAdapter.setEnableLoadMore(false);
                } else {
                    mAdapter.addData(response);
                    // A full page keeps load-more on. With mPageSize 12, a response of 12 items
                    // enables it and page 2 is requested next; a response of 5 items disables it.
                    mAdapter.setEnableLoadMore(response.size() >= mPageSize);
                    // The index advances only on a non-empty page, so a failed load requests the
                    // same page again next time.
                    mCurrentPageIndex += 1;
                }
                // Ends the adapter's loading state, whatever the outcome, so the load-more
                // listener can fire again.
                mAdapter.loadMoreComplete();
            }

            @Override
            public void onError(String message) {
                if (requestId != mLoadRequestId) {
                    return;
                }
                ToastUtils.showShortToast(getContext(), message);
                mAdapter.loadMoreComplete();
            }
        });
    }

    /**
     * Only the keyboard hiding matters here: it drops any reply target and clears the input, so
     * the next send goes to the post with type "2".
     */
    public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
        if(isPopup){
            return;
        }
        this.replyType = "2";
        this.replyToId = null;
        edCommit.setHint("别观望，加入讨论吧...");
        edCommit.setText("");
        edCommit.clearFocus();
    }


    private class Adapter extends BaseQuickAdapter<GameDiscussChildItem, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_game_discuss_child);
        }

        @Override
        protected void convert(BaseViewHolder helper, GameDiscussChildItem item) {
            ImageView imgHeader = helper.getView(R.id.mHeaderImg);
            if (!TextUtils.isEmpty(item.getHeadImg()))
                GlideImageUtils.loadHeadImage(mContext, API.getInstance().getCosUrl(item.getHeadImg()), imgHeader);
            else
                GlideImageUtils.loadHeadImage(mContext, null, imgHeader);
            helper.<TextView>getView(R.id.tvName).setText(item.getNickName());
            TextView tvContent = helper.<TextView>getView(R.id.tvContent);
            String mContent = item.getContent();
            if (!TextUtils.isEmpty(item.getToNickName())) {
                String toName = "@" + item.getToNickName();
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append("回复 ");
                spannableStringBuilder.append(toName);
                spannableStringBuilder.append(" : ");
                spannableStringBuilder.append(item.getContent());
                // The span starts at index 3, right after the three-character prefix "回复 ", and
                // covers toName. For a toName of "@abc" (4 characters), it colours indices 3 to 7.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0381FE")), 3, 3 + toName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvContent.setText(spannableStringBuilder);
            } else {
                tvContent.setText(mContent);
            }
            helper.<TextView>getView(R.id.tvDateTime).setText(DateUtil.formatDateTimeForDisplay(item.getCreateTime()));

            helper.getView(R.id.ivReply).setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View view) {
                    replyType = "3";
                    // Points the next send at this reply's author with type "3", until the
                    // keyboard hides.
                    replyToId = item.getOpenId();
                    edCommit.setHint("回复 " + item.getNickName() + ": ");
                    showKeyboard();
                }

            });
        }
    }

    /**
     * Focus is requested at once, but showSoftInput is posted to the view's queue so it runs
     * later. If there is no InputMethodManager, the keyboard is simply not shown.
     */
    public void showKeyboard() {
        edCommit.requestFocus();
        edCommit.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm == null){
                return;
            }
            imm.showSoftInput(edCommit, InputMethodManager.SHOW_IMPLICIT);
        });
    }
}
