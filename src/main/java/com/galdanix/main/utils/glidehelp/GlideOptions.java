/*
 * Overrides each RequestOptions method and casts the result to GlideOptions, so a chain such as
 * centerCrop().override(200) keeps the type. The cast holds because the parent method returns
 * either this object or, once autoClone is on, a copy made through clone, and that copy keeps the
 * runtime class. The six factories without arguments store their result in a static field.
 * autoClone makes any later change act on a fresh copy, so those stored objects keep the options
 * they were built with.
 */
package com.galdanix.main.utils.glidehelp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions, as Glide's annotation processor makes it for the app's
 * AppGlideModule: every option method returns GlideOptions, so chained calls keep the type. The
 * static factories build a new GlideOptions; those without arguments are built once and locked.
 */
@SuppressWarnings("deprecation")
public final class GlideOptions extends RequestOptions implements Cloneable {
    /**
     * Each of these fields is null until the first call of its factory, and then holds the one
     * instance that every later call returns.
     */
    private static GlideOptions fitCenterTransform0;
    private static GlideOptions centerInsideTransform1;
    private static GlideOptions centerCropTransform2;
    private static GlideOptions circleCropTransform3;
    private static GlideOptions noTransformation4;
    private static GlideOptions noAnimation5;

    /**
     * @see RequestOptions#sizeMultiplierOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float value) {
        // The value must lie between 0 and 1, or Glide throws IllegalArgumentException. For
        // example, override(180, 180) with 0.5 loads the image at 90 by 90 px.
        return new GlideOptions().sizeMultiplier(value);
    }

    /**
     * @see RequestOptions#diskCacheStrategyOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy strategy) {
        // Decides whether the source data, the decoded result, or both go to the disk cache;
        // Glide's default is DiskCacheStrategy.AUTOMATIC.
        return new GlideOptions().diskCacheStrategy(strategy);
    }

    /**
     * @see RequestOptions#priorityOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions priorityOf(@NonNull Priority priority) {
        // Orders loads that are waiting to run; HIGH runs ahead of NORMAL.
        return new GlideOptions().priority(priority);
    }

    /**
     * @see RequestOptions#placeholderOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions placeholderOf(@Nullable Drawable drawable) {
        // Shown while the load runs. Setting a drawable clears any resource id set earlier, and
        // setting an id clears the drawable.
        return new GlideOptions().placeholder(drawable);
    }

    /**
     * @see RequestOptions#placeholderOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions placeholderOf(@DrawableRes int id) {
        return new GlideOptions().placeholder(id);
    }

    /**
     * @see RequestOptions#errorOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions errorOf(@Nullable Drawable drawable) {
        // Shown when the load fails. It is also shown for a null model when no fallback is set.
        return new GlideOptions().error(drawable);
    }

    /**
     * @see RequestOptions#errorOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions errorOf(@DrawableRes int id) {
        return new GlideOptions().error(id);
    }

    /**
     * @see RequestOptions#skipMemoryCacheOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        // Skips only the memory cache; the disk cache is still read and written.
        return new GlideOptions().skipMemoryCache(skipMemoryCache);
    }

    /**
     * @see RequestOptions#overrideOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions overrideOf(int width, int height) {
        // Target size in px. Target.SIZE_ORIGINAL keeps the size of the source image.
        return new GlideOptions().override(width, height);
    }

    /**
     * @see RequestOptions#overrideOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions overrideOf(int size) {
        // Same as overrideOf(size, size), so overrideOf(200) asks for 200 by 200 px.
        return new GlideOptions().override(size);
    }

    /**
     * @see RequestOptions#signatureOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions signatureOf(@NonNull Key key) {
        // The key becomes part of the cache key, so a new key makes results cached under the old
        // one miss.
        return new GlideOptions().signature(key);
    }

    /**
     * @see RequestOptions#fitCenterTransform()
     */
    @CheckResult
    @NonNull
    public static GlideOptions fitCenterTransform() {
        // The first call builds the shared instance and locks it with autoClone. A later call such
        // as fitCenterTransform().override(100) then changes a copy, not the shared object.
        if (GlideOptions.fitCenterTransform0 == null) {
            GlideOptions.fitCenterTransform0 = new GlideOptions().fitCenter().autoClone();
        }
        return GlideOptions.fitCenterTransform0;
    }

    /**
     * @see RequestOptions#centerInsideTransform()
     */
    @CheckResult
    @NonNull
    public static GlideOptions centerInsideTransform() {
        // Built once and shared, like fitCenterTransform.
        if (GlideOptions.centerInsideTransform1 == null) {
            GlideOptions.centerInsideTransform1 = new GlideOptions().centerInside().autoClone();
        }
        return GlideOptions.centerInsideTransform1;
    }

    /**
     * @see RequestOptions#centerCropTransform()
     */
    @CheckResult
    @NonNull
    public static GlideOptions centerCropTransform() {
        // Built once and shared; autoClone keeps callers from changing the shared object.
        if (GlideOptions.centerCropTransform2 == null) {
            GlideOptions.centerCropTransform2 = new GlideOptions().centerCrop().autoClone();
        }
        return GlideOptions.centerCropTransform2;
    }

    /**
     * @see RequestOptions#circleCropTransform()
     */
    @CheckResult
    @NonNull
    public static GlideOptions circleCropTransform() {
        // Built once and shared, like the other transform factories.
        if (GlideOptions.circleCropTransform3 == null) {
            GlideOptions.circleCropTransform3 = new GlideOptions().circleCrop().autoClone();
        }
        return GlideOptions.circleCropTransform3;
    }

    /**
     * @see RequestOptions#bitmapTransform
     */
    @CheckResult
    @NonNull
    public static GlideOptions bitmapTransform(@NonNull Transformation<Bitmap> transformation) {
        // Not cached: each call builds new options, since the transformation differs from call to
        // call.
        return new GlideOptions().transform(transformation);
    }

    /**
     * @see RequestOptions#noTransformation()
     */
    @CheckResult
    @NonNull
    public static GlideOptions noTransformation() {
        // The shared instance has no transformations and is protected by autoClone like the
        // others.
        if (GlideOptions.noTransformation4 == null) {
            GlideOptions.noTransformation4 = new GlideOptions().dontTransform().autoClone();
        }
        return GlideOptions.noTransformation4;
    }

    /**
     * @see RequestOptions#option
     */
    @CheckResult
    @NonNull
    public static <T> GlideOptions option(@NonNull Option<T> option, @NonNull T t) {
        // Values are keyed by their Option, so a second set on the same Option replaces the first.
        return new GlideOptions().set(option, t);
    }

    /**
     * @see RequestOptions#decodeTypeOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions decodeTypeOf(@NonNull Class<?> clazz) {
        // Sets the resource class to decode to, such as Bitmap or GifDrawable.
        return new GlideOptions().decode(clazz);
    }

    /**
     * @see RequestOptions#formatOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions formatOf(@NonNull DecodeFormat format) {
        // PREFER_RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory for
        // images without transparency.
        return new GlideOptions().format(format);
    }

    /**
     * @see RequestOptions#frameOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions frameOf(@IntRange(from = 0) long value) {
        // Time, in microseconds, of the video frame to decode; it must not be negative.
        return new GlideOptions().frame(value);
    }

    /**
     * @see RequestOptions#downsampleOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
        // Chooses how far the image is shrunk while it is decoded to fit the target size.
        return new GlideOptions().downsample(strategy);
    }

    /**
     * @see RequestOptions#timeoutOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions timeoutOf(@IntRange(from = 0) int value) {
        // Time in milliseconds, stored as an option for model loaders to read.
        return new GlideOptions().timeout(value);
    }

    /**
     * @see RequestOptions#encodeQualityOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions encodeQualityOf(@IntRange(from = 0, to = 100) int value) {
        // Quality from 0 to 100 for bitmaps written to the disk cache; lossless formats such as
        // PNG ignore it.
        return new GlideOptions().encodeQuality(value);
    }

    /**
     * @see RequestOptions#encodeFormatOf
     */
    @CheckResult
    @NonNull
    public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
        return new GlideOptions().encodeFormat(format);
    }

    /**
     * @see RequestOptions#noAnimation()
     */
    @CheckResult
    @NonNull
    public static GlideOptions noAnimation() {
        // Turns off GIF animation, so only the first frame is shown. Transitions set on the
        // request builder are not affected.
        if (GlideOptions.noAnimation5 == null) {
            GlideOptions.noAnimation5 = new GlideOptions().dontAnimate().autoClone();
        }
        return GlideOptions.noAnimation5;
    }

    /**
     * @see RequestOptions#sizeMultiplier
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float value) {
        // Like every override below, the cast holds because the parent returns this object or a
        // clone of it. A locked object without autoClone throws IllegalStateException instead of
        // changing.
        return (GlideOptions) super.sizeMultiplier(value);
    }

    /**
     * @see RequestOptions#useUnlimitedSourceGeneratorsPool
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        // Runs source fetches on a pool with no thread limit instead of the default fixed-size
        // pool.
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    /**
     * @see RequestOptions#useAnimationPool
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions useAnimationPool(boolean flag) {
        // Decodes animated resources on Glide's animation pool.
        return (GlideOptions) super.useAnimationPool(flag);
    }

    /**
     * @see RequestOptions#onlyRetrieveFromCache
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions onlyRetrieveFromCache(boolean flag) {
        // With true, the load fails instead of fetching when no cache holds the result.
        return (GlideOptions) super.onlyRetrieveFromCache(flag);
    }

    /**
     * @see RequestOptions#diskCacheStrategy
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    /**
     * @see RequestOptions#priority
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    /**
     * @see RequestOptions#placeholder
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions placeholder(@Nullable Drawable drawable) {
        return (GlideOptions) super.placeholder(drawable);
    }

    /**
     * @see RequestOptions#placeholder
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions placeholder(@DrawableRes int id) {
        return (GlideOptions) super.placeholder(id);
    }

    /**
     * @see RequestOptions#fallback
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions fallback(@Nullable Drawable drawable) {
        // Shown when the model is null; if no fallback is set, error is shown instead.
        return (GlideOptions) super.fallback(drawable);
    }

    /**
     * @see RequestOptions#fallback
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions fallback(@DrawableRes int id) {
        return (GlideOptions) super.fallback(id);
    }

    /**
     * @see RequestOptions#error
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions error(@Nullable Drawable drawable) {
        return (GlideOptions) super.error(drawable);
    }

    /**
     * @see RequestOptions#error
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions error(@DrawableRes int id) {
        return (GlideOptions) super.error(id);
    }

    /**
     * @see RequestOptions#theme
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions theme(@Nullable Resources.Theme theme) {
        // Theme used to resolve drawable resource ids such as the placeholder and error images.
        return (GlideOptions) super.theme(theme);
    }

    /**
     * @see RequestOptions#skipMemoryCache
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    /**
     * @see RequestOptions#override
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    /**
     * @see RequestOptions#override
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions override(int size) {
        return (GlideOptions) super.override(size);
    }

    /**
     * @see RequestOptions#signature
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions signature(@NonNull Key key) {
        // Adds the key to the cache key of this request only.
        return (GlideOptions) super.signature(key);
    }

    /**
     * @see RequestOptions#set
     */
    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y y) {
        return (GlideOptions) super.set(option, y);
    }

    /**
     * @see RequestOptions#decode
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions decode(@NonNull Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    /**
     * @see RequestOptions#encodeFormat
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
        // Format used when decoded bitmaps are written to the disk cache.
        return (GlideOptions) super.encodeFormat(format);
    }

    /**
     * @see RequestOptions#encodeQuality
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions encodeQuality(@IntRange(from = 0, to = 100) int value) {
        return (GlideOptions) super.encodeQuality(value);
    }

    /**
     * @see RequestOptions#frame
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions frame(@IntRange(from = 0) long value) {
        return (GlideOptions) super.frame(value);
    }

    /**
     * @see RequestOptions#format
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions format(@NonNull DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    /**
     * @see RequestOptions#disallowHardwareConfig
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions disallowHardwareConfig() {
        // Keeps decoded bitmaps out of hardware memory, which is needed when their pixels must be
        // read or drawn in software.
        return (GlideOptions) super.disallowHardwareConfig();
    }

    /**
     * @see RequestOptions#downsample
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    /**
     * @see RequestOptions#timeout
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions timeout(@IntRange(from = 0) int value) {
        return (GlideOptions) super.timeout(value);
    }

    /**
     * @see RequestOptions#optionalCenterCrop
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalCenterCrop() {
        // Optional transforms apply only to resource types that support them and skip the others.
        // centerCrop instead makes the load fail for a type it can't transform.
        return (GlideOptions) super.optionalCenterCrop();
    }

    /**
     * @see RequestOptions#centerCrop
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions centerCrop() {
        // Scales so the image fills the target, then cuts off the overflow. For example, 400 by
        // 300 into 200 by 200 scales to about 267 by 200 and cuts about 33 px from each side. It
        // replaces any bitmap transformation set before it.
        return (GlideOptions) super.centerCrop();
    }

    /**
     * @see RequestOptions#optionalFitCenter
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    /**
     * @see RequestOptions#fitCenter
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions fitCenter() {
        // Scales so the whole image fits inside the target: 400 by 300 into 200 by 200 gives 200
        // by 150.
        return (GlideOptions) super.fitCenter();
    }

    /**
     * @see RequestOptions#optionalCenterInside
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    /**
     * @see RequestOptions#centerInside
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions centerInside() {
        // Like fitCenter, but never enlarges: 100 by 50 into 200 by 200 stays 100 by 50.
        return (GlideOptions) super.centerInside();
    }

    /**
     * @see RequestOptions#optionalCircleCrop
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalCircleCrop() {
        return (GlideOptions) super.optionalCircleCrop();
    }

    /**
     * @see RequestOptions#circleCrop
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions circleCrop() {
        // Cuts a centred square and masks it to a circle, leaving the corners transparent.
        return (GlideOptions) super.circleCrop();
    }

    /**
     * @see RequestOptions#transform
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    /**
     * @see RequestOptions#transform
     */
    @Override
    @SafeVarargs
    @SuppressWarnings("varargs")
    @NonNull
    @CheckResult
    public final GlideOptions transform(@NonNull Transformation<Bitmap>... transformations) {
        // Applies the transformations in the given order as one combined transformation.
        return (GlideOptions) super.transform(transformations);
    }

    /**
     * @see RequestOptions#transforms
     */
    @Override
    @SafeVarargs
    @SuppressWarnings("varargs")
    @NonNull
    @CheckResult
    public final GlideOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Does the same as transform with the same transformations.
        return (GlideOptions) super.transforms(transformations);
    }

    /**
     * @see RequestOptions#optionalTransform
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.optionalTransform(transformation);
    }

    /**
     * @see RequestOptions#optionalTransform
     */
    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions optionalTransform(@NonNull Class<Y> clazz, @NonNull Transformation<Y> transformation) {
        // Applies to the given resource class only; because it is optional, other classes pass
        // through unchanged.
        return (GlideOptions) super.optionalTransform(clazz, transformation);
    }

    /**
     * @see RequestOptions#transform
     */
    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions transform(@NonNull Class<Y> clazz, @NonNull Transformation<Y> transformation) {
        return (GlideOptions) super.transform(clazz, transformation);
    }

    /**
     * @see RequestOptions#dontTransform
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions dontTransform() {
        // Removes all transformations set so far, including those added by calls such as
        // centerCrop.
        return (GlideOptions) super.dontTransform();
    }

    /**
     * @see RequestOptions#dontAnimate
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }

    /**
     * @see RequestOptions#apply
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        // Copies the fields set on options onto this object; where both set a field, the value
        // from options wins.
        return (GlideOptions) super.apply(options);
    }

    @Override
    @CheckResult
    public GlideOptions clone() {
        // The copy is unlocked and has autoClone off, so it can be changed freely. Its
        // transformations and option values are copied into new maps.
        return (GlideOptions) super.clone();
    }

    @Override
    @NonNull
    public GlideOptions lock() {
        // After lock, any change throws IllegalStateException unless autoClone is on.
        return (GlideOptions) super.lock();
    }

    @Override
    @NonNull
    public GlideOptions autoClone() {
        // Locks this object and makes each later change act on a clone; the cached static
        // instances above stay unchanged this way.
        return (GlideOptions) super.autoClone();
    }
}
