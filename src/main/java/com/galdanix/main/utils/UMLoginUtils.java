/*
 * Starts a login through UMShareAPI. For WEIXIN, QQ and SINA it first checks that the client app
 * is installed, and if not it shows a toast and stops. Other SHARE_MEDIA values skip the check;
 * the outcome of the request is reported to the given listener.
 */
package com.galdanix.main.utils;

import android.app.Activity;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMLoginUtils {


    public static void login(Activity activity,SHARE_MEDIA shareMedia,UMAuthListener listener){
        if (shareMedia == SHARE_MEDIA.WEIXIN) {
            boolean isWeiXin = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN);
            if (!isWeiXin) {
                ToastUtils.showShortToast(activity, "您还未安装微信");
                return;
            }
        } else if (shareMedia == SHARE_MEDIA.QQ) {
            boolean isQQ = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.QQ);
            if (!isQQ) {
                ToastUtils.showShortToast(activity, "您还未安装QQ客户端");
                return;
            }
        } else if (shareMedia == SHARE_MEDIA.SINA) {
            boolean isSina = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.SINA);
            if (!isSina) {
                ToastUtils.showShortToast(activity, "您还未安装微博");
                return;
            }
        }
        UMShareConfig mShareConfig = new UMShareConfig();
        // Requests authorization as part of fetching user info; the config is set on the
        // activity's UMShareAPI before getPlatformInfo is called.
        mShareConfig.isNeedAuthOnGetUserInfo(true);
        UMShareAPI.get(activity).setShareConfig(mShareConfig);
        UMShareAPI.get(activity).getPlatformInfo(activity, shareMedia, listener);
    }
}
