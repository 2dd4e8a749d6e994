package com.galdanix.main.share;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * One entry of the share board: a platform to share to, or the "save to album" entry, which has
 * no platform.
 */
public class ShareItem {
    public static final int shareTypeShare = 0;
    public static final int shareTypeSave = 1;

    private final String title;
    private final int icon;
    private final SHARE_MEDIA platform;
    private final int type;

    public ShareItem(String title, int icon, SHARE_MEDIA platform) {
        this(title, icon, platform, shareTypeShare);
    }

    public ShareItem(String title, int icon, SHARE_MEDIA platform, int type) {
        this.title = title;
        this.icon = icon;
        this.platform = platform;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public int getType() {
        return type;
    }
}
