/*
 * Carries a shared game's descriptive data, plus a status code and a remark, and passes it between
 * components as a Parcelable IGameInfo. writeToParcel writes 17 values: DataId through startTime,
 * then status and remark. readFromParcel and the Parcel constructor behind CREATOR read them back
 * in that same order. The id, tv_icon and online members required by IGameInfo are not stored
 * here, so they never appear in the parcel and their getters return fixed values.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;

import java.util.List;

public class GameShareItem implements IGameInfo {
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Always returns 0, and setId below discards its argument, so an id set on this type is lost.
     */
    public int getId() {
        return 0;
    }

    public void setId(int id) {
    }

    public String getDataId() {
        return DataId;
    }

    public void setDataId(String dataId) {
        DataId = dataId;
    }

    /**
     * Fixed at 0, because no IsOnline field exists here to store or parcel.
     */
    public int getIsOnline() {
        return 0;
    }

    @Override
    public String getTv_icon() {
        return null;
    }

    @Override
    public void setTv_icon(String tv_icon) {

    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    protected String DataId;
    protected String gameid = null;
    protected String orgname = null;
    protected String icon = null;// 游戏图标的URL
    protected String gamename = null;// 游戏的名称
    protected String language = null;// 游戏的语言
    protected String filename = null;// 游戏的文件名
    protected String emulatorshortname = null;// 游戏的模拟器类型
    protected String categoryshortname = null;// 游戏的类型
    protected String needsize = null;// 游戏所需的存储空间
    protected List<String> screens = null;// 游戏说明图片URLs
    protected String description = null;// 游戏描述
    protected List<String> filelist = null;// 游戏包含的所有文件URLs
    protected String fileurl = null;//游戏的下载链接
    protected long startTime;//游戏开始的时间

    /**
     * A plain int with no range check here. It is parcelled right after startTime and before
     * remark.
     */
    protected int status;
    private String remark;

    @Override
    public String getGameid() {
        return gameid;
    }

    @Override
    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    @Override
    public String getOrgname() {
        return orgname;
    }

    @Override
    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String getGamename() {
        return gamename;
    }

    @Override
    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String getEmulatorshortname() {
        return emulatorshortname;
    }

    /**
     * Returns the same gameid field as getGameid, so IRomInfo's getGameId and IGameInfo's
     * getGameid always agree.
     */
    @Override
    public String getGameId() {
        return gameid;
    }

    @Override
    public void setEmulatorshortname(String emulatorshortname) {
        this.emulatorshortname = emulatorshortname;
    }

    @Override
    public String getCategoryshortname() {
        return categoryshortname;
    }

    @Override
    public void setCategoryshortname(String categoryshortname) {
        this.categoryshortname = categoryshortname;
    }

    @Override
    public String getNeedsize() {
        // Unlike GameInfo.getNeedsize, this returns the stored text untrimmed, so " 12M " stays "
        // 12M ". A GameInfo copied from this item stores it that way and trims only when its own
        // getter reads it.
        return needsize;
    }

    @Override
    public void setNeedsize(String needsize) {
        this.needsize = needsize;
    }

    @Override
    public List<String> getScreens() {
        return screens;
    }

    @Override
    public void setScreens(List<String> screens) {
        this.screens = screens;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public List<String> getFilelist() {
        return filelist;
    }

    @Override
    public void setFilelist(List<String> filelist) {
        this.filelist = filelist;
    }

    @Override
    public String getFileurl() {
        return fileurl;
    }

    @Override
    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Leaves every reference null and status and startTime zero until setters or readFromParcel
     * fill them.
     */
    public GameShareItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel starts with DataId, not with an int id as GameInfo's does. A GameShareItem
        // parcel and a GameInfo parcel are therefore not interchangeable, and each must be read by
        // its own CREATOR. This order must match both readers below.
        dest.writeString(this.DataId);
        dest.writeString(this.gameid);
        dest.writeString(this.orgname);
        dest.writeString(this.icon);
        dest.writeString(this.gamename);
        dest.writeString(this.language);
        dest.writeString(this.filename);
        dest.writeString(this.emulatorshortname);
        dest.writeString(this.categoryshortname);
        dest.writeString(this.needsize);
        dest.writeStringList(this.screens);
        dest.writeString(this.description);
        dest.writeStringList(this.filelist);
        dest.writeString(this.fileurl);
        dest.writeLong(this.startTime);
        dest.writeInt(this.status);
        dest.writeString(this.remark);
    }

    /**
     * Overwrites every field of an existing instance from a parcel positioned at data written by
     * writeToParcel. It mirrors the Parcel constructor line for line.
     */
    public void readFromParcel(Parcel source) {
        this.DataId = source.readString();
        this.gameid = source.readString();
        this.orgname = source.readString();
        this.icon = source.readString();
        this.gamename = source.readString();
        this.language = source.readString();
        this.filename = source.readString();
        this.emulatorshortname = source.readString();
        this.categoryshortname = source.readString();
        this.needsize = source.readString();
        this.screens = source.createStringArrayList();
        this.description = source.readString();
        this.filelist = source.createStringArrayList();
        this.fileurl = source.readString();
        this.startTime = source.readLong();
        this.status = source.readInt();
        this.remark = source.readString();
    }

    /**
     * Used by CREATOR. It repeats readFromParcel's sequence, so any change to the parcel format
     * must be made in both.
     */
    protected GameShareItem(Parcel in) {
        this.DataId = in.readString();
        this.gameid = in.readString();
        this.orgname = in.readString();
        this.icon = in.readString();
        this.gamename = in.readString();
        this.language = in.readString();
        this.filename = in.readString();
        this.emulatorshortname = in.readString();
        this.categoryshortname = in.readString();
        this.needsize = in.readString();
        this.screens = in.createStringArrayList();
        this.description = in.readString();
        this.filelist = in.createStringArrayList();
        this.fileurl = in.readString();
        this.startTime = in.readLong();
        this.status = in.readInt();
        this.remark = in.readString();
    }

    /**
     * Creator resolves to Parcelable.Creator, which is inherited as a member type through
     * IGameInfo and IRomInfo, so no import is needed.
     */
    public static final Creator<GameShareItem> CREATOR = new Creator<GameShareItem>() {
        @Override
        public GameShareItem createFromParcel(Parcel source) {
            return new GameShareItem(source);
        }

        @Override
        public GameShareItem[] newArray(int size) {
            return new GameShareItem[size];
        }
    };
}
