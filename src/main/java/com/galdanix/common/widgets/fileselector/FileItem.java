/*
 * Wraps one file for the selector list, with an optional display name that replaces the file's own
 * name and a flag for the entry that leads one level up.
 */
package com.galdanix.common.widgets.fileselector;

import android.text.TextUtils;

import java.io.File;

public class FileItem {
    private File file;
    private String fileName;
    private boolean isBackFileItem = false;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public FileItem(File file, boolean isBackFileItem) {
        this.file = file;
        this.isBackFileItem = isBackFileItem;
    }

    public FileItem(File file) {
        this.file = file;
    }

    /**
     * An unset or empty display name falls back to the file's own name, so directory entries show
     * only their last path segment.
     */
    public String getFileName() {
        if (TextUtils.isEmpty(fileName))
            return file.getName();
        return fileName;
    }

    public boolean isBackFileItem() {
        return isBackFileItem;
    }

    public File getFile() {
        return file;
    }
}
