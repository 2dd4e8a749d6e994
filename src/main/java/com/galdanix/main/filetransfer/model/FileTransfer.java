package com.galdanix.main.filetransfer.model;

import com.galdanix.main.entitys.GameInfo;

import java.io.Serializable;

/**
 * The header a sender writes (Java serialization) before the file bytes: where the file was, how
 * many bytes follow, their MD5, and the game record the receiver adds to its list.
 */
public class FileTransfer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Path of the file on the sending device.
     */
    private String filePath;

    /**
     * Number of bytes that follow the header.
     */
    private long fileLength;

    private String md5;

    private GameInfo gameInfo;

    public FileTransfer(String filePath, long fileLength, GameInfo gameInfo) {
        this.filePath = filePath;
        this.fileLength = fileLength;
        this.gameInfo = gameInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }
}
