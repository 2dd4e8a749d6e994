package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of API.checkUpdate. Field names are the backend's JSON keys. It travels to
 * AppUpdateDialog as the "data" Parcelable argument.
 */
public class AppUpdateInfo implements Parcelable {
    /**
     * Version code of the offered build. The app compares it with its own code (511) and only
     * offers a greater one.
     */
    private int Code;
    /**
     * Version name, e.g. "5.1.2". It also names the download tag and the saved APK file.
     */
    private String No;
    private String Name;
    /**
     * Release notes. Line breaks may arrive escaped as "\n"; the dialog unescapes them.
     */
    private String Content;
    private String Url;
    /**
     * A forced update: the dialog then offers no way to skip it.
     */
    private boolean IsMust;

    public AppUpdateInfo() {
    }

    protected AppUpdateInfo(Parcel in) {
        Code = in.readInt();
        No = in.readString();
        Name = in.readString();
        Content = in.readString();
        Url = in.readString();
        IsMust = in.readByte() != 0;
    }

    public int getCode() {
        return Code;
    }

    public String getNo() {
        return No;
    }

    public String getName() {
        return Name;
    }

    public String getContent() {
        return Content;
    }

    public String getUrl() {
        return Url;
    }

    public boolean isMust() {
        return IsMust;
    }

    /**
     * Written in the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Code);
        dest.writeString(No);
        dest.writeString(Name);
        dest.writeString(Content);
        dest.writeString(Url);
        dest.writeByte((byte) (IsMust ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppUpdateInfo> CREATOR = new Creator<AppUpdateInfo>() {
        @Override
        public AppUpdateInfo createFromParcel(Parcel source) {
            return new AppUpdateInfo(source);
        }

        @Override
        public AppUpdateInfo[] newArray(int size) {
            return new AppUpdateInfo[size];
        }
    };
}
