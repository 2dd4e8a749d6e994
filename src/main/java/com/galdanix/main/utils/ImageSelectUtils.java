package com.galdanix.main.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.galdanix.common.utils.BitmapUtils;
import com.galdanix.main.utils.glidehelp.GlideApp;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;
import com.luck.picture.lib.basic.PictureSelectionModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.ActivityCompatHelper;
import com.luck.picture.lib.utils.PictureFileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picture picking and previewing through the picture selector, with pictures drawn by Glide.
 * Cropping is a centred square cut made here: the picked media then reports isCut() and
 * getCutPath().
 */
public class ImageSelectUtils {
    private static final String TAG = "ImageSelectUtils";

    /**
     * Folder under the cache directory holding the square cuts.
     */
    private static final String CROP_DIR = "picture_crop";

    /**
     * Largest side of a square cut in px.
     */
    private static final int CROP_MAX_SIZE = 512;

    private static final ImageEngine IMAGE_ENGINE = new GlideEngine();

    private ImageSelectUtils() {
    }

    /**
     * Opens the picture picker for images only, with no minimum count.
     *
     * @see #selectImage(Context, boolean, int, int, boolean, int, List, OnResultCallbackListener)
     */
    public static void selectImage(Context context, boolean isSingle, int maxSelectNum, boolean isCrop,
                                   int previewImage, List<LocalMedia> selectedList,
                                   OnResultCallbackListener<LocalMedia> listener) {
        selectImage(context, isSingle, 0, maxSelectNum, isCrop, previewImage, selectedList, listener);
    }

    /**
     * Opens the picture picker for images only.
     *
     * @param context      an activity
     * @param isSingle     one picture only; otherwise between minSelectNum and maxSelectNum
     * @param isCrop       cut each picked picture to a centred square (see class doc)
     * @param previewImage 1: a picture can be opened full screen in the picker before it is
     *                     chosen; 0: tapping a picture in single mode returns it at once
     * @param selectedList pictures shown as already chosen, or null
     * @param listener     gets the chosen pictures (all of them, not only the new ones) on the
     *                     main thread, or onCancel
     */
    public static void selectImage(Context context, boolean isSingle, int minSelectNum, int maxSelectNum,
                                   boolean isCrop, int previewImage, List<LocalMedia> selectedList,
                                   OnResultCallbackListener<LocalMedia> listener) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        PictureSelectionModel model = PictureSelector.create(context)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(IMAGE_ENGINE)
                .setSelectionMode(isSingle ? SelectModeConfig.SINGLE : SelectModeConfig.MULTIPLE)
                .setMaxSelectNum(isSingle ? 1 : Math.max(1, maxSelectNum))
                .setMinSelectNum(isSingle ? 0 : Math.max(0, minSelectNum))
                .setImageSpanCount(4)
                .isDisplayCamera(false)
                .isPreviewImage(previewImage == 1)
                .isDirectReturnSingle(isSingle && previewImage != 1)
                .isGif(false);
        if (!isSingle && selectedList != null && !selectedList.isEmpty()) {
            model.setSelectedData(selectedList);
        }
        model.forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                if (listener == null) {
                    return;
                }
                if (!isCrop || result == null || result.isEmpty()) {
                    listener.onResult(result);
                    return;
                }
                Context appContext = context.getApplicationContext();
                ThreadManager.getInstance().execute(() -> {
                    for (LocalMedia media : result) {
                        cropToSquare(appContext, media);
                    }
                    ThreadManager.getInstance().runOnMainThread(() -> listener.onResult(result));
                });
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Cuts the largest centred square out of the picture, at most CROP_MAX_SIZE px a side, saves
     * it as PNG in the crop folder and records it on the media. A picture that can't be read is
     * left uncut.
     */
    private static void cropToSquare(Context context, LocalMedia media) {
        Bitmap source = decode(context, media);
        if (source == null) {
            PLogger.warn(TAG, "cropToSquare: cannot read " + media.getPath());
            return;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        Bitmap scaled = side > CROP_MAX_SIZE ? Bitmap.createScaledBitmap(square, CROP_MAX_SIZE, CROP_MAX_SIZE, true) : square;
        File dir = new File(context.getCacheDir(), CROP_DIR);
        String name = "crop_" + System.currentTimeMillis() + "_" + Math.abs(String.valueOf(media.getPath()).hashCode()) + ".png";
        String path = BitmapUtils.saveBitmap(context, scaled, name, dir.getAbsolutePath());
        if (path != null) {
            media.setCut(true);
            media.setCutPath(path);
            media.setCropImageWidth(scaled.getWidth());
            media.setCropImageHeight(scaled.getHeight());
        }
        if (scaled != square) {
            scaled.recycle();
        }
        if (square != source) {
            square.recycle();
        }
        source.recycle();
    }

    private static Bitmap decode(Context context, LocalMedia media) {
        String realPath = media.getRealPath();
        if (!TextUtils.isEmpty(realPath) && new File(realPath).canRead()) {
            return BitmapFactory.decodeFile(realPath);
        }
        String path = media.getPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (PictureMimeType.isContent(path)) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Shows the pictures full screen, starting at position. Local files, content URIs and http
     * URLs are all shown.
     */
    public static void previewImage(Context context, int position, List<LocalMedia> list) {
        if (list == null || list.isEmpty() || !ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        int start = Math.max(0, Math.min(position, list.size() - 1));
        PictureSelector.create(context)
                .openPreview()
                .setImageEngine(IMAGE_ENGINE)
                .isHidePreviewDownload(true)
                .startActivityPreview(start, false, new ArrayList<>(list));
    }

    /**
     * Deletes the picker's cached files (compressed and copied pictures) and the square cuts.
     */
    public static void cleanCache(Context context) {
        try {
            PictureFileUtils.deleteAllCacheDirFile(context);
        } catch (Exception e) {
            PLogger.error(TAG, "cleanCache: " + e.getMessage());
        }
        File[] files = new File(context.getCacheDir(), CROP_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Draws the picker's pictures with Glide.
     */
    private static class GlideEngine implements ImageEngine {

        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            if (!ActivityCompatHelper.assertValidRequest(context)) {
                return;
            }
            GlideApp.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
            if (!ActivityCompatHelper.assertValidRequest(context)) {
                return;
            }
            GlideApp.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
        }

        @Override
        public void loadAlbumCover(Context context, String url, ImageView imageView) {
            if (!ActivityCompatHelper.assertValidRequest(context)) {
                return;
            }
            GlideApp.with(context).asBitmap().load(url).override(180, 180).sizeMultiplier(0.5f)
                    .transform(new CenterCrop()).into(imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            if (!ActivityCompatHelper.assertValidRequest(context)) {
                return;
            }
            GlideApp.with(context).load(url).override(200, 200).centerCrop().into(imageView);
        }

        @Override
        public void pauseRequests(@NonNull Context context) {
            if (!ActivityCompatHelper.assertValidRequest(context)) {
                return;
            }
            GlideApp.with(context).pauseRequests();
        }

        @Override
        public void resumeRequests(@NonNull Context context) {
            if (!ActivityCompatHelper.assertValidRequest(context)) {
                return;
            }
            GlideApp.with(context).resumeRequests();
        }
    }
}
