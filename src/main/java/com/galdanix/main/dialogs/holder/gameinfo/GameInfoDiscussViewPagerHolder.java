/*
 * Shows one game's comments as a paged list, with a banner ad and an input box for posting a new
 * comment. onInitView binds the views and the adapter, and onInitData and onInitListener then use
 * those fields, so onInitView has to run first. Load-more and refresh both go through loadData,
 * which shares the page counters and a request id so that only the newest response changes the
 * adapter. Tapping a comment slides a reply panel over this view. Sending checks the content and a
 * sliding-window rate limit before calling the API, and a successful post refreshes the list.
 */
package com.galdanix.main.dialogs.holder.gameinfo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.OnKeyboardListener;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.dialogs.holder.BaseViewPagerHolder;
import com.galdanix.main.dialogs.holder.gameinfo.adapter.GameDiscussAdapter;
import com.galdanix.main.entitys.GameDiscussChildItem;
import com.galdanix.main.entitys.GameDiscussItem;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.GroMoreAdHelper;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameInfoDiscussViewPagerHolder extends BaseViewPagerHolder<GameInfo> implements TextView.OnEditorActionListener{
    /**
     * Next page to request, starting at 1; it advances only after a page arrives with non-null
     * data.
     */
    private int pageIndex=1;
    private int PageSize=10;
    /**
     * Raised by each loadData call; callbacks compare it with the id they captured, so a response
     * that arrives after a newer request is dropped.
     */
    private int loadRequestId=0;
    private RecyclerView mRecyclerView;
    private GameDiscussAdapter mGameDiscussAdapter;
    private EditText edCommit;
    private FrameLayout expressContainer;
    /**
     * The banner ad now on screen; it is destroyed when a new one replaces it and in onDestroy.
     */
    private TTNativeExpressAd ttad;
    // 发送频率限制：60秒内最多发送3次
    private static final int RATE_LIMIT_COUNT = 3;
    private static final long RATE_LIMIT_WINDOW_MS = 60_000;
    /**
     * Times of accepted sends, oldest first, because entries are only ever appended with the
     * current time.
     */
    private final Deque<Long> sendTimestamps = new ArrayDeque<>();

    public GameInfoDiscussViewPagerHolder(GameInfo data, Context mContext){
        super(data,mContext);
    }

    @Override
    public String getTitle() {
        return "游戏评论";
    }

    @Override
    protected void onInitData() {
        // The first page and the ad load independently; neither waits for the other.
        loadData(true);
        loadBannerAd();
    }

    private void loadBannerAd() {
        // The ad size needs the container width, so a container not yet laid out waits for its
        // first layout. For example, 1080 px wide at 3x density gives 1080 - 96 = 984 px by 165
        // px.
        if (expressContainer.getWidth() > 0 && expressContainer.getHeight() > 0) {
            GroMoreAdHelper.getInstance(getContext()).loadBannerAd(1, expressContainer,
                    expressContainer.getWidth() - DpPxConvertUtil.dip2px(getContext(), 32),
                    DpPxConvertUtil.dip2px(getContext(), 55), ttNativeExpressAd -> {
                        // The previous ad is destroyed before it is overwritten, so only one is
                        // held.
                        if (this.ttad != null) {
                            this.ttad.destroy();
                        }
                        this.ttad = ttNativeExpressAd;
                    }, null);
        } else {
            expressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Global layout fires again and again, so the listener removes itself first
                    // and the ad is requested only once.
                    expressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    GroMoreAdHelper.getInstance(getContext()).loadBannerAd(1, expressContainer,
                            expressContainer.getWidth() - DpPxConvertUtil.dip2px(getContext(), 32),
                            DpPxConvertUtil.dip2px(getContext(), 55), ttNativeExpressAd -> {
                                if (GameInfoDiscussViewPagerHolder.this.ttad != null) {
                                    GameInfoDiscussViewPagerHolder.this.ttad.destroy();
                                }
                                GameInfoDiscussViewPagerHolder.this.ttad = ttNativeExpressAd;
                            }, null);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last ad; earlier ones were already destroyed when they were replaced.
        if (ttad != null) {
            ttad.destroy();
        }
    }

    private void loadData(final boolean isRefresh) {
        // A refresh starts again at page 1, so the adapter's data is replaced rather than
        // appended.
        if (isRefresh){
            pageIndex=1;
            PageSize=10;
        }
        // Captures this request's id for the stale check in both callbacks.
        final int requestId=++loadRequestId;
        API.getInstance().loadGameCommentList(pageIndex, PageSize, this.data.getDataId(), new ResponseCallback<List<GameDiscussItem>>() {
            @Override
            public void onSuccess(List<GameDiscussItem> data) {
                if (requestId!=loadRequestId){
                    return;
                }
                if (data!=null){
                    if (isRefresh){
                        mGameDiscussAdapter.setNewData(data);
                    }else {
                        mGameDiscussAdapter.addData(data);
                    }
                    // On error the index is not advanced, so the next load-more asks for the same
                    // page again.
                    pageIndex++;
                    mGameDiscussAdapter.loadMoreComplete();
                    // A short page ends paging: 7 items against a size of 10 stops further loads.
                    // A full page of exactly 10 leaves paging open, so one more request is needed
                    // to find the end.
                    if (data.size()<PageSize){
                        mGameDiscussAdapter.loadMoreEnd(true);
                    }
                }else {
                    // A null body is treated as the end of the list.
                    mGameDiscussAdapter.loadMoreEnd(true);
                }
            }

            @Override
            public void onError(String msg) {
                if (requestId!=loadRequestId){
                    return;
                }
                // Marks the load as failed in the adapter's footer, then shows the server message.
                mGameDiscussAdapter.loadMoreFail();
                ToastUtils.showShortToast(getContext(),msg);
            }
        });
    }

    /**
     * Builds a new reply panel on every tap and adds it as a full-size child on top of the list.
     * It slides up from the bottom over 300 ms. The keyboard opens only after the slide ends, when
     * the caller asks for it.
     */
    private void showDiscussReplylistView(final GameDiscussItem item, int position, boolean showKeyBoard) {
        DiscussReplylistView discussReplylistView=new DiscussReplylistView(getContext());
        discussReplylistView.initData(item,this.data.getDataId());
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(300);
        transition.setInterpolator(new DecelerateInterpolator());
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                if (showKeyBoard){
                    discussReplylistView.showKeyboard();
                }
            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        // beginDelayedTransition has to come before addView so that adding the panel is animated.
        TransitionManager.beginDelayedTransition((ViewGroup) getView(), transition);
        ((ViewGroup)getView()).addView(discussReplylistView,-1,-1);
    }

    @Override
    protected void onInitListener() {
        edCommit.setOnEditorActionListener(this);
        mGameDiscussAdapter.setOnGameDiscussItemSelectedListener(new GameDiscussAdapter.OnGameDiscussItemSelectedListener() {
            @Override
            public void onDiscussItemSelected(GameDiscussItem item, int position, boolean showKeyBoard) {
                showDiscussReplylistView(item,position, showKeyBoard);
            }

            @Override
            public void onDiscussChildItemSelected(GameDiscussChildItem item, int position) {

            }
        });

        // Load-more is tied to mRecyclerView, and every request appends through loadData(false).
        mGameDiscussAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadData(false);
            }
        },mRecyclerView);
        mGameDiscussAdapter.enableLoadMoreEndClick(true);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // The context is cast to Activity. On a keyboard change, only the hide case is handled: it
        // clears and unfocuses the input and passes the event on.
        ImmersionBar.with((Activity) mContext).keyboardEnable(true).setOnKeyboardListener(
                new OnKeyboardListener() {
                    @Override
                    public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                        if (!isPopup) {
                            edCommit.setText("");
                            edCommit.clearFocus();
                            ViewGroup viewGroup = (ViewGroup) getView();
                            // 通知最上层的评论回复列表视图
                            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                                View childView = viewGroup.getChildAt(i);
                                if (childView instanceof DiscussReplylistView) {
                                    ((DiscussReplylistView) childView).onKeyboardChange(isPopup, keyboardHeight);
                                    break;
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    protected void onInitView(View pCreateViewResult) {
        expressContainer=(FrameLayout)findViewById(R.id.expressContainer);
        edCommit=(EditText)findViewById(R.id.edCommit);
        mRecyclerView=(RecyclerView)findViewById(R.id.mRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mGameDiscussAdapter=new GameDiscussAdapter();
        mGameDiscussAdapter.bindToRecyclerView(mRecyclerView);
        // Layout shown by the adapter while it has no items.
        mGameDiscussAdapter.setEmptyView(R.layout.view_list_empty);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_game_info_discuss_holder;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //EditorInfo.IME_ACTION_SEND：右下角按钮是“发送”
        if(actionId == EditorInfo.IME_ACTION_SEND){
            send();
        }
        // Returning false leaves the action unconsumed, so the system's default handling still
        // runs after send.
        return false;
    }

    /**
     * 校验评论内容是否合法（过短/重复/广告/网址）。
     */
    private boolean validateComment(String content) {
        // Counts code points, so a character outside the BMP counts as one even though it takes
        // two chars. Null is rejected here, before the regex calls below would dereference it.
        int len = content == null ? 0 : content.codePointCount(0, content.length());
        if (len < 3) {
            ToastUtils.showShortToast(getContext(), "评论内容不能少于3个字");
            return false;
        }
        if (len > 200) {
            ToastUtils.showShortToast(getContext(), "评论内容不能超过200个字");
            return false;
        }
        // 无字母（含全 emoji）
        if (!content.matches("(?s).*\\p{L}.*")) {
            ToastUtils.showShortToast(getContext(), "请发表一些有意义的评论内容");
            return false;
        }
        // 连续 5 个以上相同字符
        if (content.matches(".*(.)\\1{4,}.*")) {
            ToastUtils.showShortToast(getContext(), "请不要发送重复内容");
            return false;
        }
        // 2-4 字符组成的模式重复 3 次以上
        if (content.matches(".*(.{2,4})\\1{2,}.*")) {
            ToastUtils.showShortToast(getContext(), "请不要发送重复内容");
            return false;
        }
        // 唯一字符比例过低（≥8 个非空白字符时才校验）
        Set<Integer> uniqueChars = new HashSet<>();
        int totalNonWhitespace = 0;
        for (int i = 0; i < content.length(); ) {
            int cp = content.codePointAt(i);
            if (!Character.isWhitespace(cp)) {
                uniqueChars.add(cp);
                totalNonWhitespace++;
            }
            i += Character.charCount(cp);
        }
        // For example, 10 non-whitespace code points with 3 distinct ones gives 3 <= 3.0, which is
        // rejected; with 4 distinct ones the text passes.
        if (totalNonWhitespace >= 8 && uniqueChars.size() <= totalNonWhitespace * 0.3) {
            ToastUtils.showShortToast(getContext(), "请不要发送重复内容");
            return false;
        }
        // 网址检测
        if (content.matches("(?i).*(https?://|ftp://|www\\.)\\S+.*")
                || content.matches("(?i).*\\b[a-z0-9]([a-z0-9\\-]{0,61}[a-z0-9])?\\.(?:com|net|org|cn|io|app|xyz|top|vip|cc)\\b.*")) {
            ToastUtils.showShortToast(getContext(), "评论中不允许包含网址链接");
            return false;
        }
        return true;
    }

    private void send() {
        // Empty input gets its own message before the length check, which would reject it with a
        // different one.
        if (TextUtils.isEmpty(edCommit.getText())){
            ToastUtils.showShortToast(getContext(),"请输入评论内容");
            return;
        }

        String content = edCommit.getText().toString();

        if (!validateComment(content)) {
            return;
        }

        // 频率限制：60秒内最多发送3次
        long now = System.currentTimeMillis();
        // Drops timestamps older than the 60 s window; the deque's order lets the loop stop at the
        // first recent one.
        while (!sendTimestamps.isEmpty()) {
            Long head = sendTimestamps.peekFirst();
            if (head != null && now - head > RATE_LIMIT_WINDOW_MS) {
                sendTimestamps.pollFirst();
            } else {
                break;
            }
        }
        // With sends at 0 s, 10 s and 20 s and now at 30 s, the wait is (60000 - 30000) / 1000 + 1
        // = 31 seconds. The + 1 keeps the wait from ever showing 0.
        if (sendTimestamps.size() >= RATE_LIMIT_COUNT) {
            Long oldest = sendTimestamps.peekFirst();
            long waitSeconds = oldest == null ? 0 : (RATE_LIMIT_WINDOW_MS - (now - oldest)) / 1000 + 1;
            ToastUtils.showShortToast(getContext(), "发送太频繁，请 " + waitSeconds + " 秒后再试");
            return;
        }

        // The context must be a BaseActivity, which is used for the loading overlay.
        final BaseActivity activity=(BaseActivity)getContext();
        activity.showLoading("正在发表评论");
        API.getInstance().commentGame("1", content, this.data.getDataId(), null, null, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                activity.hideLoading();
                // Success arrives as a string: parseBoolean accepts "true" in any case and treats
                // everything else as not posted. Only a confirmed post is counted against the
                // limit and triggers a refresh.
                if (Boolean.parseBoolean(data)){
                    sendTimestamps.addLast(System.currentTimeMillis());
                    loadData(true);
                }
                // The input is cleared on every success callback, even when the post was not
                // accepted.
                edCommit.setText("");
            }

            @Override
            public void onError(String msg) {
                // The input is kept on error so the same text can be sent again.
                activity.hideLoading();
                ToastUtils.showShortToast(getContext(),msg);
            }
        });
    }
}
