/*
 * Runs the app's main screen: a four-tab bar over a content area that switches among three
 * fragments, plus the startup work behind it. onInitView first checks storage permission through
 * FileDirManager. The cancel button and both permission-listener callbacks lead to init(), and so
 * does the no-permission-needed path. init() sets up the API, directories, logging and downloader
 * cache, refreshes an expired login token when online, starts a network monitor, builds the tabs
 * and fragments, and finally checks for an app update. The activity registers with EventBus in
 * onInitView and unregisters in onDestroy, receiving install requests for downloaded APK files in
 * between.
 */
package com.galdanix.main.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.common.utils.NetUtils;
import com.galdanix.core.utils.FileDirManager;
import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.GameCenterActivity;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.AppUpdateDialog;
import com.galdanix.main.entitys.AppUpdateInfo;
import com.galdanix.main.entitys.AuthInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.fragments.LocalGameFragment;
import com.galdanix.main.fragments.MainFragment;
import com.galdanix.main.fragments.UserMainFragment;
import com.galdanix.main.utils.AppUtils;
import com.galdanix.main.utils.CoreFileManager;
import com.galdanix.main.utils.FragmentNavigator;
import com.galdanix.main.utils.FragmentNavigatorAdapter;
import com.galdanix.main.utils.NetworkStateMonitor;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.CFHelper;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.PLogger;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";
    /**
     * Window in milliseconds in which a second back press exits instead of showing the toast
     * again.
     */
    private static final int TIME_EXIT = 2000;
    /**
     * Time of the last back press that only showed the toast; it starts at 0, so the first press
     * always toasts.
     */
    private long mBackPressed;
    /**
     * Static, so it outlives this activity instance within the process: once a check succeeds, no
     * later HomeActivity checks again. An error leaves it false, so the next init() retries.
     */
    private static boolean appUpdateChecked = false;
    private FragmentNavigator mNavigator;
    private TabLayout mTableLayout;
    private NetworkStateMonitor networkStateMonitor;

    public static void start(Context activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    @Override
    protected void setUpStatusBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, any download-status callback registered
        // for a child process is removed.
        DownloadServiceManager.getInstance().removeChildProcessDownloadStatusCallback();
    }

    /**
     * Blocks overlapping update requests while one is in flight; both callbacks reset it, so a
     * failed request does not block later checks.
     */
    private final AtomicBoolean isCheckingUpdate = new AtomicBoolean(false);

    private void checkAppUpdate() {
        if (appUpdateChecked || isCheckingUpdate.get()) {
            return;
        }
        isCheckingUpdate.set(true);
        API.getInstance().checkUpdate(new ResponseCallback<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo data) {
                isCheckingUpdate.set(false);
                appUpdateChecked = true;
                // Codes at or below 511 end here without a dialog, e.g. 511 returns and 512 shows
                // the dialog.
                if (data.getCode() <= 511) {
                    return;
                }

                AppUpdateDialog appUpdateDialog = new AppUpdateDialog();
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", data);
                appUpdateDialog.setArguments(bundle);
                // commitAllowingStateLoss is used because the network callback can arrive after
                // the activity saved its state, where a plain commit would throw
                // IllegalStateException.
                getSupportFragmentManager().beginTransaction()
                        .add(appUpdateDialog, "app_update")
                        .commitAllowingStateLoss();
            }

            @Override
            public void onError(String message) {
                isCheckingUpdate.set(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: a first press at t=10000 stores 10000; a second press at 11500 passes
        // 10000+2000 > 11500 and exits, while one at 12500 toasts again and restarts the window.
        if (mBackPressed + TIME_EXIT > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            ToastUtils.showShortToast(mContext, "再点击一次返回退出程序");
            mBackPressed = System.currentTimeMillis();
        }
    }

    /**
     * The dialog cannot be dismissed, so one of the two buttons must be chosen. The left button
     * drops the stored path and starts without permission. The right button requests permissions
     * with request code 31 and leaves continuation to the listener.
     */
    private void showRequestPermissionDialog(String title, String content, String leftBtnText, String rightBtnText, PermissionsResultListener permissionsResultListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(leftBtnText, (dialog, which) -> {
                    FileDirManager.getInstance().clearInitPath();
                    init();
                })
                .setPositiveButton(rightBtnText, (dialog, which) -> {
                    performRequestPermissions(FileDirManager.getRequestPermissions(mContext), 31, permissionsResultListener);
                })
                .setCancelable(false)
                .create().show();
    }

    @Override
    public void onInitView(View view, Bundle bundle) {
        EventBus.getDefault().register(this);
        // When permission is needed, the message differs depending on whether a storage path was
        // already set up earlier.
        boolean needPermission = FileDirManager.getInstance().shouldRequestPermission(mContext);
        if (needPermission) {
            showRequestPermissionDialog(
                    "申请权限",
                    FileDirManager.getInstance().hasInitPath() ?
                            "检测到当前存储路径的访问权限被拒绝,请前往设置中开启存储权限以保证小马模拟器的正常使用,否则可能出现已缓存的资源无法识别!" : "小马模拟器运行需要使用文件存储权限用于选择模拟器存储路径,缓存用户数据以及存储资源文件,否则可能会导致部分功能使用受限!"
                    ,
                    "取消", "去授权", new PermissionsResultListener() {
                        @Override
                        public void onPermissionAllGranted() {
                            init();
                        }

                        @Override
                        public void onPermissionGranted(int[] grantResult) {
                            FileDirManager.getInstance().clearInitPath();
                            init();
                        }
                    });
        } else {
            init();
        }
    }

    /**
     * Builds one tab with a custom view whose icon swaps with selection. StateListDrawable returns
     * the first state that matches, so the selected state goes in before the empty catch-all; in
     * the reverse order the unchecked icon would always show.
     */
    private TabLayout.Tab initCustomView(String title, int checked, int uncheck) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_tab_home, null, false);
        TextView mTvName = view.findViewById(R.id.tvName);
        mTvName.setText(title);
        ImageView mIvIcon = view.findViewById(R.id.ivIcon);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, ResourcesCompat.getDrawable(getResources(), checked, null));
        stateListDrawable.addState(new int[]{}, ResourcesCompat.getDrawable(getResources(), uncheck, null));
        mIvIcon.setImageDrawable(stateListDrawable);
        return mTableLayout.newTab().setCustomView(view);
    }

    /**
     * Kept across init() calls and filled only while empty, so a repeated init reuses the same
     * three fragments instead of adding duplicates.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * Ordered startup: the API, root directory and logger come first, then downloader setup, the
     * network-dependent work, the tab UI and the update check last.
     */
    private void init() {
        BaseApplication.getInstance().initAPI();
        FileDirManager.initRootDir(this);
        PLogger.init(FileDirectoryManager.getInstance().getLogPath() + "/galdanix_main_log.txt");
        BaseApplication.getInstance().initUM(mContext);
        EmuSystemManager.getInstance().preLoadCoreFileInfo();
        CFHelper.setCacheDir(this.getCacheDir().getAbsolutePath());
        // Without a network, the downloader refresh and the token refresh are both skipped; the
        // monitor started below triggers a refresh once a connection appears.
        if (NetUtils.isNetworkAvailable(this)) {
            CFHelper.setIpMode(2);
            CFHelper.refreshNow(false, null);
            UserCookie userCookie = UserCookie.load();
            // A refresh is attempted only when a saved cookie has auth data, its refresh token is
            // still valid and the access token has expired. On success the new auth is saved into
            // the cookie; a failure is only logged.
            if (userCookie != null && userCookie.getAuth() != null && !userCookie.getAuth().isRefreshTokenExpired()) {
                if (userCookie.getAuth().isTokenExpired()) {
                    String refreshToken = userCookie.getAuth().getRefreshToken();
                    API.getInstance().refreshToken(refreshToken, new ResponseCallback<AuthInfo>() {
                        @Override
                        public void onSuccess(AuthInfo response) {
                            PLogger.info(TAG, "Token refreshed successfully");
                            userCookie.setAuth(response).save();
                        }

                        @Override
                        public void onError(String message) {
                            PLogger.error(TAG, "Failed to refresh token: " + message);
                        }
                    });
                }
            }
        }
        setupNetworkStateMonitor();
        CoreFileManager.preInstall(this, false);
        // Tabs take positions 0 to 3 in the order added, which the selection listener below relies
        // on.
        mTableLayout = findViewById(R.id.mTabLayout);
        mTableLayout.addTab(initCustomView("首页", R.mipmap.icon_home_selected, R.mipmap.icon_home));
        mTableLayout.addTab(initCustomView("游戏", R.mipmap.icon_game_selected, R.mipmap.icon_game));
        mTableLayout.addTab(initCustomView("对战", R.mipmap.icon_home_netplay_selected, R.mipmap.icon_home_netplay));
        mTableLayout.addTab(initCustomView("我的", R.mipmap.icon_user_selected, R.mipmap.icon_user));
        mTableLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() > 2) {
                    // The netplay tab has no fragment, so later tabs map one position back
                    int newPosition = Math.max(0, tab.getPosition() - 1);
                    mNavigator.showFragment(newPosition);
                } else {
                    // Position 2 opens the netplay screen and then reselects tab 0. That re-enters
                    // this listener with position 0 and shows the first fragment, so the bar never
                    // stays on tab 2.
                    if (tab.getPosition() == 2) {
                        GameCenterActivity.start(0, "", 0, "", 0, "", null);
                        mTableLayout.selectTab(mTableLayout.getTabAt(0));
                    } else {
                        mNavigator.showFragment(tab.getPosition());
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab p1) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab p1) {
            }
        });
        if (fragments.isEmpty()) {
            fragments.add(new MainFragment());
            fragments.add(new LocalGameFragment());
            fragments.add(new UserMainFragment());
        }
        // The navigator reads fragments through the adapter, so the adapter must be filled before
        // showFragment(0).
        FragmentAdapter adapter = new FragmentAdapter();
        mNavigator = new FragmentNavigator(getSupportFragmentManager(), adapter, R.id.mContentView);
        adapter.update(fragments);
        mNavigator.showFragment(0);
        checkAppUpdate();
    }

    /**
     * On each reconnection the downloader refresh is forced with true; disconnection does nothing.
     * The monitor is stopped in onDestroy.
     */
    private void setupNetworkStateMonitor() {
        networkStateMonitor = new NetworkStateMonitor(this);
        networkStateMonitor.setCallback(new NetworkStateMonitor.Callback() {
            @Override
            public void onNetworkConnected() {
                CFHelper.refreshNow(true, null);
            }

            @Override
            public void onNetworkDisconnected() {
            }
        });
        networkStateMonitor.start();
    }

    /**
     * EventBus subscriber; it launches the install screen for the file carried by the event.
     */
    @Subscribe
    public void onInstallApk(Events.EventApkUpdate eventApkUpdate) {
        startActivity(AppUtils.getAppInstallIntent(eventApkUpdate.file));
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where init() never ran, e.g. the activity closed while
        // the permission dialog was still open.
        if (networkStateMonitor != null) {
            networkStateMonitor.stop();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void onInitData() {
    }

    @Override
    public void onInitListener() {
    }

    /**
     * Serves the navigator from its own list. onCreateFragment hands back the stored instances
     * rather than new ones. Tags come from each fragment's simple class name, so two fragments of
     * the same class would share a tag.
     */
    public static class FragmentAdapter implements FragmentNavigatorAdapter {
        private final List<Fragment> data = new ArrayList<>();

        public void update(List<Fragment> newData) {
            data.clear();
            data.addAll(newData);
        }

        @Override
        public Fragment onCreateFragment(int position) {
            return data.get(position);
        }

        @Override
        public String getTag(int position) {
            return data.get(position).getClass().getSimpleName();
        }

        @Override
        public int getCount() {
            return data.size();
        }
    }
}
