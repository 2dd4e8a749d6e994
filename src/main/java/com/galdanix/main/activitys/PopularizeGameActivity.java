/*
 * Shows one promoted game's detail page and drives that game's APK download, install and launch
 * from a single progress button. onInitView reads the game id from the intent, and onInitData
 * fetches the detail with it. initData then fills the views, registers a
 * PopularizeDownloadListener under the tag "popularize_game_" plus the game code, and refreshes
 * that tag so the button shows the task's current state. A click reads the task status and either
 * stops the task, queues it, opens the installer or launches the app; the installed version code
 * compared with the server's version code chooses between these and sets the button label. The
 * data field is null until the detail request succeeds, and the listener, the click handler and
 * onResume all read it.
 */
package com.galdanix.main.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gyf.immersionbar.ImmersionBar;
import com.luck.picture.lib.entity.LocalMedia;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.PopularizeGame;
import com.galdanix.main.entitys.PopularizeGameDetail;
import com.galdanix.main.impls.DownloadListener;
import com.galdanix.main.impls.DownloadProgressListener;
import com.galdanix.main.utils.AppUtils;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.main.views.ElevationAppbarLayout;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 游戏推广页
 */
public class PopularizeGameActivity extends BaseActivity {

    private TextView tvGameName;
    private RecyclerView mRecyclerView;
    private ImageView ivIcon;
    private ImageView ivDetailImg;
    private TextView tvType;
    private DownloadProgressButton mDownloadProgressButton;
    /**
     * Stays 0 when neither the "DataId" extra nor a non-empty "extra" string supplied an id.
     */
    private int dataId;
    /**
     * Null until loadPopularizeGameDetail succeeds, so onResume checks it before use.
     */
    private PopularizeGameDetail data;
    private TextView gameInfo_description;
    private ElevationAppbarLayout appbarLayout;
    private ImageView btnBack;
    private static final String TAG = "PopularizeGameActivity";

    /**
     * Only the game id travels in the intent, and the full detail is fetched again on this page.
     * The intent is built from the application's current activity, not from a caller-supplied
     * context.
     */
    public static void start(PopularizeGame data) {
        BaseActivity baseActivity = BaseApplication.getInstance().getCurrentActivity();
        Intent intent = new Intent(baseActivity, PopularizeGameActivity.class);
        intent.putExtra("DataId", data.getId());
        baseActivity.startActivity(intent);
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
    public void onInitData() {
        // Uses the dataId that onInitView read from the intent.
        API.getInstance().loadPopularizeGameDetail(dataId, new ResponseCallback<PopularizeGameDetail>() {
            @Override
            public void onSuccess(PopularizeGameDetail response) {
                // A null response is dropped without a message, so the page stays unfilled.
                if (response != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put("GameName", response.getTitle());
                    MobclickAgent.onEvent(mContext, "pony_emu_android_game_preview", map);
                    // Assigned before initData because initData, the click handler and the
                    // listener all read this field.
                    data = response;
                    initData();

                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.showShortToast(mContext, message);
            }
        });
    }

    /**
     * Needs data to be non-null. Each call builds a new screenshot adapter and registers a new
     * listener under the same tag.
     */
    private void initData() {
        GlideImageUtils.loadImageFromInternetNoPlace(this, data.getDetailImg(), ivDetailImg);
        GlideImageUtils.loadImageFromInternetRound(this, data.getIcon(), ivIcon, 6);
        gameInfo_description.setText(data.getDescription());
        String otherImg = data.getOtherImg();
        // otherImg is a comma-separated list of image keys. For example "a.jpg,b.jpg," splits into
        // two items, because String.split drops trailing empty strings. The adapter turns each key
        // into a URL.
        if (!TextUtils.isEmpty(otherImg)) {
            mRecyclerView.setVisibility(View.VISIBLE);
            String[] split = otherImg.split(",");
            mAdapter = new Adapter();
            mAdapter.bindToRecyclerView(mRecyclerView);
            mAdapter.setNewData(Arrays.asList(split));
        } else {
            mRecyclerView.setVisibility(View.GONE);
        }


        // Produces one line joining the formatted size, "v" plus the version number, and the
        // update date with " | ".
        String sb = FileUtil.formatFileSize(data.getFileSize()) +
                " | v" + data.getVersionNo() +
                " | 更新时间:" + data.getUpdateDate();
        tvType.setText(sb);
        tvGameName.setText(data.getTitle());

        // onResume rebuilds this same string, so both places must keep the "popularize_game_"
        // prefix in step.
        String downloadTag = "popularize_game_" + data.getCode();
        mDownloadProgressButton.setTag(downloadTag);
        PopularizeDownloadListener listener = new PopularizeDownloadListener(mDownloadProgressButton, downloadTag, mContext);
        // Registration comes before refresh so the status that the refresh reports can reach this
        // listener and set the first label.
        DownloadListener.getInstance().registerDownloadListener(downloadTag, listener);
        DownloadServiceManager.getInstance().refresh(downloadTag);

        mDownloadProgressButton.setOnClickListener(v -> {
            DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(
                    downloadTag);
            // When the service has no info for the tag, the click does nothing.
            if (downloadTaskInfo != null) {
                switch (downloadTaskInfo.getStatus()) {
                    // Any active state makes the click a stop. A missing task object ends the
                    // click early.
                    case WAITING:
                    case RUNNING:
                    case UPDATE_CHANNEL:
                    case LOAD_URL:
                    case START:
                        IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(downloadTag);
                        if (downloadTask == null) {
                            return;
                        }
                        try {
                            downloadTask.stop();
                        } catch (Exception e) {
                            PLogger.error(TAG, "stop download error: " + e.getMessage());
                        }
                        break;

                    // Only a fresh start (NONE or CANCEL) logs the download analytics event. It
                    // then falls through into the start branch, so PAUSE and ERROR resume without
                    // logging.
                    case NONE:
                    case CANCEL: {
                        Map<String, String> map = new HashMap<>();
                        map.put("GameName", data.getTitle());
                        MobclickAgent.onEvent(mContext, "pony_emu_android_game_download", map);
                    }
                    // fall through
                    case PAUSE:
                    case ERROR:
                        // 开始下载
                        try {
                            IDownloadTask _downloadTask = DownloadServiceManager.getInstance().getDownloadTask(downloadTag);
                            if (_downloadTask != null) {
                                // The APK goes to the default save path plus "/APK/" plus the
                                // server file name. FINISH opens the installer on this same path,
                                // so both must match.
                                File type = new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "/APK",
                                        data.getFileName());
                                _downloadTask.setDisplayName(data.getTitle());
                                _downloadTask.setUrl(data.getDownUrl());
                                _downloadTask.setSavePath(type.getAbsolutePath());
                                _downloadTask.setDownloadType(0);
                                _downloadTask.queue();
                            }
                        } catch (Exception e) {
                            PLogger.error(TAG, "start download error: " + e.getMessage());
                        }
                        break;
                    // If the package is installed at a version code equal to or above the
                    // server's, the app is launched. Otherwise the saved APK is handed to the
                    // installer. For example, installed 5 against server "7" opens the installer,
                    // and installed 7 launches.
                    case FINISH:
                        long appInstalledVersionCode = getAppInstalledVersionCode(mContext, data.getPackageName());
                        if (checkAppInstalled(mContext, data.getPackageName()) && appInstalledVersionCode >= Long.parseLong(data.getVersionCode())) {
                            Intent launchIntent =
                                    getPackageManager().getLaunchIntentForPackage(data.getPackageName());
                            if (launchIntent != null) {
                                startActivity(launchIntent); // null pointer check in case package name was not found
                            }
                            Map<String, String> map = new HashMap<>();
                            map.put("GameName", data.getTitle());
                            MobclickAgent.onEvent(mContext, "pony_emu_android_game_started", map);
                        } else {
                            Intent install = AppUtils.getAppInstallIntent(new File(FileDirectoryManager.getInstance().getDefaultSavePath() + "/APK",
                                    data.getFileName()));
                            startActivity(install);
                            Map<String, String> map = new HashMap<>();
                            map.put("GameName", data.getTitle());
                            MobclickAgent.onEvent(mContext, "pony_emu_android_game_installed", map);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns false for a null or empty name. A NameNotFoundException leaves info null, which also
     * gives false.
     */
    private boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns 0 when the name is empty or the package is missing. Otherwise it returns the int
     * versionCode widened to long, so callers treat 0 as "no installed version".
     */
    private long getAppInstalledVersionCode(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return 0;
        }

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            return 0;
        } else {
            return info.versionCode;
        }
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        // Falls back to the string extra "extra", parsed as an int, when "DataId" is absent or 0.
        dataId = getIntent().getIntExtra("DataId", 0);
        if (dataId == 0) {
            String extra = getIntent().getStringExtra("extra");
            if (!TextUtils.isEmpty(extra)) {
                dataId = Integer.parseInt(extra);
            }
        }
        mRecyclerView = findViewById(R.id.mRecyclerView);
        tvGameName = findViewById(R.id.tvGameName);
        mDownloadProgressButton = findViewById(R.id.mDownloadProgressButton);
        // Screenshots scroll horizontally.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        tvType = findViewById(R.id.tvType);
        ivIcon = findViewById(R.id.ivIcon);
        ivDetailImg = findViewById(R.id.ivDetailImg);
        gameInfo_description = findViewById(R.id.gameInfo_description);
        appbarLayout = findViewById(R.id.appbarLayout);
        btnBack = findViewById(R.id.btnBack);
    }

    @Override
    public void onInitListener() {
        appbarLayout.setOnStatusChangeListener(new ElevationAppbarLayout.OnStatusChangeListener() {
            @Override
            public void onStatusChange(int type) {
                // A status of 1 tints the back arrow black, and any other value tints it white, so
                // the arrow contrasts with the app bar's current look.
                if (type == 1) {
                    btnBack.getDrawable().setTint(Color.BLACK);
                } else {
                    btnBack.getDrawable().setTint(Color.WHITE);
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the installed version already meets the server's version, the task is forced to
        // FINISH with current and total both 1, meaning full progress. The service is then
        // notified, so the listener's onComplete shows the launch label even if the download
        // itself was never finished here.
        if (data != null && checkAppInstalled(mContext, data.getPackageName()) && getAppInstalledVersionCode(mContext, data.getPackageName()) >= Long.parseLong(data.getVersionCode())) {
            DownloadTaskInfo downloadTaskInfo = DownloadServiceManager.getInstance().getDownloadTaskInfo(
                    "popularize_game_" + data.getCode());
            if (downloadTaskInfo != null) {
                try {
                    downloadTaskInfo.setStatus(DownloadTaskStatus.FINISH);
                    downloadTaskInfo.setCurrent(1);
                    downloadTaskInfo.setTotal(1);
                    DownloadServiceManager.getInstance().onDownloadStatusChanged(downloadTaskInfo);
                } catch (Exception e) {
                    PLogger.error(TAG, "remove download task error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_popularize_game;
    }

    /**
     * Adds labels on top of the base progress handling: NONE leads to onNormal and FINISH to
     * onComplete. downloadButton is the button held by the base listener.
     */
    private class PopularizeDownloadListener extends DownloadProgressListener<DownloadProgressButton> {

        public PopularizeDownloadListener(DownloadProgressButton obj, String downloadTaskTag, Context context) {
            super(obj, downloadTaskTag, context);
        }

        @Override
        public void onProgress(DownloadTaskInfo downloadTaskInfo) {
            // The base class runs first, so these label changes are applied after whatever it
            // sets.
            super.onProgress(downloadTaskInfo);
            if (downloadTaskInfo.getStatus() == DownloadTaskStatus.NONE) {
                onNormal();
            } else if (downloadTaskInfo.getStatus() == DownloadTaskStatus.FINISH) {
                onComplete();
            }
        }

        /**
         * For an installed package with a nonzero version code below the server's, the label reads
         * "安装" (install). For example, 3 against "4" gives install. Installed at or above the
         * server version gives "启动" (launch). Not installed gives "安装" (install).
         */
        private void onComplete() {
            if (checkAppInstalled(PopularizeGameActivity.this.mContext, data.getPackageName())) {
                long appInstalledVersionCode = getAppInstalledVersionCode(PopularizeGameActivity.this.mContext, data.getPackageName());
                if (appInstalledVersionCode != 0 && appInstalledVersionCode < Long.parseLong(data.getVersionCode())) {
                    downloadButton.setCurrentText("安装");
                    return;
                }
                downloadButton.setCurrentText("启动");
            } else {
                downloadButton.setCurrentText("安装");
            }
        }

        /**
         * An installed package with a nonzero version code below the server's shows "更新" (update).
         * Every other case, including installed at the current version, shows "下载" (download).
         */
        private void onNormal() {
            if (checkAppInstalled(PopularizeGameActivity.this.mContext, data.getPackageName())) {
                long appInstalledVersionCode = getAppInstalledVersionCode(PopularizeGameActivity.this.mContext, data.getPackageName());

                if (appInstalledVersionCode != 0 && appInstalledVersionCode < Long.parseLong(data.getVersionCode())) {
                    downloadButton.setCurrentText("更新");
                    return;
                }
            }
            downloadButton.setCurrentText("下载");
        }
    }

    /**
     * Each item is an image key from otherImg. The key becomes a loadable URL through getCosUrl.
     */
    public class Adapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_game_detail_image);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            ImageView ivImage = helper.getView(R.id.ivImage);
            String url = API.getInstance().getCosUrl(item);
            GlideImageUtils.loadImageFromInternetRound(mContext, url, ivImage, 6);
            // Captured at bind time and used as the starting index of the full-screen preview.
            int bindingAdapterPosition = helper.getBindingAdapterPosition();
            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a LocalMedia for every item in mAdapter, not only this one, so the
                    // preview can move across all screenshots.
                    ArrayList<LocalMedia> result = new ArrayList<>();
                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                        LocalMedia localMedia = new LocalMedia();
                        String url = API.getInstance().getCosUrl(mAdapter.getData().get(i));
                        localMedia.setPath(url);
                        result.add(localMedia);
                    }
                    ImageSelectUtils.previewImage(BaseApplication.getInstance().getCurrentActivity(),
                            bindingAdapterPosition,
                            result);
                }
            });

        }
    }

    /**
     * Assigned in initData only when otherImg is non-empty. The item click handler reads it.
     */
    private Adapter mAdapter;
}
