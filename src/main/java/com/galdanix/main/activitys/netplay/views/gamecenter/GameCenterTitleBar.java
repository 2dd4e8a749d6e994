/*
 * Title bar for the game center: it shows the user's avatar, name and connection status, and
 * mirrors the title, subtitle, optional dropdown menu and buttons of whichever content view is on
 * top. Child views are bound in onFinishInflate, so the bar must come from XML inflation, and
 * setup must run after that. setup registers login and connection-status callbacks with the
 * game-center handler and hooks refreshTitleBar into the view controller, so every view change
 * redraws the bar.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.utils.InternetUtil;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.netplay.client.ConnectStatus;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ConnectStatusChangeCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.LoginGameCenterCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.PLogger;

import de.dlyt.yanndroid.oneui.dialog.PopupMenu;

import java.text.MessageFormat;

public class GameCenterTitleBar extends FrameLayout {
    private static final String TAG = "GameCenterTitleBar";

    private TextView tvTitle;

    private View btnBack;

    private TextView tvSubTitle;
    private LinearLayout lyTitleBtns;
    private View ivArrowDown;
    private TextView tvStatus;
    private TextView tvUserName;
    private ImageView ivStatus;

    private ImageView ivUserHead;

    public GameCenterTitleBar(Context context) {
        super(context);
    }

    public GameCenterTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameCenterTitleBar(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called only when this bar is inflated from XML; a bar built through the plain constructors
     * never binds its child fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Adds the bar's own layout as children, which is why the lookups below must follow it.
        LayoutInflater.from(getContext())
                .inflate(
                        R.layout.gamecenter_titlebar,
                        this,
                        true
                );
        ivStatus = findViewById(R.id.ivStatus);
        tvStatus = findViewById(R.id.tvStatus);
        ivUserHead = findViewById(R.id.ivUserHeadPic);
        tvUserName = findViewById(R.id.tvUserName);
        ivArrowDown = findViewById(R.id.ivArrowDown);
        tvTitle = findViewById(R.id.tvTitle);
        btnBack = findViewById(R.id.btnBack);
        tvSubTitle = findViewById(R.id.tvSubTitle);
        lyTitleBtns = findViewById(R.id.lyTitleBtns);
    }

    /**
     * userCookie must carry a user, whose id and avatar version select the head image;
     * registration with the handler is allowed to throw.
     */
    public void setup(
            UserCookie userCookie,
            @NonNull IGameCenterHandler gameCenterHandler,
            @NonNull GameCenterViewController
                    viewController
    ) throws Exception {
        GlideImageUtils.loadUserHeadImage(
                BaseApplication.getInstance().getApplicationContext(),
                String.valueOf(userCookie.getUser().getId()),
                userCookie.getUser().getHeadImgVersion(),
                ivUserHead
        );
        tvUserName.setText(userCookie.getUser().getNickName());
        // The process id and this view's hash code are passed to the handler along with each
        // callback.
        gameCenterHandler.registerLoginGameCenterCallback(
                Process.myPid(), hashCode(),
                new LoginGameCenterCallbackImpl() {

                    @Override
                    public void onLoginFailed(int status, String message) {
                        ivStatus.setImageResource(R.mipmap.bz9);
                        tvStatus.setText("离线");
                    }

                    @Override
                    public void onLoginSuccess(NPPlayer player) {
                        ivStatus.setImageResource(R.mipmap.bzf);
                        // 获取网络状态
                        final String networkState =
                                InternetUtil.getNetworkState(GameCenterTitleBar.this.getContext());
                        final String isp = player != null ?
                                player.getRegionInfo().getIsp() : "";
                        tvStatus.setText(
                                MessageFormat.format(
                                        "{0}在线",
                                        TextUtils.isEmpty(networkState) ? "" :
                                                networkState + (TextUtils.isEmpty(isp) ? " - " :
                                                        "(" + isp + ") - ")
                                )
                        );
                    }
                }
        );
        gameCenterHandler.registerConnectStatusChangeCallback(
                Process.myPid(),
                hashCode(),
                new ConnectStatusChangeCallbackImpl() {
                    @Override
                    public void onConnectStatusChange(int statusIndex) {
                        // The handler sends the enum ordinal, so the index must be a valid
                        // ConnectStatus position.
                        final ConnectStatus status =
                                ConnectStatus.values()[statusIndex];
                        // Every status change resets the icon to the image used for a failed
                        // login; only a later login success restores the online icon.
                        ivStatus.setImageResource(R.mipmap.bz9);
                        // Statuses not listed here keep whatever text was shown before.
                        switch (status) {
                            case STATUS_FAILED:
                            case STATUS_CLOSED:
                                tvStatus.setText("离线");
                                break;
                            case STATUS_CONNECTING:
                                tvStatus.setText("正在连接服务器...");
                                break;
                        }
                    }
                }
        );
        // Both hooks point to the same redraw: the first fires on push and pop, the second when a
        // content view asks for a refresh.
        viewController.setOnViewChangeListener(this::refreshTitleBar);
        viewController.setTitleBarRefreshHandler(this::refreshTitleBar);
        // Tapping the avatar asks the handler to reconnect; failures are only logged.
        ivUserHead.setOnClickListener(view -> {
            try {
                gameCenterHandler.reconnect();
            } catch (Exception e) {
                PLogger.error(TAG, e);
            }
        });
        btnBack.setOnClickListener(view -> {
            Activity currentActivity =
                    BaseApplication.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                // Back goes through the current activity, so that activity's own back handling
                // decides what closes.
                currentActivity.onBackPressed();
            }
        });
    }

    private void refreshTitleBar(
            @NonNull IGameCenterContentView contentView
    ) {
        // The title click listener is replaced or cleared each time, so a previous view's menu
        // never stays reachable.
        final PopupMenu titleBarMenu = contentView.getTitleBarMenu();
        if (titleBarMenu != null) {
            ivArrowDown.setVisibility(VISIBLE);
            tvTitle.setOnClickListener(menuAnchor -> {
                titleBarMenu.setAnchor(menuAnchor);
                titleBarMenu.show();
            });
        } else {
            ivArrowDown.setVisibility(GONE);
            tvTitle.setOnClickListener(null);
        }
        tvTitle.setText(contentView.getTitle());
        final String subTitle = contentView.getSubTitle();
        if (!TextUtils.isEmpty(subTitle)) {
            tvSubTitle.setVisibility(VISIBLE);
            tvSubTitle.setText(subTitle);
        } else {
            tvSubTitle.setVisibility(GONE);
        }
        // Old buttons are removed first; the new content view then adds its own into the empty
        // container.
        lyTitleBtns.removeAllViews();
        contentView.setupTitleBarBtnItem(lyTitleBtns);
    }
}
