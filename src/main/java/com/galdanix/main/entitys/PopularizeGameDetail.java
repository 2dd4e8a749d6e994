/*
 * Holds the details of a promoted game download. It derives a display version and a version code
 * from the raw VersionNo by splitting on "_", and a file name from DownUrl by cutting at the last
 * "/".
 */
package com.galdanix.main.entitys;

public class PopularizeGameDetail {
    private String Code;
    private String Title;
    private String BannerImg;
    private String Description;
    private String OtherImg;
    private int    Sort;
    private String DownUrl;
    private String VersionNo;
    private String UpdateDate;
    private String PackageName;
    private String Icon;

    private long FileSize;

    private String DetailImg;

    /**
     * Returns the part after the first "_": for "1.2_15" split gives ["1.2", "15"] and this
     * returns "15". With no "_" the array has one element, so index 1 throws
     * ArrayIndexOutOfBoundsException; a null VersionNo throws NullPointerException.
     */
    public String getVersionCode() {
        return VersionNo.split("_")[1];
    }

    /**
     * Returns the part before the first "_", for example "1.2" for "1.2_15"; a value with no "_"
     * comes back whole.
     */
    public String getVersionNo() {
        return VersionNo.split("_")[0];
    }

    /**
     * Takes the raw combined string, while the getters return only one part of it, so set and get
     * are not symmetric.
     */
    public void setVersionNo(String versionNo) {
        VersionNo = versionNo;
    }

    public String getUpdateDate() {
        return UpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    /**
     * Takes the text after the last "/": for "files/app.apk" lastIndexOf gives 5 and the result is
     * "app.apk". With no "/", lastIndexOf is -1, so substring(0) returns the whole string; a null
     * DownUrl throws.
     */
    public String getFileName() {
        return DownUrl.substring(DownUrl.lastIndexOf("/") + 1);
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getBannerImg() {
        return BannerImg;
    }

    public void setBannerImg(String bannerImg) {
        BannerImg = bannerImg;
    }

    public String getOtherImg() {
        return OtherImg;
    }

    public void setOtherImg(String otherImg) {
        OtherImg = otherImg;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        Sort = sort;
    }

    public String getDownUrl() {
        return DownUrl;
    }

    public void setDownUrl(String downUrl) {
        DownUrl = downUrl;
    }

    public String getDetailImg() {
        return DetailImg;
    }

    public void setDetailImg(String detailImg) {
        DetailImg = detailImg;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public long getFileSize() {
        return FileSize;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }
}
