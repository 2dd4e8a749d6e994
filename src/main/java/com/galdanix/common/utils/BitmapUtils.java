package com.galdanix.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers: saving to files and the square icon used for launcher shortcuts.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * Side of the square returned by centerSquareScaleBitmap, the launcher icon size in px.
     */
    private static final int SHORTCUT_ICON_SIZE = 192;

    private BitmapUtils() {
    }

    /**
     * Saves into the picture album directory (see ImageFileUtils.getAlbumDir) and tells the media
     * scanner about the file.
     *
     * @return the absolute path, or null when the bitmap is null or the file cannot be written
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File dir = ImageFileUtils.getAlbumDir(context);
        String path = saveBitmap(context, bitmap, fileName, dir.getAbsolutePath());
        if (path != null) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        }
        return path;
    }

    /**
     * Saves as dirPath/fileName, replacing a file of that name. The format follows the extension:
     * .jpg/.jpeg as JPEG, .webp as WEBP, anything else as PNG.
     *
     * @return the absolute path, or null when the bitmap is null or the file cannot be written
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName, String dirPath) {
        if (bitmap == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirPath)) {
            return null;
        }
        File file = new File(dirPath, fileName);
        return saveBitmapByPath(context, bitmap, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }

    /**
     * Saves to the full path, creating missing parent directories.
     *
     * @return true when the file was written
     */
    public static boolean saveBitmapByPath(Context context, Bitmap bitmap, String filePath) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            return bitmap.compress(formatOf(filePath), 100, os);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapByPath failed: " + filePath, e);
            return false;
        }
    }

    private static Bitmap.CompressFormat formatOf(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (lower.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }

    /**
     * Cuts the largest centred square out of the bitmap and scales it to the launcher icon size.
     * The source bitmap is left as it is.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);
        if (side <= 0) {
            return bitmap;
        }
        Bitmap square = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
        if (side == SHORTCUT_ICON_SIZE) {
            return square;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(square, SHORTCUT_ICON_SIZE, SHORTCUT_ICON_SIZE, true);
        if (square != bitmap && square != scaled) {
            square.recycle();
        }
        return scaled;
    }
}
