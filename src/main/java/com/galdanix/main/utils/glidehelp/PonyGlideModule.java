/*
 * Configures the app-wide Glide instance: where the disk cache lives and how large it may grow,
 * and how many threads decode from the source and from disk. registerComponents swaps the loader
 * that turns a GlideUrl into an InputStream for CustomHttpModelLoader. Manifest parsing is off, so
 * modules declared in the manifest are not read.
 */
package com.galdanix.main.utils.glidehelp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.galdanix.runtime.utils.FileDirectoryManager;

import java.io.File;
import java.io.InputStream;

/*
在 Java 中，1024 * 1024 * 1024 * 2这种连续乘法会被计算成一个 int 类型的值，这就超出了 int 的最大表示范围（int 最大值为 2^31 - 1），从而导致最终结果为一个负数
* */

@GlideModule
public class PonyGlideModule extends AppGlideModule {

    // 2GB 缓存
    public static final long IMG_CACHE_SIZE = 2147483648L;

    /**
     * The disk cache factory is a lambda that Glide runs when it first needs the disk cache. The
     * current directory is read at that moment, not when the options are applied.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 磁盘缓存: 自定义路径
        builder.setDiskCache(() -> {
            final String CACHE_DIR = "glide_cache";
            File cacheDir = new File(FileDirectoryManager.getInstance().getCurrentDir() + "/.cache/" + CACHE_DIR);

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // The cache evicts least recently used entries once the total passes IMG_CACHE_SIZE,
            // which is 2^31 bytes.
            return DiskLruCacheWrapper.create(cacheDir, IMG_CACHE_SIZE);
        });

        // 动态计算线程数 (CPU核心数 * 2，但不超过 16)
        int diskCount = Runtime.getRuntime().availableProcessors();
        // A device with 4 cores gets 8 source threads; one with 12 cores would get 24, capped to
        // 16. Disk cache threads are capped the same way: 2 cores give 2 threads, 8 cores give 4.
        int threadCount = Math.min(diskCount * 2, 16);

        builder.setSourceExecutor(
                GlideExecutor.newSourceBuilder()
                        .setThreadCount(threadCount)
                        .build()
        );

        // 磁盘缓存线程通常少一点
        builder.setDiskCacheExecutor(
                GlideExecutor.newDiskCacheBuilder()
                        .setThreadCount(Math.min(diskCount, 4))
                        .build()
        );
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry)
    {
        super.registerComponents(context, glide, registry);
        // replace drops every loader registered so far for GlideUrl to InputStream, so all such
        // URL loads go through this factory.
        registry.replace(
                GlideUrl.class,
                InputStream.class,
                new CustomHttpModelLoader.Factory() // 注册 Factory
        );
    }

    @Override
    public boolean isManifestParsingEnabled(){
        // Disables the manifest scan for Glide modules.
        return false;
    }
}
