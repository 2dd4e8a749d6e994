package com.galdanix.main.activitys;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IResizeViewListener {
    /**
     * 布局改变后回调
     *
     * @param landscape 是否横屏
     * @param id        区域索引
     * @param rect      区域矩形
     */
    void onLayoutChange(boolean landscape, int id, Rect rect);

    /**
     * 显示区域数量
     */
    int getScreenCount();

    /**
     * 重置
     */
    void onReset();


    /**
     * 加载背景
     */
    void onLoadBackground(Bitmap bitmap);

    /**
     * 卸载背景
     */
    void onUnLoadBackground();

    /**
     * 获取区域当前矩形
     *
     * @param id       区域索引
     * @param portrait true 竖屏  false 横屏
     */
    Rect getCurrentRect(int id, boolean portrait);

    /**
     * Aspect ratio of the region with index id, using the same indexing as onLayoutChange and
     * getCurrentRect.
     */
    float getAspectRatio(int id);

    /**
     * 加载区域矩形
     */
    void onLoad(Rect[][] rect);
}
