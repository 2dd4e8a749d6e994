package com.galdanix.main.share;

/**
 * What ShareDialog and ShareUtils share. Without further settings it describes the app itself:
 * a link share of the app's site with the app's title and blurb.
 */
public class ShareDataBean {
    private static final String APP_SHARE_TITLE = "GaldaNix";
    private static final String APP_SHARE_CONTENT = "海量经典游戏随时畅玩，还能和好友联机对战，快来一起玩吧！";
    private static final String APP_SHARE_URL = "http://www.app-host.example";

    private ShareType shareType = ShareType.SHARE_URL;
    /**
     * Which of the image fields below the image is taken from; null means no image.
     */
    private ImageType imageType;
    /**
     * Adds the "save to album" entry and an image preview to the share board.
     */
    private boolean needSave;
    /**
     * Closes the share board once a platform reports a successful share.
     */
    private boolean needFinishActivity;

    private String imageFileUrl;
    private int imageRes;
    private byte[] shareImagesByte;
    private String imageNetUrl;

    private final String appShareTitle = APP_SHARE_TITLE;
    private final String appShareContent = APP_SHARE_CONTENT;
    private final String appShareUrl = APP_SHARE_URL;

    private String shareText;
    private String musicUrl;
    private String musicThumb;
    private String muscTargetUrl;
    private String videoUrl;
    private String videoThumb;

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public boolean isNeedSave() {
        return needSave;
    }

    public void setNeedSave(boolean needSave) {
        this.needSave = needSave;
    }

    public boolean isNeedFinishActivity() {
        return needFinishActivity;
    }

    public String getImageFileUrl() {
        return imageFileUrl;
    }

    public void setImageFileUrl(String imageFileUrl) {
        this.imageFileUrl = imageFileUrl;
    }

    public int getImageRes() {
        return imageRes;
    }

    public byte[] getShareImagesByte() {
        return shareImagesByte;
    }

    public String getImageNetUrl() {
        return imageNetUrl;
    }

    public String getAppShareTitle() {
        return appShareTitle;
    }

    public String getAppShareContent() {
        return appShareContent;
    }

    public String getAppShareUrl() {
        return appShareUrl;
    }

    public String getShareText() {
        return shareText;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getMusicThumb() {
        return musicThumb;
    }

    public String getMuscTargetUrl() {
        return muscTargetUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoThumb() {
        return videoThumb;
    }
}
