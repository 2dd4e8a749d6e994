/*
 * Full read-write game description built on IRomInfo, so every implementer is also Serializable
 * and Parcelable. It adds setters for the filename and emulator name, whose getters come from
 * IRomInfo. It also pairs getGameid with IRomInfo's getGameId, which GameInfo and GameShareItem
 * both back with the same gameid field.
 */
package com.galdanix.main.entitys;

import java.util.List;

public abstract interface IGameInfo extends IRomInfo {
    int getId();

    void setId(int id);

    @Override
    String getDataId();

    void setDataId(String dataId);

    String getGameid();

    void setGameid(String gameid);

    String getOrgname();

    void setOrgname(String orgname);

    String getIcon();

    void setIcon(String icon);

    String getTv_icon();

    void setTv_icon(String tv_icon);

    String getGamename();

    void setGamename(String gamename);

    String getLanguage();

    void setLanguage(String language);

    void setFilename(String filename);

    void setEmulatorshortname(String emulatorshortname);

    String getCategoryshortname();

    void setCategoryshortname(String categoryshortname);

    String getNeedsize();

    void setNeedsize(String needsize);

    List<String> getScreens();

    void setScreens(List<String> screens);

    String getDescription();

    void setDescription(String description);

    List<String> getFilelist();

    void setFilelist(List<String> filelist);

    String getFileurl();
    void setFileurl(String fileurl);
    int getIsOnline();
}
