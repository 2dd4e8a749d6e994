// Stand-in for ByteDance Pangle/GroMore ad SDK (not served): makes ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {

    TTAdNative createAdNative(Context context);
}
