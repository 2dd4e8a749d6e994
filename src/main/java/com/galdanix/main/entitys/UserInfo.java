package com.galdanix.main.entitys;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the backend describes it (API.signIn, API.userInfo). It is also stored
 * inside UserCookie as JSON, so the field names are both the backend keys and the stored keys.
 */
public class UserInfo {
    private int Id;
    private String OpenId;
    private String NickName;
    /**
     * Avatar file on cloud storage.
     */
    private String HeadImg;
    /**
     * Bumped by the backend on every avatar change; appended to the avatar URL so caches refresh.
     */
    private int HeadImgVersion;
    private List<BindingInfo> BindingInfos;

    public int getId() {
        return Id;
    }

    public String getOpenId() {
        return OpenId;
    }

    public String getNickName() {
        return NickName;
    }

    public String getHeadImg() {
        return HeadImg;
    }

    public int getHeadImgVersion() {
        return HeadImgVersion;
    }

    /**
     * Never null: a user without bindings gives an empty list.
     */
    public List<BindingInfo> getBindingInfos() {
        if (BindingInfos == null) {
            BindingInfos = new ArrayList<>();
        }
        return BindingInfos;
    }
}
