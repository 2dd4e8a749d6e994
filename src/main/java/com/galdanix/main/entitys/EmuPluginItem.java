/*
 * Joins an emulator system with the details of its core file: file metadata, hash, path on disk
 * and an update flag. It exposes a display tag, a summary line and installed/update state for the
 * plugin list. setEmuSystem must be called before getTag or getCoreInfo, because both dereference
 * the system.
 */
package com.galdanix.main.entitys;

import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileUtil;

public class EmuPluginItem {
    private EmuSystem _emuSystem;
    private CoreFileInfo _coreFileInfo;
    private String _coreHash;
    private String _corePath;
    private boolean _needUpdate = false;

    public EmuSystem getEmuSystem() {
        return _emuSystem;
    }

    public String getTag(){
        return _emuSystem.getCoreFileName();
    }

    /**
     * With file metadata set, the summary reads as system name, formatted file size and version
     * name, separated by "丨". Without it, the summary is only the system name.
     */
    public String getCoreInfo(){
        if(_coreFileInfo != null){
            return String.format("%s 丨 %s 丨 %s", _emuSystem.getName(), FileUtil.formatFileSize(_coreFileInfo.getFileSize()), _coreFileInfo.getVersionName());
        }else{
            return _emuSystem.getName();
        }
    }

    /**
     * Checks the disk on each call instead of caching the result, so it reflects installs or
     * deletions made since the item was built.
     */
    public boolean isInstalled(){
        return FileUtil.isFileExist(_corePath);
    }

    /**
     * Starts false and changes only through setNeedUpdate; nothing here compares versions.
     */
    public boolean isNeedUpdate(){
        return _needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate){
        _needUpdate = needUpdate;
    }

    public void setEmuSystem(EmuSystem emuSystem) {
        _emuSystem = emuSystem;
    }

    public CoreFileInfo getCoreFileInfo() {
        return _coreFileInfo;
    }

    public void setCoreFileInfo(CoreFileInfo coreFileInfo) {
        this._coreFileInfo = coreFileInfo;
    }

    public String getCorePath() {
        return _corePath;
    }

    public void setCorePath(String corePath) {
        _corePath = corePath;
    }
}
