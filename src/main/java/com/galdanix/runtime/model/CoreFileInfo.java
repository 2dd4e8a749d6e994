/*
 * Describes a downloadable core file by URL, size, hash, version name and code, and file name,
 * built directly or filled by Gson from JSON.
 */
package com.galdanix.runtime.model;

import com.google.gson.annotations.SerializedName;

public class CoreFileInfo {
    private final String fileUrl;
    private final long fileSize;
    /**
     * Gson reads this from the JSON key "md5", and the version name below from "version".
     */
    @SerializedName("md5")
    private final String fileHash;
    @SerializedName("version")
    private final String versionName;
    private final int versionCode;
    private final String fileName;

    public CoreFileInfo(String fileUrl, long fileSize, String fileHash, String versionName,
                        int versionCode, String fileName) {
        this.fileUrl = fileUrl;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.fileName = fileName;
    }

    public String getFileUrl() { return fileUrl; }
    public long getFileSize() { return fileSize; }
    public String getFileHash() { return fileHash; }
    public String getVersionName() { return versionName; }
    public int getVersionCode() { return versionCode; }
    public String getFileName() { return fileName; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoreFileInfo that = (CoreFileInfo) o;
        // Equality looks only at fileName: two entries with the same name but versionCode 3 and 4
        // are equal, and a HashSet keeps just one of them.
        return fileName.equals(that.fileName);
    }

    @Override
    public int hashCode() {
        return fileName == null ? 0 : fileName.hashCode();
    }
}
