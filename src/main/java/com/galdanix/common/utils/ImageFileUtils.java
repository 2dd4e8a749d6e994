package com.galdanix.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image file helpers: the album directory, temporary picture files and WebP compression.
 */
public class ImageFileUtils {
    private static final String TAG = "ImageFileUtils";
    private static final String ALBUM_DIR_NAME = "GaldaNix";

    private ImageFileUtils() {
    }

    /**
     * The album directory: Pictures/GaldaNix on shared storage when it can be written, otherwise
     * the app's own external Pictures directory, otherwise the app's files directory.
     */
    public static File getAlbumDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM_DIR_NAME);
            if ((shared.exists() || shared.mkdirs()) && shared.canWrite()) {
                return shared;
            }
        }
        File own = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (own != null && (own.exists() || own.mkdirs()) && own.canWrite()) {
            return own;
        }
        File internal = new File(context.getFilesDir(), "Pictures");
        if (!internal.exists()) {
            internal.mkdirs();
        }
        return internal;
    }

    /**
     * Creates a new empty JPEG file in the album directory, named by the current time, for
     * example IMG_20240101_120000_123.jpg.
     */
    public static File createTmpFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(getAlbumDir(context), "IMG_" + timeStamp + ".jpg");
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Compresses the image file to WebP no larger than maxSizeKb kilobytes where possible.
     *
     * @return the WebP bytes, or null when the file is not a readable image
     */
    public static byte[] compressToWebp(Context context, File file, int maxSizeKb) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return compressToWebp(context, in, maxSizeKb);
        } catch (IOException e) {
            Log.e(TAG, "compressToWebp failed: " + file, e);
            return null;
        }
    }

    /**
     * Decodes the stream and encodes it as WebP, lowering the quality step by step, then halving
     * the size, until the result fits in maxSizeKb kilobytes. The smallest result is returned even
     * if it is still larger. The stream is not closed.
     *
     * @return the WebP bytes, or null when the data is not an image
     */
    @SuppressWarnings("deprecation")
    public static byte[] compressToWebp(Context context, InputStream in, int maxSizeKb) {
        if (in == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return null;
        }
        Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
        long maxBytes = Math.max(1, maxSizeKb) * 1024L;
        byte[] result = null;
        Bitmap current = bitmap;
        try {
            while (true) {
                for (int quality = 90; quality >= 30; quality -= 15) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    current.compress(format, quality, os);
                    byte[] bytes = os.toByteArray();
                    if (result == null || bytes.length < result.length) {
                        result = bytes;
                    }
                    if (bytes.length <= maxBytes) {
                        return bytes;
                    }
                }
                int w = current.getWidth() / 2;
                int h = current.getHeight() / 2;
                if (w < 32 || h < 32) {
                    return result;
                }
                Bitmap smaller = Bitmap.createScaledBitmap(current, w, h, true);
                if (current != bitmap) {
                    current.recycle();
                }
                current = smaller;
            }
        } finally {
            if (current != bitmap) {
                current.recycle();
            }
            bitmap.recycle();
        }
    }
}
