package com.galdanix.runtime.utils;

import java.io.Serializable;

/**
 * Implementations inherit Serializable, so their fields must be serializable or transient for an
 * instance to be serialized. Boolean results report success.
 */
public abstract class IDiscChangeExecutor implements Serializable {
    
    // 替换光盘映像
    public abstract boolean replaceDiskImageIndex(int index, String path);
    
    // 添加光盘映像, 添加成功返回true
    public abstract boolean addDiskImageIndex();
    
    // 设置当前光盘索引
    public abstract boolean setCurrentDiscIndex(int index);
    
    // 获取当前光盘索引
    public abstract int getCurrentDiscIndex();
    
    // 获取光盘总数
    public abstract int getNumDiscs();
    
    // 获取指定索引的镜像文件路径
    public abstract String getDiscPath(int index);
    
    // 获取指定索引的光盘标签
    public abstract String getDiscLabel(int index);
    
    // 获取当前光盘托盘状态 true: 打开 false: 关闭
    public abstract boolean getTrayOpen();
    
    // 设置当前光盘托盘状态  true: 打开 false: 关闭
    public abstract boolean setTrayOpen(boolean isOpen);
    
    // 设置指定索引的光盘路径, true: 设置成功 false: 设置失败
    public abstract boolean setInitialImagePath(int index, String path);
}
