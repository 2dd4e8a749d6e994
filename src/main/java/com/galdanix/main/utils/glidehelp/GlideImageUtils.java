/*
 * Static helpers around GlideApp for loading avatars and other images into ImageViews or Bitmaps,
 * plus reporting and clearing the cache. The public load methods pick flags for loadImageInternal
 * or loadBitmapInternal. Those apply placeholders, cache skipping, a 300 ms cross-fade and a
 * center-crop plus rounded-corner transform. updateUserHeadImage makes sure a user's avatar exists
 * at a fixed profile path on the server, uploading a converted copy of an external URL when a HEAD
 * request fails, and loadUserHeadImage reads from that same path.
 */
package com.galdanix.main.utils.glidehelp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.Transition;
import com.galdanix.common.utils.CircleRoundDrawable;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.common.utils.ImageFileUtils;
import com.galdanix.main.R;
import com.galdanix.main.utils.GlideRoundTransform;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;
import com.galdanix.runtime.utils.CURL;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import java.io.ByteArrayInputStream;
import java.io.File;

public class GlideImageUtils {

    public interface OnCallback<T> {
        void onResult(T result);
    }

    private static final String TAG = "GLIDE_IMAGE_UTILS";

    /**
     * Shared 300 ms cross-fade; with cross-fade enabled the placeholder fades out while the image
     * fades in.
     */
    static DrawableCrossFadeFactory drawableCrossFadeFactory =
            new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build();

    /**
     * Runs only for non-empty URLs that start with http; otherwise nothing happens and callBack is
     * never run. The work runs on a ThreadManager worker, and callBack is posted to the main
     * thread only on success.
     */
    public static void updateUserHeadImage(Context context, String uid, String url, Runnable callBack) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            ThreadManager.getInstance().execute(() -> {
                String fileName = uid + "_head.png";
                String remotePath = "user/profile/" + fileName;
                String targetHttpUrl = "http://app-host.example/" + remotePath;
                try {
                    // A successful HEAD is taken to mean the avatar already exists, so nothing is
                    // uploaded; any exception from it leads to the download-and-upload path.
                    new CURL.Builder().setUrl(targetHttpUrl).build().head();
                    if (callBack != null) {
                        ThreadManager.getInstance().runOnMainThread(callBack);
                    }
                } catch (Exception e) {
                    PLogger.error(TAG, "Failed to head user head image: " + e.getMessage());
                    try {
                        byte[] data = new CURL.Builder().setUrl(url).build().get().raw();
                        // The downloaded bytes are recompressed to WebP but uploaded under the
                        // .png-named remotePath.
                        byte[] webpData = ImageFileUtils.compressToWebp(context, new ByteArrayInputStream(data), 120);
                        COSUploadUtils.uploadBytes(context, new CosUploadListener() {
                            @Override
                            public void onProgress(long currentSize, long fileTotalSize) {

                            }

                            @Override
                            public void onSuccess(String remotePath, String fileName) {
                                PLogger.debug(TAG, "Successfully uploaded user head image to COS: " + remotePath);
                                if (callBack != null) {
                                    ThreadManager.getInstance().runOnMainThread(callBack);
                                }
                            }

                            @Override
                            public void onFail(Exception ex) {
                                PLogger.error(TAG, "Failed to upload user head image: " + ex.getMessage());
                            }
                        }, remotePath, webpData);
                    } catch (Exception ex) {
                        PLogger.error(TAG, "Failed to update user head image: " + ex.getMessage());
                    }
                }
            });

        }
    }

    /**
     * Builds the same URL that updateUserHeadImage uploads to. A non-zero version is appended as a
     * query parameter, e.g. version 3 gives "..._head.png?v=3", so a new version is a new Glide
     * cache key.
     */
    public static void loadUserHeadImage(Context context, String uid, int userInfoVersion, ImageView head) {
        String fileName = uid + "_head.png";
        String url = "http://app-host.example/" + "user/profile/" + fileName;
        if (userInfoVersion != 0) {
            url += "?v=" + userInfoVersion;
        }
        loadHeadImage(context, url, head);

    }

    /**
     * Uses a circular placeholder and a circle crop, with no error drawable.
     */
    public static void loadHeadImage(Context context, String url, ImageView head) {
        CircleRoundDrawable placeHolder = new CircleRoundDrawable(context, R.mipmap.icon_blank_header);
        GlideApp.with(context)
                .load(url)
                .placeholder(placeHolder)
                .transition(DrawableTransitionOptions.with(drawableCrossFadeFactory))
                .circleCrop()
                .into(head);
    }

    public static void loadImageFromInternetRound(Context context, String url, ImageView image, int round) {
        loadImageInternal(context, url, image, false, false, true, round);
    }

    /**
     * Delivers a cropped, rounded Bitmap to the callback instead of filling a view.
     */
    public static void loadImageFromInternetRound2Bitmap(Context context, String url, int round, OnCallback<Bitmap> callback) {
        loadBitmapInternal(context, url, round, callback);
    }

    /**
     * Same as the overload above with a round of 0 dp.
     */
    public static void loadImageFromInternetRound2Bitmap(Context context, String url, OnCallback<Bitmap> callback) {
        loadBitmapInternal(context, url, 0, callback);
    }

    /**
     * Same as loadImageFromInternet but with no placeholder or error drawable.
     */
    public static void loadImageFromInternetNoPlace(Context context, String url, ImageView image) {
        loadImageInternal(context, url, image, false, false, false, 0);
    }

    public static void loadImageFromInternet(Context context, String url, ImageView image) {
        loadImageInternal(context, url, image, false, false, true, 0);
    }

    /**
     * Resource and local file loads skip both the memory and disk caches.
     */
    public static void loadImageFromResourceRound(Context context, int Resource, ImageView image, int round) {
        loadImageInternal(context, Resource, image, false, true, false, round);
    }

    public static void loadImageFromLocalRound(Context context, File file, ImageView image, int round) {
        loadImageInternal(context, file, image, false, true, true, round);
    }

    /**
     * url may be a String, File or resource id, and round is in dp, converted to px. The
     * placeholder also serves as the error drawable. The cross-fade is skipped for gifs. The
     * transform and the load itself happen only when image is non-null.
     */
    private static void loadImageInternal(Context context, Object url, ImageView image, boolean gif, boolean disDiskCache, boolean isUsePlacHold, float round) {
        RequestBuilder res = GlideApp.with(context).load(url);
        int px = DpPxConvertUtil.dip2px(context, (int) round);
        if (disDiskCache) {
            res = (RequestBuilder) ((RequestBuilder) res.skipMemoryCache(true)).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (isUsePlacHold) {
            CircleRoundDrawable aDefault = new CircleRoundDrawable(context, R.mipmap.icon_blank);
            // The radius is at least 1 px, so a round of 0 still gives a radius of 1.
            aDefault.setRoundAngle(Math.max(1, px));
            aDefault.setType(1);
            res = (RequestBuilder) ((RequestBuilder) res.placeholder(aDefault)).error(aDefault);
        }
        if (!gif) {
            res = res.transition(DrawableTransitionOptions.with(drawableCrossFadeFactory));
        }
        if (image != null) {
            ((RequestBuilder) res.transform(new CenterCrop(), new GlideRoundTransform(context, px))).into(image);
        }
    }

    /**
     * Decodes to a Bitmap with the same crop and rounding. The callback is called only when the
     * bitmap is ready, never on failure, and onLoadCleared does nothing.
     */
    private static void loadBitmapInternal(Context context, Object url, float round, OnCallback<Bitmap> callback) {
        int px = DpPxConvertUtil.dip2px(context, (int) round);
        RequestBuilder<Bitmap> res = GlideApp.with(context).asBitmap().load(url).transform(new CenterCrop(), new GlideRoundTransform(context, px));

        res.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                if (callback != null) {
                    callback.onResult(bitmap);
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    /**
     * Sums the internal and external cache directories recursively and formats the total. Any
     * exception, such as getExternalCacheDir returning null, gives an empty string.
     */
    public static String getCacheSize(Context context) {
        try {
            long Size = getFolderSize(new File(context.getCacheDir().getAbsolutePath())) +
                    getFolderSize(new File(context.getExternalCacheDir().getAbsolutePath()));
            return FileUtil.formatFileSize(Size);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //递归
    private static long getFolderSize(File file) throws Exception {
        // Recursive size of a directory tree; an exception inside, such as listFiles returning
        // null, is caught and the sum gathered so far is returned.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static void clearImageDiskCache(Context context) {
        // Glide requires clearDiskCache to run off the main thread, so it runs on a worker.
        ThreadManager.getInstance().execute(() -> {
            GlideApp.get(context).clearDiskCache();
        });

    }

    public static void clearImageMemoryCache(Context context) {
        // Glide requires clearMemory to run on the main thread.
        ThreadManager.getInstance().runOnMainThread(() -> {
            GlideApp.get(context).clearMemory();
        });

    }
}
