/*
 * Download states sent across Binder as their ordinal, so both processes need the same constant
 * order; inserting or reordering constants changes what every sent number means.
 */
package com.galdanix.runtime.downloader;

import android.os.Parcel;
import android.os.Parcelable;

public enum DownloadTaskStatus implements Parcelable {
    NONE, WAITING, RUNNING, PAUSE, ERROR, FINISH, START, VERIFY, CANCEL, LOAD_URL, UPDATE_CHANNEL;

    public static final Creator<DownloadTaskStatus> CREATOR = new Creator<DownloadTaskStatus>() {
        @Override
        public DownloadTaskStatus createFromParcel(Parcel source) {
            // An int outside 0..10 throws ArrayIndexOutOfBoundsException.
            return DownloadTaskStatus.values()[source.readInt()];
        }

        @Override
        public DownloadTaskStatus[] newArray(int size) {
            return new DownloadTaskStatus[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
