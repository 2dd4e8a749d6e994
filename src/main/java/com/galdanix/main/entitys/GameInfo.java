/*
 * Holds one managed game's catalog data and passes it between Android components as a Parcelable.
 * Callers fill an instance through setters, through the copy constructor from any IGameInfo, or
 * from a parcel. writeToParcel flattens every field in a fixed order, and both the Parcel
 * constructor behind CREATOR and readFromParcel read that same order back. Beyond the IGameInfo
 * contract it also carries start time, simulator type, player count, share user, an online flag,
 * and type and category codes and names.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 游戏管理的游戏信息
 */
public class GameInfo implements IGameInfo {
    public String getSimulatorType() {
        return SimulatorType;
    }

    public void setSimulatorType(String simulatorType) {
        SimulatorType = simulatorType;
    }

    public int getMaxPlayerCount() {
        return MaxPlayerCount;
    }

    public void setMaxPlayerCount(int maxPlayerCount) {
        MaxPlayerCount = maxPlayerCount;
    }

    public String getShareuser() {
        return shareuser;
    }

    public void setShareuser(String shareuser) {
        this.shareuser = shareuser;
    }

    /**
     * Fields down to MaxPlayerCount are protected and the ones below are private. Every field
     * goes through the parcel methods further down.
     */
    protected int id;//游戏id
    protected String DataId;
    protected String gameid = null;
    protected String orgname = null;
    protected String icon = null;// 游戏图标的URL
    protected String tv_icon = null;// 游戏图标的URL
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
    protected String SimulatorType = null;//游戏使用的模拟器类型
    protected int MaxPlayerCount;//游戏支持的启动玩家数量

    private String shareuser;
    private int IsOnline;//是否在线启动
    private String GameTypeName;//游戏类型名称；
    private int GameTypeCode;//游戏类型代码；
    private int ParentCategoryCode;//父分类代码；
    private int GameCategoryCode;//分类代码；
    private String GameCategoryName;//分类名称；


    public int getIsOnline() {
        return IsOnline;
    }

    public void setIsOnline(int isOnline) {
        IsOnline = isOnline;
    }

    public String getGameTypeName() {
        return GameTypeName;
    }

    public void setGameTypeName(String gameTypeName) {
        GameTypeName = gameTypeName;
    }

    public int getGameTypeCode() {
        return GameTypeCode;
    }

    public void setGameTypeCode(int gameTypeCode) {
        GameTypeCode = gameTypeCode;
    }

    public int getParentCategoryCode() {
        return ParentCategoryCode;
    }

    public void setParentCategoryCode(int parentCategoryCode) {
        ParentCategoryCode = parentCategoryCode;
    }

    public int getGameCategoryCode() {
        return GameCategoryCode;
    }

    public void setGameCategoryCode(int gameCategoryCode) {
        GameCategoryCode = gameCategoryCode;
    }

    public String getGameCategoryName() {
        return GameCategoryName;
    }

    public void setGameCategoryName(String gameCategoryName) {
        GameCategoryName = gameCategoryName;
    }

    @Override
    public String getDataId() {
        return DataId;
    }

    @Override
    public void setDataId(String dataId) {
        DataId = dataId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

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
    public String getTv_icon() {
        return tv_icon;
    }

    @Override
    public void setTv_icon(String tv_icon) {
        this.tv_icon = tv_icon;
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
     * Returns the same gameid field as getGameid. IRomInfo names this getter getGameId while
     * IGameInfo names it getGameid, so both must keep reading one field.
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
        // Trims surrounding whitespace on every read but leaves the stored value untouched, so "
        // 12M " set here reads back as "12M". writeToParcel still sends the untrimmed text, and
        // null stays null rather than becoming an empty string.
        return needsize == null ? null : needsize.trim();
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

    /**
     * All references start null and all numbers zero until setters or readFromParcel fill them.
     * CREATOR does not use this constructor.
     */
    public GameInfo() {

    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Copies 15 descriptive values from ginfo, DataId through tv_icon. id, startTime and every
     * field from SimulatorType down, IsOnline included, keep their zero or null defaults. The
     * screens and filelist lists are stored as whatever references ginfo's getters return.
     */
    public GameInfo(IGameInfo ginfo) {
        DataId = ginfo.getDataId();
        this.categoryshortname = ginfo.getCategoryshortname();
        this.description = ginfo.getDescription();
        this.emulatorshortname = ginfo.getEmulatorshortname();
        this.filelist = ginfo.getFilelist();
        this.filename = ginfo.getFilename();
        this.fileurl = ginfo.getFileurl();
        this.gameid = ginfo.getGameid();
        this.gamename = ginfo.getGamename();
        this.icon = ginfo.getIcon();
        this.language = ginfo.getLanguage();
        // Because this goes through the getter, a GameInfo source hands over its trimmed needsize,
        // while a source whose getter does not trim hands over the raw text.
        this.needsize = ginfo.getNeedsize();
        this.orgname = ginfo.getOrgname();
        this.screens = ginfo.getScreens();
        this.tv_icon = ginfo.getTv_icon();
    }

    @Override
    public int describeContents() {
        // Zero reports that the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel format. readFromParcel and the Parcel
        // constructor read the same 26 values with the same types in the same sequence. Adding,
        // removing or reordering a field must be done in all three places, or every later value is
        // read misaligned, for example an int read where a string was written.
        dest.writeInt(this.id);
        dest.writeString(this.DataId);
        dest.writeString(this.gameid);
        dest.writeString(this.orgname);
        dest.writeString(this.icon);
        dest.writeString(this.tv_icon);
        dest.writeString(this.gamename);
        dest.writeString(this.language);
        dest.writeString(this.filename);
        dest.writeString(this.emulatorshortname);
        dest.writeString(this.categoryshortname);
        dest.writeString(this.needsize);
        // writeStringList records a null list as length -1, which createStringArrayList turns back
        // into null. A missing screens or filelist therefore comes back as null, not as an empty
        // list.
        dest.writeStringList(this.screens);
        dest.writeString(this.description);
        dest.writeStringList(this.filelist);
        dest.writeString(this.fileurl);
        dest.writeLong(this.startTime);
        dest.writeString(this.SimulatorType);
        dest.writeInt(this.MaxPlayerCount);
        dest.writeString(this.shareuser);
        dest.writeInt(this.ParentCategoryCode);
        dest.writeInt(this.GameCategoryCode);
        dest.writeString(this.GameCategoryName);
        dest.writeString(this.GameTypeName);
        dest.writeInt(this.GameTypeCode);
        dest.writeInt(this.IsOnline);
    }

    /**
     * Refills an existing instance in place and overwrites every field. The parcel must be
     * positioned at the start of data produced by writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readInt();
        this.DataId = source.readString();
        this.gameid = source.readString();
        this.orgname = source.readString();
        this.icon = source.readString();
        this.tv_icon = source.readString();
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
        this.SimulatorType = source.readString();
        this.MaxPlayerCount = source.readInt();
        this.shareuser = source.readString();
        this.ParentCategoryCode = source.readInt();
        this.GameCategoryCode = source.readInt();
        this.GameCategoryName = source.readString();
        this.GameTypeName = source.readString();
        this.GameTypeCode = source.readInt();
        this.IsOnline = source.readInt();
    }

    /**
     * Called by CREATOR.createFromParcel. It repeats readFromParcel's sequence statement for
     * statement instead of calling it, so the two copies must be edited together.
     */
    protected GameInfo(Parcel in) {
        this.id = in.readInt();
        this.DataId = in.readString();
        this.gameid = in.readString();
        this.orgname = in.readString();
        this.icon = in.readString();
        this.tv_icon = in.readString();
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
        this.SimulatorType = in.readString();
        this.MaxPlayerCount = in.readInt();
        this.shareuser = in.readString();
        this.ParentCategoryCode = in.readInt();
        this.GameCategoryCode = in.readInt();
        this.GameCategoryName = in.readString();
        this.GameTypeName = in.readString();
        this.GameTypeCode = in.readInt();
        this.IsOnline = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild GameInfo objects from a
     * parcel. newArray supplies the typed array used when a parcel holds several of them.
     */
    public static final Parcelable.Creator<GameInfo> CREATOR = new Parcelable.Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel source) {
            return new GameInfo(source);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };


}
