/*
 * Extends the state record with sharing details: core name and version, a description, like and
 * dislike counts, the sharer's nickname and avatar, and a type. parseEntity turns a shared state
 * into a StateEntity that the rest of the code can use.
 */
package com.galdanix.main.entitys;

public class StateShareInfo extends StateInfo {
    private String CoreName;
    private int    CoreVersion;
    private String StateDesc;
    private int    Good;
    private int    Bad;
    private String NickName;
    private String HeadImg;
    private int    Type;

    /**
     * Overrides the inherited core-name accessors, so both read and write this class's own
     * CoreName field.
     */
    @Override
    public String getCoreName() {
        return CoreName;
    }

    @Override
    public void setCoreName(String coreName) {
        CoreName = coreName;
    }

    public int getCoreVersion() {
        return CoreVersion;
    }

    public void setCoreVersion(int coreVersion) {
        CoreVersion = coreVersion;
    }

    public String getStateDesc() {
        return StateDesc;
    }

    public void setStateDesc(String stateDesc) {
        StateDesc = stateDesc;
    }

    public int getGood() {
        return Good;
    }

    public void setGood(int good) {
        Good = good;
    }

    public int getBad() {
        return Bad;
    }

    public void setBad(int bad) {
        Bad = bad;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getHeadImg() {
        return HeadImg;
    }

    public void setHeadImg(String headImg) {
        HeadImg = headImg;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    /**
     * Copies the inherited game fields into a new StateEntity, using CoreVersion as the state
     * version and the URL as its data. The image path swaps every ".zip" in the URL for ".png", so
     * "s/1.zip" becomes "s/1.png". A null URL throws NullPointerException.
     */
    public StateEntity parseEntity() {

        StateEntity stateEntity = new StateEntity();
        stateEntity.setGameId(getGameId());
        stateEntity.setGameName(getGameName());
        stateEntity.setStateName(getStateName());
        stateEntity.setGameType(getGameType());
        stateEntity.setStateVersion(getCoreVersion());
        stateEntity.setDate(getCreateTime());
        stateEntity.setData(getUrl());
        stateEntity.setImg(getUrl().replace(".zip", ".png"));
        return stateEntity;

    }
}
