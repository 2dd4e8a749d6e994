/*
 * Wraps the mediation ad SDK behind one shared instance. Every public load method goes through
 * initMediationAdSdk, which starts the SDK if needed and then runs the request. Splash,
 * rewarded-video, feed and banner ads follow the same chain: build an AdSlot, request the ad from
 * a TTAdNative, then hand it to a show method. That method sets listeners and places the ad view
 * in the given container, or plays it, on the main thread. Load errors reach the caller's fail
 * callback. The isInit flag is the mutable state shared across all loads.
 */
package com.galdanix.main.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.galdanix.main.CommonCallback;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gromore 广告
 */
public class GroMoreAdHelper {
    private static final String TAG = "GromoreAdHelper";
    /**
     * Asset path of the local mediation config JSON that buildConfig attaches to the SDK config.
     */
    private static final String ADN_SITE_CONFIG_ASSET_PATH = "adn/site_config_5196585";

    private static GroMoreAdHelper instance;

    private final Context context;
    /**
     * Set only by the SDK start callbacks. While it is false, every load call repeats init and
     * start.
     */
    private boolean isInit = false;

    public GroMoreAdHelper(Context context){
        this.context = context;
    }

    /**
     * Lazy creation with a double check under the class lock. Only the Context from the first call
     * is kept; later calls return that instance whatever context they pass.
     */
    public static GroMoreAdHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (GroMoreAdHelper.class) {
                if (instance == null) {
                    instance = new GroMoreAdHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * SDK 初始化，已初始化时直接回调 success，失败时回调 fail
     */
    private void initMediationAdSdk(Runnable success, Runnable fail) {
        // Once the SDK has started, later loads skip init and run their request at once on the
        // calling thread.
        if (isInit){
            success.run();
            return;
        }
        // init must come before start. start reports through the callback, which sets isInit and
        // then runs the request.
        TTAdConfig config = buildConfig();
        TTAdSdk.init(context, config);

        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                PLogger.debug(TAG, "initMediationAdSdk success");
                // Set before success runs, so a load started from inside success already sees the
                // SDK as ready.
                isInit = true;
                success.run();
            }

            @Override
            public void fail(int code, String msg) {
                PLogger.error(TAG, "initMediationAdSdk fail, code:" + code + ", msg:" + msg);
                isInit = false;
                if (fail != null){
                    fail.run();
                }
            }
        });
    }

    /**
     * Builds the SDK config with mediation on and the privacy controller attached. The site config
     * asset is attached as the custom local mediation config only when it reads as non-empty,
     * valid JSON. Otherwise the error is logged and the config is built without it, so init still
     * goes ahead.
     */
    private TTAdConfig buildConfig() {
        // mediation build_config
        TTAdConfig.Builder builder = new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .appName("小马模拟器_android")
                .useMediation(true)
                .debug(false)
                .themeStatus(0)
                .supportMultiProcess(true)
                .customController(getTTCustomController());
        final String configJsonStr = readAssetText(ADN_SITE_CONFIG_ASSET_PATH);
        if (configJsonStr != null && !configJsonStr.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(configJsonStr);
                MediationConfig mediationConfig = new MediationConfig.Builder()
                        .setCustomLocalConfig(jsonObject)
                        .build();
                builder.setMediationConfig(mediationConfig);
                PLogger.debug(TAG, "set custom mediation config success!");
            } catch (JSONException e) {
                PLogger.error(TAG, "configJsonStr to JSONObject error:" + e.getMessage());
            }
        } else {
            PLogger.error(TAG, "site config asset is empty: " + ADN_SITE_CONFIG_ASSET_PATH);
        }
        return builder.build();
    }

    /**
     * Reads a whole asset as UTF-8 text and returns null if it cannot be opened or read. The
     * buffer is sized by available(), and the loop keeps reading until that many bytes are in. If
     * the stream ends early, only the bytes actually read are decoded.
     */
    private String readAssetText(String assetPath) {
        try (InputStream is = context.getAssets().open(assetPath)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            int total = 0;
            while (total < size) {
                int read = is.read(buffer, total, size - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            return new String(buffer, 0, total, StandardCharsets.UTF_8);
        } catch (IOException e) {
            PLogger.error(TAG, "read asset failed: " + assetPath + ", error:" + e.getMessage());
            return null;
        }
    }

    /**
     * 隐私权限控制
     */
    private TTCustomController getTTCustomController() {
        // Answers the SDK's permission questions with fixed values. Wi-Fi state, external writes,
        // location, phone state and Android ID are allowed. In the privacy config, personal ad
        // limiting is off and programmatic recommendation is on.
        return new TTCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return true;
            }

            @Override
            public boolean isCanUseLocation() {
                return true;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return true;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }
                };
            }
        };
    }


    /**
     * width and height are the container's image size in pixels; the express pair is the template
     * view size. The shake button is off and the shake area is 0 by 0.
     */
    private AdSlot buildSplashAdslot(int width, int height, int expressViewWidth, int expressViewHeight) {
        PLogger.info(TAG, "splashContainer size - width:" + width + " height:" + height);
        return new AdSlot.Builder()
                .setCodeId("102073352")
                .setImageAcceptedSize(width, height)//单位px,填写开屏 containter 的真实宽高
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setSplashShakeButton(false)
                        //点睛、穿山甲 摇一摇区域
                        .setShakeViewSize(0, 0)
                        .setMediationSplashRequestInfo(new MediationSplashRequestInfo("pangle","887518561","YOUR_APP_ID","YOUR_APP_KEY") {
                         })
                        .build())
                .build();
    }

    /**
     * Shows a splash ad in splashContainer. A main-thread timer of 15 * 1000 = 15,000 ms reveals
     * btnForceClose, and a click on it runs fail, so the user can leave a splash that never
     * finishes. Any load or render outcome cancels the timer. After render success the ad is
     * shown, and success runs when it closes.
     */
    public void loadSplashAd(FrameLayout splashContainer, int width, int height, int expressViewWidth, int expressViewHeight, Runnable success, Runnable fail, View btnForceClose) {
        final Runnable runnable = () -> {
            if (btnForceClose == null) {
                return;
            }
            btnForceClose.setVisibility(View.VISIBLE);
            btnForceClose.setOnClickListener(v -> {
                fail.run();
            });
        };
        ThreadManager.getInstance().runOnMainThread(runnable, 15 * 1000);
        Runnable removeForceCloseRunnable = () -> {
            PLogger.debug(TAG, "removeForceCloseRunnable");
            ThreadManager.getInstance().removeCallbacks(runnable);
        };
        // fail also runs on init failure after the timer is cancelled, and runs directly on load
        // or render failure.
        initMediationAdSdk(() -> {
            // The ad request is created from the container's context.
            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(splashContainer.getContext());
            ttAdNative.loadSplashAd(buildSplashAdslot(width, height, expressViewWidth, expressViewHeight), new TTAdNative.CSJSplashAdListener() {
                @Override
                public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                    // The timer is cancelled before showing, so the force-close button cannot
                    // appear over a rendered ad.
                    removeForceCloseRunnable.run();
                    PLogger.debug(TAG, "onSplashRenderSuccess");
                    showSplashAd(csjSplashAd, splashContainer, success, fail);
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                    removeForceCloseRunnable.run();
                    fail.run();
                    PLogger.error(TAG, "onSplashRenderFail, code:" + csjAdError.getCode() + ", msg:" + csjAdError.getMsg());
                }

                // Load success only cancels the timer; the ad is shown from onSplashRenderSuccess
                // once it has rendered.
                @Override
                public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                    PLogger.debug(TAG, "onSplashLoadSuccess");
                    removeForceCloseRunnable.run();
                }

                @Override
                public void onSplashLoadFail(CSJAdError csjAdError) {
                    removeForceCloseRunnable.run();
                    fail.run();
                    PLogger.error(TAG, "onSplashLoadFail, code:" + csjAdError.getCode() + ", msg:" + csjAdError.getMsg());
                }
            }, 3500);
        }, () -> {
            removeForceCloseRunnable.run();
            fail.run();
        });
    }

    /**
     * Sets the close handler first, then attaches the ad view on the main thread after clearing
     * the container, so the ad is its only child. A null ad or container runs fail instead.
     */
    private void showSplashAd(CSJSplashAd ad, FrameLayout splashContainer, Runnable success, Runnable fail) {
        PLogger.debug(TAG, "showSplashAd");
        if (ad == null || splashContainer == null) {
            PLogger.error(TAG, "showSplashAd fail, ad is null");
            fail.run();
            return;
        }
        //设置广告互动监听回调
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                PLogger.debug(TAG, "onSplashAdShow");
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                PLogger.debug(TAG, "onSplashAdClick");
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                // The shown ad's eCPM is read here, before the destroy below is scheduled.
                MediationBaseManager mediationManager = ad.getMediationManager();
                if (mediationManager != null) {
                    final MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    if (showEcpm != null) {
                        logEcpmInfo(showEcpm);
                    }
                }
                PLogger.debug(TAG, "onSplashAdClose");
                // success runs on every close, whatever the closeType.
                success.run();
                // Destroy is posted 100 ms later on the main thread, after success has already
                // run.
                ThreadManager.getInstance().runOnMainThread(() -> {
                    if (ad.getMediationManager() != null) {
                        ad.getMediationManager().destroy();
                        PLogger.debug(TAG, "splashAd destroy");
                    }
                }, 100);
            }
        });
        //调用此类广告都需要主线程运行
        PLogger.debug(TAG, "Container size - width:" + splashContainer.getWidth() + " height:" + splashContainer.getHeight());
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                splashContainer.removeAllViews();
                ad.showSplashView(splashContainer);
            }
        });
    }

    /**
     * Rewarded-video slot with orientation 1, sound on and bid notification on.
     */
    private AdSlot buildRewardAdlost() {
        return new AdSlot.Builder().setCodeId("102072735").setOrientation(1).setMediationAdSlot(new MediationAdSlot.Builder().setMuted(false).setBidNotify(true).build()).build();
    }

    /**
     * Init failure and load errors both run fail. The ad is shown only from the cached callback
     * that carries the ad, so playback starts once the video is cached. The load callback and the
     * cached callback without an argument only log.
     */
    public void loadRewardAd(Activity activity, Runnable success, Runnable fail) {
        initMediationAdSdk(() -> {
            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
            ttAdNative.loadRewardVideoAd(buildRewardAdlost(), new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    fail.run();
                    PLogger.error(TAG, "loadRewardAd fail, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ttAd) {
                    PLogger.debug(TAG, "loadRewardAd success");
                }

                @Override
                public void onRewardVideoCached() {
                    PLogger.debug(TAG, "loadRewardAd cache success");
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ttAd) {
                    PLogger.debug(TAG, "loadRewardAd cache success");
                    showRewardAd(activity, ttAd, success, fail);
                }
            });
        }, fail);
    }

    private void showRewardAd(Activity activity, TTRewardVideoAd ttRewardVideoAd, Runnable success, Runnable fail) {
        if (activity == null || ttRewardVideoAd == null) {
            PLogger.error(TAG, "showRewardAd fail, ad is null");
            fail.run();
            return;
        }
        // success may be granted by three callbacks: video complete, reward arrived, or a close
        // after more than 8 seconds. The compareAndSet lets only the first of these run success.
        AtomicBoolean isSuccessCalled = new AtomicBoolean(false);
        AtomicLong showStartTime = new AtomicLong(0L);
        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // Start of display, used by onAdClose to measure how long the ad was visible.
                showStartTime.set(System.currentTimeMillis());
                MediationBaseManager mediationManager = ttRewardVideoAd.getMediationManager();
                if (mediationManager != null) {
                    final MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    if (showEcpm != null) {
                        logEcpmInfo(showEcpm);
                    }
                }
            }

            @Override
            public void onAdVideoBarClick() {
                PLogger.debug(TAG, "onAdVideoBarClick");
            }

            @Override
            public void onAdClose() {
                // 展示超过 8 秒后关闭也视为获得奖励
                long adShowDuration = System.currentTimeMillis() - showStartTime.get();
                // Example: shown at 0 ms and closed at 9,000 ms gives 9,000 > 8,000, so success
                // runs unless complete or reward already ran it. A close at exactly 8,000 ms does
                // not grant it.
                if (adShowDuration > 8_000 && isSuccessCalled.compareAndSet(false, true)) {
                    success.run();
                }
                PLogger.debug(TAG, "onAdClose");
                // Destroy is posted 100 ms later on the main thread, after any success call above.
                ThreadManager.getInstance().runOnMainThread(() -> {
                    if (ttRewardVideoAd.getMediationManager() != null) {
                        ttRewardVideoAd.getMediationManager().destroy();
                        PLogger.debug(TAG, "ttRewardVideoAd destroy");
                    }
                }, 100);
            }

            @Override
            public void onVideoComplete() {
                PLogger.debug(TAG, "onVideoComplete");
                if (isSuccessCalled.compareAndSet(false, true)) {
                    success.run();
                }
            }

            @Override
            public void onVideoError() {
                fail.run();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                if (isSuccessCalled.compareAndSet(false, true)) {
                    success.run();
                }
                PLogger.debug(TAG, "onRewardArrived isRewardValid:" + isRewardValid + ", rewardType:" + rewardType + ", extraInfo:" + extraInfo);
            }

            @Override
            public void onSkippedVideo() {
                PLogger.debug(TAG, "onSkippedVideo");
            }
        });

        // The listener is set before this call so that onAdShow can record the start time.
        ttRewardVideoAd.showRewardVideoAd(activity);
    }


    /**
     * Requests a single feed ad at the given image size. The extra objects set muted autoplay, a
     * 1000 to 2000 video duration range and the download-confirm policy on the mediation slot.
     */
    private AdSlot buildFeedAdslot(int type, int width, int height) {
        return new AdSlot.Builder().setCodeId("103922691").setImageAcceptedSize(width, height).setAdCount(1).setMediationAdSlot(new MediationAdSlot.Builder().setExtraObject("key_gdt_video_option", new VideoOption.Builder().setAutoPlayMuted(true).setAutoPlayPolicy(1).build()).setExtraObject("key_gdt_min_video_duration", 1000).setExtraObject("key_gdt_max_video_duration", 2000).setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm)
                        .build()).build();
    }

    /**
     * expressContainer's context must be an Activity, because it is cast both for the ad request
     * and for the dislike dialog. On error, the container is cleared on the main thread and fail
     * runs if it is not null. A null or empty ad list ends the call with neither callback;
     * otherwise the first ad is shown.
     */
    public void loadFeed(int type, FrameLayout expressContainer, int width, int height, CommonCallback<TTNativeExpressAd> success, Runnable fail) {
        initMediationAdSdk(() -> {
            final Activity activity = (Activity) expressContainer.getContext();
            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
            ttAdNative.loadFeedAd(buildFeedAdslot(type, width, height), new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    PLogger.error(TAG, "loadFeed fail, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                        ThreadManager.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                expressContainer.removeAllViews();
                            }
                        });
                        if (fail != null) {
                            fail.run();
                        }
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        return;
                    }
                    showFeedAd(activity, ads.get(0), expressContainer);
                }
            });
        }, fail);
    }

    /**
     * 展示穿山甲信息流广告（仅模板渲染）
     */
    private void showFeedAd(Activity activity, TTFeedAd ttFeedAd, FrameLayout expressContainer) {
        // Picking a dislike reason removes the ad from the container.
        ttFeedAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int i, String s, boolean b) {
                expressContainer.removeAllViews();
            }

            @Override
            public void onCancel() {

            }
        });
        //重要：Feed广告必须进行渲染后才能展示，任何时候都要记得调用该方法
        MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
        // Only ads that report template rendering are set up and rendered; any other feed ad is
        // left unshown.
        if (mediationManager != null && mediationManager.isExpress()) {
            // 模板渲染
            ttFeedAd.setExpressRenderListener(new MediationExpressRenderListener() {
                @Override
                public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                if (ttFeedAd != null) {
                    //展示广告
                    final View adView = ttFeedAd.getAdView();
                    // A View can have only one parent and addView throws if it already has one, so
                    // the ad view is detached from any earlier parent first.
                    if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                        final ViewGroup parent = (ViewGroup) adView.getParent();
                        parent.removeView(adView);
                    }
                    expressContainer.removeAllViews();
                    expressContainer.addView(adView);
                }
                }

                @Override
                public void onRenderFail(View view, String s, int i) {
                    // Render failure only logs; the container keeps whatever it held and fail is
                    // not run.
                    PLogger.warn(TAG, "feed ad render fail, errorCode:" + i + ", errorMsg:" + s);
                }

                @Override
                public void onAdClick() {
                }

                @Override
                public void onAdShow() {
                    MediationBaseManager mediationManager = ttFeedAd.getMediationManager();
                    if (mediationManager != null) {
                        final MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                        if (showEcpm != null) {
                            logEcpmInfo(showEcpm);
                        }
                    }
                }
            });
            ttFeedAd.render();

        }
    }

    /**
     * type selects the code id from bannerCodeIdMap. Only 1 and 2 are mapped, so any other type
     * gives a null code id.
     */
    private AdSlot buildBannerAdslot(int type, int width, int height) {
        return new AdSlot.Builder()
                .setCodeId(bannerCodeIdMap.get(type))
                .setImageAcceptedSize(width, height)
                .build();
    }

    /**
     * Banner code ids by type, filled in by an instance initializer of an anonymous HashMap
     * subclass.
     */
    private final Map<Integer, String> bannerCodeIdMap = new HashMap<Integer, String>() {
        {
            put(1, "103582333");
            put(2, "103581718");
        }
    };

    public void loadBannerAd(int type, FrameLayout expressContainer, int width, int height, CommonCallback<TTNativeExpressAd> success, Runnable fail) {
        // Passes straight to loadBanner with the same arguments.
        loadBanner(type, expressContainer, width, height, success, fail);
    }

    /**
     * The request uses the helper's stored context. On load, the first ad is shown and then handed
     * to success. expressContainer's context is cast to Activity for the dislike dialog, so it
     * must be one. On error, the container is cleared on the main thread and fail runs if it is
     * not null.
     */
    public void loadBanner(int type, FrameLayout expressContainer, int width, int height, CommonCallback<TTNativeExpressAd> success, Runnable fail) {
        initMediationAdSdk(() -> {
            // 创建TTAdNative对象，用于调用广告请求接口
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
            mTTAdNative.loadBannerExpressAd(buildBannerAdslot(type, width, height), new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    PLogger.error(TAG, "loadBannerAd fail, errorCode:" + code + ", errorMsg:" + message);
                    ThreadManager.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            expressContainer.removeAllViews();
                        }
                    });
                    if (fail != null) {
                        fail.run();
                    }
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        return;
                    }
                    final Activity activity = (Activity) expressContainer.getContext();
                    showBannerView(activity, ads.get(0), expressContainer);
                    success.onCall(ads.get(0));
                }
            });
        }, fail);
    }

    /**
     * 展示穿山甲 banner 广告
     */
    private void showBannerView(Activity activity, TTNativeExpressAd bannerAd, ViewGroup expressContainer) {
        // Returns without showing anything if the ad or the container is null.
        if (bannerAd == null || expressContainer == null) {
            return;
        }
        bannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {

            }

            @Override
            public void onAdShow(View view, int type) {
                MediationBaseManager mediationManager = bannerAd.getMediationManager();
                if (mediationManager != null) {
                    final MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    if (showEcpm != null) {
                        logEcpmInfo(showEcpm);
                    }
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                PLogger.debug(TAG, "onRenderSuccess {}/{}", width, height);
            }
        });
        // Picking a dislike reason removes the banner from the container.
        bannerAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int i, String s, boolean b) {
                expressContainer.removeAllViews();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShow() {

            }
        });


        // The express view is added directly, with no render call here. A null view leaves the
        // container as it was.
        final View bannerView = bannerAd.getExpressAdView();
        if (bannerView != null) {
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    expressContainer.removeAllViews();
                    expressContainer.addView(bannerView);
                }
            });
        }
    }

    /**
     * Called from the show or close callback of each ad type with the shown ad's eCPM info.
     */
    public static void logEcpmInfo(MediationAdEcpmInfo ecpmInfo) {
    }

    /**
     * 获取竞价类型的名称
     *
     * @param biddingType 竞价类型
     * @return 竞价类型名称
     */
    private static String getBiddingTypeName(int biddingType) {
        // Any value other than 0, 1 or 2 maps to UNKNOWN.
        switch (biddingType) {
            case 0:
                return "WATERFALL"; // 瀑布流
            case 1:
                return "CLIENT_BIDDING"; // 客户端竞价
            case 2:
                return "SERVER_BIDDING"; // 服务端竞价
            default:
                return "UNKNOWN"; // 未知类型
        }
    }
}
