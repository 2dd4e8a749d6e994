/*
 * A GameInfo subclass with no fields of its own; all parcel writing and reading goes to GameInfo.
 * It exists so downloading entries have their own type and their own CREATOR.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadingGameInfo extends GameInfo{

    public DownloadingGameInfo(){
        super();
    }

    public DownloadingGameInfo(IGameInfo iGameInfo){
        super(iGameInfo);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected DownloadingGameInfo(Parcel in) {
        super(in);
    }

    /**
     * Each Parcelable class needs its own CREATOR field; without it, unparceling would not give a
     * DownloadingGameInfo.
     */
    public static final Parcelable.Creator<DownloadingGameInfo> CREATOR = new Parcelable.Creator<DownloadingGameInfo>() {
        @Override
        public DownloadingGameInfo createFromParcel(Parcel source) {
            return new DownloadingGameInfo(source);
        }

        @Override
        public DownloadingGameInfo[] newArray(int size) {
            return new DownloadingGameInfo[size];
        }
    };
}
