/*
 * Holds a promoted game's id, code, title and banner image address. It hands the banner image and
 * title to a banner widget through the BaseBannerInfo interface. It can also be passed between
 * Android components as a Parcel; writeToParcel, readFromParcel and the Parcel constructor all use
 * the same field order.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

public class PopularizeGame implements Parcelable, BaseBannerInfo {
    private int    Id;
    private String Code;
    private String Title;
    private String BannerImg;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is Id, Code, Title, BannerImg. Both readers below depend on it, so change all
        // three together.
        dest.writeInt(this.Id);
        dest.writeString(this.Code);
        dest.writeString(this.Title);
        dest.writeString(this.BannerImg);
    }

    public void readFromParcel(Parcel source) {
        this.Id = source.readInt();
        this.Code = source.readString();
        this.Title = source.readString();
        this.BannerImg = source.readString();
    }

    public PopularizeGame() {
    }

    protected PopularizeGame(Parcel in) {
        this.Id = in.readInt();
        this.Code = in.readString();
        this.Title = in.readString();
        this.BannerImg = in.readString();
    }

    public static final Creator<PopularizeGame> CREATOR = new Creator<PopularizeGame>() {
        @Override
        public PopularizeGame createFromParcel(Parcel source) {
            return new PopularizeGame(source);
        }

        @Override
        public PopularizeGame[] newArray(int size) {
            return new PopularizeGame[size];
        }
    };

    /**
     * The banner widget gets its image address from BannerImg and its title from Title through
     * these two overrides, so they change whenever the setters do.
     */
    @Override
    public String getXBannerUrl() {
        return BannerImg;
    }

    @Override
    public String getXBannerTitle() {
        return Title;
    }
}
