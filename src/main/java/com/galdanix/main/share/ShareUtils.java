/*
 * Sends share content through the Umeng social SDK and turns images into saved PNG files. share
 * binds a ShareAction to the requested SHARE_MEDIA once the matching client app is found
 * installed. It then builds image, web, text, music or video media from the ShareDataBean
 * according to its share type, sets the caller's listener and calls share. A failed install,
 * platform or required-content check shows a short toast and returns without sharing, while a null
 * bean returns silently. The two save methods decode a file path or byte array into a Bitmap, pass
 * it to BitmapUtils.saveBitmap, recycle it and wrap the returned path in a File.
 */
package com.galdanix.main.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.media.UMusic;

import java.io.File;

public class ShareUtils {


    /**
     * The activity is used for the install checks, the toasts, resource decoding and the
     * ShareAction itself. A share type that matches none of the cases below falls out of the
     * switch without sharing.
     */
    public static void share(Activity activity, SHARE_MEDIA share_media, ShareDataBean shareDataBean, UMShareListener umShareListener) {
       if (shareDataBean != null) {
           ShareAction shareAction = new ShareAction(activity);
           // Each platform branch binds the target and checks its client app. A missing client
           // returns before any media is built, so the share type is never looked at.
           if (share_media == SHARE_MEDIA.WEIXIN) {
               shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
               boolean isInstall = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN);
               if (!isInstall) {
                   ToastUtils.showShortToast(activity, "您还未安装微信");
                   return;
               }
           } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
               shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
               // WEIXIN_CIRCLE goes through the WEIXIN client, so the install check looks for
               // WEIXIN rather than the circle target.
               boolean isInstall = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN);
               if (!isInstall) {
                   ToastUtils.showShortToast(activity, "您还未安装微信");
                   return;
               }
           } else if (share_media == SHARE_MEDIA.QQ) {
               shareAction.setPlatform(SHARE_MEDIA.QQ);
               boolean isInstall = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.QQ);
               if (!isInstall) {
                   ToastUtils.showShortToast(activity, "您还未安装QQ客户端");
                   return;
               }
           } else if (share_media == SHARE_MEDIA.QZONE) {
               shareAction.setPlatform(SHARE_MEDIA.QZONE);
               // QZONE likewise depends on the QQ client being installed.
               boolean isInstall = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.QQ);
               if (!isInstall) {
                   ToastUtils.showShortToast(activity, "您还未安装QQ客户端");
                   return;
               }
           } else if (share_media == SHARE_MEDIA.SINA) {
               // Here the install check runs before setPlatform; since a missing client returns at
               // once, the order does not change what gets shared.
               boolean isInstall = UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.SINA);
               if (!isInstall) {
                   ToastUtils.showShortToast(activity, "您还未安装微博");
                   return;
               }
               shareAction.setPlatform(SHARE_MEDIA.SINA);
           } else {
               // Any SHARE_MEDIA value not handled above is rejected here.
               ToastUtils.showShortToast(activity, "不支持的分享类型");
               return;
           }
           switch (shareDataBean.getShareType()) {
               case SHARE_IMAGE:
                   // This guard passes when any one of the four image sources is set, even if it
                   // is not the source named by getImageType. The null check after the inner
                   // switch catches that mismatch. Example: imageRes 0, a file url set and
                   // imageType IMAGE_RES leave image null, so the toast is shown.
                   if (TextUtils.isEmpty(shareDataBean.getImageFileUrl()) && shareDataBean.getImageRes() == 0 && shareDataBean.getShareImagesByte() == null && TextUtils.isEmpty(shareDataBean.getImageNetUrl())) {
                       ToastUtils.showShortToast(activity, "分享图片不能为空");
                       return;
                   }
                   UMImage image = null;

                   // With a null image type nothing is built here, and the check before withMedia
                   // catches the null image.
                   if (shareDataBean.getImageType() != null) {
                       switch (shareDataBean.getImageType()) {
                           case IMAGE_RES:
                               if (shareDataBean.getImageRes() != 0) {
                                   //基础资源文件
                                   //通过BitmapFactory初始化Bitmap
                                   Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), shareDataBean.getImageRes());
                                   image = new UMImage(activity, bitmap);
                               }
                               break;
                           case IMAGE_FILE:
                               //文件
                               if (!TextUtils.isEmpty(shareDataBean.getImageFileUrl())) {
                                   // The path is wrapped as given; this method does not check that
                                   // the file exists.
                                   image = new UMImage(activity, new File(shareDataBean.getImageFileUrl()));
                               }
                               break;
                           case IMAGE_BYTE:
                               //二进制
                               if (shareDataBean.getShareImagesByte() != null && shareDataBean.getShareImagesByte().length > 0) {
                                   Bitmap bitmap = BitmapFactory.decodeByteArray(shareDataBean.getShareImagesByte(), 0, shareDataBean.getShareImagesByte().length);
                                   image = new UMImage(activity, bitmap);
                               }
                               break;
                           case IMAGE_NET_URL:
                               //网络路径
                               if (!TextUtils.isEmpty(shareDataBean.getImageNetUrl())) {
                                   // The network URL is handed over as a string; this method does
                                   // not download anything.
                                   image = new UMImage(activity, shareDataBean.getImageNetUrl());
                               }
                               break;
                       }
                       if (image == null) {
                           ToastUtils.showShortToast(activity, "分享图片不能为空");
                           return;
                       }
                       // Title and description come from the same app share fields that the web,
                       // music and video branches use.
                       image.setTitle(shareDataBean.getAppShareTitle());
                       image.setDescription(shareDataBean.getAppShareContent());
                   }
                   if (image == null) {
                       ToastUtils.showShortToast(activity, "分享图片不能为空");
                       return;
                   }
                   // The listener is set before withMedia and share, so it receives the result of
                   // this share call.
                   shareAction.setCallback(umShareListener);
                   shareAction.withMedia(image);
                   shareAction.share();
                   break;
               case SHARE_URL:
                   // Only the link is checked for emptiness; title and description are passed
                   // through as they are.
                   if (TextUtils.isEmpty(shareDataBean.getAppShareUrl())) {
                       ToastUtils.showShortToast(activity, "分享链接不能为空");
                       return;
                   }
                   UMWeb web = new UMWeb(shareDataBean.getAppShareUrl());
                   web.setTitle(shareDataBean.getAppShareTitle());
                   web.setDescription(shareDataBean.getAppShareContent());
                   // The thumbnail is read from the same four image sources as SHARE_IMAGE. Here a
                   // missing or empty source falls back to the launcher icon instead of aborting
                   // the share.
                   UMImage bitmapImage = null;
                   if (shareDataBean.getImageType() != null) {
                       switch (shareDataBean.getImageType()) {
                           case IMAGE_RES:
                               if (shareDataBean.getImageRes() != 0) {
                                   //基础资源文件
                                   //通过BitmapFactory初始化Bitmap
                                   Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), shareDataBean.getImageRes());
                                   bitmapImage = new UMImage(activity, bitmap);
                               }
                               break;
                           case IMAGE_FILE:
                               //文件
                               if (!TextUtils.isEmpty(shareDataBean.getImageFileUrl())) {
                                   bitmapImage = new UMImage(activity, new File(shareDataBean.getImageFileUrl()));
                               }
                               break;
                           case IMAGE_BYTE:
                               //二进制
                               if (shareDataBean.getShareImagesByte() != null && shareDataBean.getShareImagesByte().length > 0) {
                                   Bitmap bitmap = BitmapFactory.decodeByteArray(shareDataBean.getShareImagesByte(), 0, shareDataBean.getShareImagesByte().length);
                                   bitmapImage = new UMImage(activity, bitmap);
                               }
                               break;
                           case IMAGE_NET_URL:
                               //网络路径
                               if (!TextUtils.isEmpty(shareDataBean.getImageNetUrl())) {
                                   bitmapImage = new UMImage(activity, shareDataBean.getImageNetUrl());
                               }
                               break;
                       }
                       // Example: IMAGE_FILE with an empty file url leaves bitmapImage null, so
                       // the launcher icon becomes the thumbnail.
                       if (bitmapImage != null) {
                           web.setThumb(bitmapImage);
                       } else {
                           Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
                           bitmapImage = new UMImage(activity, bitmap);
                           web.setThumb(bitmapImage);
                       }
                   } else {
                       // With no image type at all the launcher icon is used too, so every web
                       // share carries a thumbnail.
                       Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
                       bitmapImage = new UMImage(activity, bitmap);
                       web.setThumb(bitmapImage);
                   }
                   shareAction.setCallback(umShareListener);
                   shareAction.withMedia(web);
                   shareAction.share();
                   break;
               case SHARE_TEXT:
                   // A text share carries the launcher icon as its media alongside getShareText.
                   // The text itself is not checked for emptiness.
                   shareAction.setCallback(umShareListener);
                   Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
                   bitmapImage = new UMImage(activity, bitmap);
                   shareAction.withMedia(bitmapImage);
                   shareAction.withText(shareDataBean.getShareText());
                   shareAction.share();
                   break;
               case SHARE_MUSIC:
                   // Music requires its URL. The thumbnail and target URL are set only when
                   // non-empty, so empty strings never reach those setters.
                   if (TextUtils.isEmpty(shareDataBean.getMusicUrl())) {
                       ToastUtils.showShortToast(activity, "分享音乐链接不能为空");
                       return;
                   }
                   UMusic music = new UMusic(shareDataBean.getMusicUrl());
                   music.setTitle(shareDataBean.getAppShareTitle());
                   if (!TextUtils.isEmpty(shareDataBean.getMusicThumb())) {
                       music.setThumb(new UMImage(activity, shareDataBean.getMusicThumb()));
                   }
                   music.setDescription(shareDataBean.getAppShareContent());
                   if (!TextUtils.isEmpty(shareDataBean.getMuscTargetUrl())) {
                       music.setmTargetUrl(shareDataBean.getMuscTargetUrl());
                   }
                   shareAction.setCallback(umShareListener);
                   shareAction.withMedia(music);
                   shareAction.share();
                   break;
               case SHARE_VIDEO:
                   // Video follows the same rule: the URL is required and the thumbnail is
                   // optional, passed as a string.
                   if (TextUtils.isEmpty(shareDataBean.getVideoUrl())) {
                       ToastUtils.showShortToast(activity, "分享视频链接不能为空");
                       return;
                   }
                   UMVideo video = new UMVideo(shareDataBean.getVideoUrl());
                   video.setTitle(shareDataBean.getAppShareTitle());
                   if (!TextUtils.isEmpty(shareDataBean.getVideoThumb())) {
                       video.setThumb(new UMImage(activity, shareDataBean.getVideoThumb()));
                   }
                   video.setDescription(shareDataBean.getAppShareContent());
                   shareAction.setCallback(umShareListener);
                   shareAction.withMedia(video);
                   shareAction.share();
                   break;
           }
       }
    }

    /**
     * Decodes the image at fileUrl and saves it again as a PNG, returning null when the file
     * cannot be decoded into a Bitmap.
     */
    public static File saveBitmapFileIntoSdCard(Context context, String fileUrl) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileUrl);
        if (bitmap == null) {
            return null;
        }
        // The name is the millisecond count plus .png, so two calls within the same millisecond
        // ask for the same name.
        String savePath = BitmapUtils.saveBitmap(context, bitmap, System.currentTimeMillis() + ".png");
        // Recycling after the save frees the decoded pixels; the bitmap must not be touched after
        // this point.
        bitmap.recycle();
        return new File(savePath);
    }

    /**
     * Returns null for null, empty or undecodable bytes. Otherwise it saves a PNG named by the millisecond
     * timestamp and recycles the decoded bitmap.
     */
    public static File saveBitmapIntoSdCard(Context context, byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            String savePath = BitmapUtils.saveBitmap(context, bitmap, System.currentTimeMillis() + ".png");
            bitmap.recycle();
            return new File(savePath);
        }
        return null;
    }
}
