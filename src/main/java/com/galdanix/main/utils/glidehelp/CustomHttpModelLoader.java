package com.galdanix.main.utils.glidehelp;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads every GlideUrl through the app's own HTTP backend (LibCurlBackend) instead of Glide's
 * default loader. Each load gets its own backend, so cancelling one load stops only that one. The
 * cache key is the StableGlideUrl of the model: the same image under another host or cf value is
 * cached once.
 */
public class CustomHttpModelLoader implements ModelLoader<GlideUrl, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, @NonNull Options options) {
        return new LoadData<>(new StableGlideUrl(model), new CustomHttpDataFetcher(model, new LibCurlBackend()));
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        return true;
    }

    /**
     * Registered by PonyGlideModule for GlideUrl to InputStream.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new CustomHttpModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
