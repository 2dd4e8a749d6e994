/*
 * Parcelable record of one download's id, tag, local path, byte progress, status and display name,
 * so it can cross process boundaries; the status travels as its enum ordinal and is rebuilt by
 * indexing DownloadTaskStatus.values().
 */
package com.galdanix.runtime.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the download info.
 */
public class DownloadInfo implements Parcelable {
    private int id;
    private String tag;
    private String localFilePath;
    private long current;
    private long total;
    /**
     * Defaults to NONE so the no-arg constructor leaves a non-null status.
     */
    private DownloadTaskStatus status = DownloadTaskStatus.NONE;
    private String displayName;

    public DownloadInfo() {
    }

    public DownloadInfo(int id, String tag, String filePath, long current, long total, int status, String displayName) {
        this.id = id;
        this.tag = tag;
        this.localFilePath = filePath;
        this.current = current;
        this.total = total;
        // status must be a valid ordinal: for example 0 maps to the first enum constant, while a
        // value at or beyond values().length throws ArrayIndexOutOfBoundsException.
        this.status = DownloadTaskStatus.values()[status];
        this.displayName = displayName;
    }

    protected DownloadInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android calls this to rebuild instances, and typed arrays of them, on the receiving side of
     * a Parcel.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public DownloadTaskStatus getStatus() {
        return status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setStatus(DownloadTaskStatus status) {
        this.status = status;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field on
     * one side only shifts every later read.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.tag = in.readString();
        this.localFilePath = in.readString();
        this.current = in.readLong();
        this.total = in.readLong();
        this.status = DownloadTaskStatus.values()[in.readInt()];
        this.displayName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeString(localFilePath);
        dest.writeLong(current);
        dest.writeLong(total);
        // Writing the ordinal ties the parcel format to the enum's declaration order, so
        // reordering DownloadTaskStatus changes decoded statuses.
        dest.writeInt(status.ordinal());
        dest.writeString(displayName);
    }
}
