// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): the local ad loader and the plain ad objects it hands out.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.Collections;

/**
 * Every load answers on the main thread. Without TTAdSdk.setNextAdAvailable(true) it answers
 * "no ad available"; with it, the load hands out one ad whose view is a plain View, and showing it
 * runs the ad's whole life (show, complete/reward, close) at once.
 */
final class LocalAdService {

    static final int NO_AD_CODE = 20001;
    static final String NO_AD_MESSAGE = "no ad available";
    static final int NOT_INITIALIZED_CODE = -1;

    /**
     * The close type reported when a splash ad closes by itself.
     */
    static final int SPLASH_CLOSE_TYPE = 1;

    static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new Loader(context);
        }
    };

    private LocalAdService() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Loader implements TTAdNative {

        private final Context context;

        Loader(Context context) {
            this.context = context;
        }

        /**
         * Unlike the real SDK, which requests an ad over the network, each load here answers only
         * from the one-shot TTAdSdk flag and ignores the slot's code id; the flag is taken even
         * when the listener is null, so such a call still uses it up.
         */
        @Override
        public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
            final boolean available = TTAdSdk.takeNextAdAvailable();
            if (listener == null) {
                return;
            }
            post(() -> {
                if (!available) {
                    listener.onSplashLoadFail(new CSJAdError(NO_AD_CODE, NO_AD_MESSAGE));
                    return;
                }
                // The splash is a blank View, and render success follows load success in the same
                // main-thread turn.
                SplashAd ad = new SplashAd(new View(context));
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            });
        }

        @Override
        public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
            final boolean available = TTAdSdk.takeNextAdAvailable();
            if (listener == null) {
                return;
            }
            post(() -> {
                if (!available) {
                    listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
                    return;
                }
                RewardVideoAd ad = new RewardVideoAd();
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            });
        }

        @Override
        public void loadFeedAd(AdSlot adSlot, FeedAdListener listener) {
            final boolean available = TTAdSdk.takeNextAdAvailable();
            if (listener == null) {
                return;
            }
            post(() -> {
                if (!available) {
                    listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
                    return;
                }
                TTFeedAd ad = new FeedAd(new View(context), width(adSlot), height(adSlot));
                listener.onFeedAdLoad(Collections.singletonList(ad));
            });
        }

        @Override
        public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
            final boolean available = TTAdSdk.takeNextAdAvailable();
            if (listener == null) {
                return;
            }
            post(() -> {
                if (!available) {
                    listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
                    return;
                }
                TTNativeExpressAd ad = new ExpressAd(new View(context), width(adSlot), height(adSlot));
                listener.onNativeExpressAdLoad(Collections.singletonList(ad));
            });
        }

        /**
         * Reported sizes echo the slot: the express size if positive, else the image size, else 0
         * for a null slot; nothing is measured.
         */
        private static float width(AdSlot slot) {
            if (slot == null) {
                return 0;
            }
            return slot.expressViewAcceptedWidth > 0 ? slot.expressViewAcceptedWidth : slot.imageAcceptedWidth;
        }

        private static float height(AdSlot slot) {
            if (slot == null) {
                return 0;
            }
            return slot.expressViewAcceptedHeight > 0 ? slot.expressViewAcceptedHeight : slot.imageAcceptedHeight;
        }
    }

    /**
     * The mediation side every stand-in ad shares: template rendered, no price data.
     */
    private static final class Mediation implements MediationNativeManager {

        private boolean destroyed;

        /**
         * Each call returns a new, empty MediationAdEcpmInfo, so no price is reported, where the
         * real SDK gives the shown ad's eCPM.
         */
        @Override
        public MediationAdEcpmInfo getShowEcpm() {
            return new MediationAdEcpmInfo();
        }

        @Override
        public void destroy() {
            destroyed = true;
        }

        @Override
        public boolean isExpress() {
            return true;
        }
    }

    /**
     * Calls the runnable the first time the view is attached to a window.
     */
    private static void onFirstAttach(View view, Runnable runnable) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                runnable.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private static final class SplashAd implements CSJSplashAd {

        private final View view;
        private final Mediation mediation = new Mediation();
        private SplashAdListener listener;
        private boolean shown;

        SplashAd(View view) {
            this.view = view;
        }

        @Override
        public void setSplashAdListener(SplashAdListener listener) {
            this.listener = listener;
        }

        /**
         * Adds the view, then (on later main-thread turns) reports the splash shown and closed.
         */
        @Override
        public void showSplashView(ViewGroup container) {
            if (shown || container == null) {
                return;
            }
            shown = true;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            post(() -> {
                if (listener != null) {
                    listener.onSplashAdShow(this);
                }
                // The close is posted one turn after the show, so the splash ends at once instead
                // of after its countdown.
                post(() -> {
                    if (listener != null) {
                        listener.onSplashAdClose(this, SPLASH_CLOSE_TYPE);
                    }
                });
            });
        }

        @Override
        public MediationBaseManager getMediationManager() {
            return mediation;
        }
    }

    private static final class RewardVideoAd implements TTRewardVideoAd {

        private final Mediation mediation = new Mediation();
        private RewardAdInteractionListener listener;
        private boolean shown;

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * An ad is shown once; it plays to the end and earns its reward at once.
         */
        @Override
        public void showRewardVideoAd(Activity activity) {
            if (shown) {
                return;
            }
            shown = true;
            post(() -> {
                RewardAdInteractionListener l = listener;
                if (l == null) {
                    return;
                }
                l.onAdShow();
                l.onVideoComplete();
                // The reward always verifies as amount 1 named "reward", however the slot was set
                // up.
                l.onRewardVerify(true, 1, "reward", 0, "");
                l.onRewardArrived(true, 0, new Bundle());
                l.onAdClose();
            });
        }

        @Override
        public MediationBaseManager getMediationManager() {
            return mediation;
        }
    }

    private static final class FeedAd implements TTFeedAd {

        private final View view;
        private final float width;
        private final float height;
        private final Mediation mediation = new Mediation();
        private MediationExpressRenderListener renderListener;
        private TTAdDislike.DislikeInteractionCallback dislikeCallback;

        FeedAd(View view, float width, float height) {
            this.view = view;
            this.width = width;
            this.height = height;
            onFirstAttach(view, () -> {
                if (renderListener != null) {
                    renderListener.onAdShow();
                }
            });
        }

        @Override
        public MediationNativeManager getMediationManager() {
            return mediation;
        }

        @Override
        public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
            this.dislikeCallback = callback;
        }

        @Override
        public void setExpressRenderListener(MediationExpressRenderListener listener) {
            this.renderListener = listener;
        }

        @Override
        public void render() {
            post(() -> {
                if (renderListener != null) {
                    renderListener.onRenderSuccess(view, width, height, true);
                }
            });
        }

        @Override
        public View getAdView() {
            return view;
        }
    }

    private static final class ExpressAd implements TTNativeExpressAd {

        private final View view;
        private final float width;
        private final float height;
        private final Mediation mediation = new Mediation();
        private ExpressAdInteractionListener interactionListener;
        private TTAdDislike.DislikeInteractionCallback dislikeCallback;
        private boolean destroyed;

        ExpressAd(View view, float width, float height) {
            this.view = view;
            this.width = width;
            this.height = height;
            onFirstAttach(view, () -> {
                if (interactionListener != null && !destroyed) {
                    interactionListener.onAdShow(view, 0);
                }
            });
        }

        @Override
        public View getExpressAdView() {
            return view;
        }

        /**
         * The ad is rendered already; the new listener hears so on the main thread.
         */
        @Override
        public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
            this.interactionListener = listener;
            if (listener != null) {
                post(() -> {
                    if (!destroyed) {
                        listener.onRenderSuccess(view, width, height);
                    }
                });
            }
        }

        @Override
        public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
            this.dislikeCallback = callback;
        }

        @Override
        public MediationBaseManager getMediationManager() {
            return mediation;
        }

        @Override
        public void destroy() {
            destroyed = true;
            interactionListener = null;
            dislikeCallback = null;
            mediation.destroy();
        }
    }
}
