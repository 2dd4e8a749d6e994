// Stand-in for Umeng Share (not served): an image to share, from a bitmap, a file or a URL; it just holds values.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage extends BaseMediaObject {

    private final Bitmap bitmap;
    private final File file;
    private final String url;

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.file = null;
        this.url = null;
    }

    public UMImage(Context context, File file) {
        this.bitmap = null;
        this.file = file;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.bitmap = null;
        this.file = null;
        this.url = url;
    }
}
