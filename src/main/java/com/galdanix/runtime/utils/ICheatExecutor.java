/*
 * Abstract base for a cheat provider: subclasses list cheats, apply them and name a save path,
 * with overridable defaults for import mode and the empty view.
 */
package com.galdanix.runtime.utils;

import android.content.Context;
import android.view.View;

import com.galdanix.runtime.model.CheatInfo;

import java.io.Serializable;
import java.util.List;

public abstract class ICheatExecutor implements Serializable {
    
    public ICheatExecutor() {
        // Calls an overridable hook from the superclass constructor, before any subclass field
        // initializers have run.
        init();
    }
    
    //在构造函数中调用，子类可按需实现
    protected void init(){
    
    }
    
    public void setRefreshRunnable(Runnable refresh){}
    
    //获取cheat列表
    public abstract List<CheatInfo> getCheatList();
    
    public abstract void executeCheat(List<CheatInfo> cheats, int position, int focus, int offIndex);
    
    //返回存档路径
    public abstract String getCheatSavePath();
    
    public boolean isImportFromFile() {
        return false;
    }
    
    public View getCustomEmptyView(Context ctx) {
        return null;
    }
}
