/*
 * Collects the details of a game being uploaded and keeps a draft of them in a JSON file named
 * upload.temp under FileDirectoryManager's temp path. saveTemp serializes the bean with Gson,
 * loadFromTemp rebuilds a bean from that file or returns an empty one, and clearTemp deletes it,
 * so all three share one path. Gson keys the JSON by field name, so renaming a field makes earlier
 * drafts load without that value.
 */
package com.galdanix.main.entitys;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于游戏上传时数据交互处理
 */

public class GameUploadBean implements Serializable {
    String gameid = null;
    String orgname = null;
    String icon = null;
    String gamename = null;
    String language = null;
    String filename = null;
    String categoryshortname = null;
    String emulatorshortname = null;
    String needsize = null;
    List<String> screens = new ArrayList<>();
    List<String> filelist = new ArrayList<>();
    String description = null;
    String romFilePath = null;

    /**
     * rom文件的路径，根据文件路径数据进行设置有多个文件被选择时，使用第一个
     */
    public String getRomFilePath() {
        // While romFilePath is null or empty and filelist has entries, the first entry is stored
        // and returned; filelist ["a.zip", "b.zip"] gives "a.zip". Once set, the value is cached,
        // so later changes to filelist do not move it. With an empty list the result stays null or
        // empty.
        if (TextUtils.isEmpty(romFilePath) && filelist.size() > 0) {
            romFilePath = filelist.get(0);
        }
        return romFilePath;
    }

    public void setRomFilePath(String romFilePath) {
        this.romFilePath = romFilePath;
    }

    public List<String> getFilelist() {
        return filelist;
    }

    public void setFilelist(List<String> filelist) {
        this.filelist = filelist;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getGameName() {
        return gamename;
    }

    public void setGameName(String gamename) {
        this.gamename = gamename;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCategoryshortname() {
        return categoryshortname;
    }

    public void setCategoryshortname(String categoryshortname) {
        this.categoryshortname = categoryshortname;
    }

    String DataId;

    public String getDataId() {
        return DataId;
    }

    public void setDataId(String dataId) {
        DataId = dataId;
    }

    public String getEmulatorshortname() {
        return emulatorshortname;
    }

    public void setEmulatorshortname(String emulatorshortname) {
        this.emulatorshortname = emulatorshortname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getFileName() {
        return filename;
    }

    public void setFileName(String filename) {
        this.filename = filename;
    }

    public String getNeedsize() {
        return needsize;
    }

    public void setNeedSize(String needSize) {
        this.needsize = needSize;
    }

    public List<String> getScreens() {
        return screens;
    }

    public List<String> getLocalScreen() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < screens.size(); i++) {
            // Keeps only non-empty entries that do not begin with "http": ["http…", "", "s.png"]
            // yields ["s.png"]. A new list is returned, so changing it leaves screens untouched.
            if (!TextUtils.isEmpty(screens.get(i)) && !screens.get(i).startsWith("http")) {
                list.add(screens.get(i));
            }
        }
        return list;
    }

    public void setScreens(List<String> screens) {
        this.screens = screens;
    }

    public void saveTemp(Context context) {
        File file = new File(FileDirectoryManager.getInstance().getTempPath(), "upload.temp");
        // A failed createNewFile is only printed. The exists check below then skips the write, so
        // saveTemp ends without saving and without signalling an error.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (file.exists()) {
            // Gson writes every non-transient field, including romFilePath once getRomFilePath has
            // cached it.
            String json = new Gson().toJson(this);
            FileUtil.writeBytesToFile(json.getBytes(), file.getAbsolutePath());
        }
    }

    public static GameUploadBean loadFromTemp(Context context) {
        File file = new File(FileDirectoryManager.getInstance().getTempPath(), "upload.temp");
        if (file.exists()) {
            try {
                String json = FileUtil.getFileContent(file.getAbsolutePath());
                GameUploadBean bean = new Gson().fromJson(json, GameUploadBean.class);
                // A null parse result, a missing file and any exception thrown while reading or
                // parsing all yield a new empty bean, so callers never receive null.
                return bean != null ? bean : new GameUploadBean();
            } catch (Exception e) {
                return new GameUploadBean();
            }
        } else {
            return new GameUploadBean();
        }
    }

    public void clearTemp(Context context) {
        File file = new File(FileDirectoryManager.getInstance().getTempPath(), "upload.temp");
        if (file.exists()) {
            // The boolean returned by delete is ignored. If deletion fails, the next loadFromTemp
            // still returns the old draft.
            file.delete();
        }
    }

}
