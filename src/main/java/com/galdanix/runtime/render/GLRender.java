/*
 * Java face of a native renderer. Each instance owns a native object whose handle init returns.
 * Most calls forward straight into native code for surface lifecycle, geometry, pixel or bitmap
 * drawing, shader configuration and the render rectangle.
 */
package com.galdanix.runtime.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Surface;

import com.galdanix.runtime.model.ShaderConfigBase;
import com.galdanix.runtime.utils.PluginLoader;

import java.util.List;

public class GLRender {

    static {
        // Runs when the class is first initialised, so the render library is loaded before any
        // native method is called.
        PluginLoader.getInstance().loadGaldaNixRenderLib();
    }

    private final long nativeHandle;

    public GLRender() {
        // Passes this so the native side can refer back to the Java object.
        nativeHandle = init(this);
    }

    private native static long init(GLRender glRender);

    public native void onCreateSurface(Surface surface);

    public native boolean setGeometry(int width, int height, int sampleRate);

    public native void renderPixels(byte[] pixels, int width, int height, int format);

    public native void renderBitmap(Bitmap bitmap);

    public void updateShareConfigs(List<ShaderConfigBase> shaderConfigs, boolean clear) {
        // The native side takes an array, so the list is copied into one of exact size; an empty
        // list gives an empty array.
        ShaderConfigBase[] shaderConfigArr = new ShaderConfigBase[shaderConfigs.size()];
        shaderConfigs.toArray(shaderConfigArr);
        updateShareConfig(shaderConfigArr, clear);
    }

    private native void updateShareConfig(ShaderConfigBase[] shaderConfigs, boolean clear);

    public native void setRenderRect(Rect rect);

    public native Rect getRenderRect();

    public native void onSurfaceChanged(Surface surface, int format, int width, int height);

    public native void onSurfaceDestroyed(Surface surface);

    public native void destroy();
}
