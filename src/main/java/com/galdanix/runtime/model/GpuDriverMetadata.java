/*
 * Holds metadata for a GPU driver package, either read from a JSON file, built from explicit
 * values, or left empty and filled through setters. The file constructor records the path and
 * copies the known keys. The file path, not the content, identifies an instance in equals and
 * hashCode. String fields start empty and minApi starts at 0, so values are null only if a
 * constructor or setter passes null.
 */
package com.galdanix.runtime.model;

import android.text.TextUtils;

import com.galdanix.runtime.utils.FileUtil;

import org.json.JSONObject;

/**
 * GPU驱动程序包元数据类
 * 定义GPU驱动程序包的标准字段结构，用于存储和处理驱动程序信息
 */
public class GpuDriverMetadata {
    /**
     * 驱动程序名称，用于显示和标识
     */
    private String name = "";

    /**
     * 驱动程序详细描述信息
     */
    private String description = "";

    /**
     * 驱动程序作者/开发者名称
     */
    private String author = "";

    /**
     * GPU供应商名称（如：NVIDIA、AMD、Intel、Qualcomm等）
     */
    private String vendor = "";

    /**
     * 驱动程序版本号
     */
    private String driverVersion = "";

    /**
     * 驱动程序要求的最低Android API级别
     */
    private int minApi = 0;

    /**
     * 驱动程序包中的库文件名称
     */
    private String libraryName = "";

    /**
     * Filled from the "packageVersion" and "schemaVersion" JSON keys; each stays empty if its key
     * is absent.
     */
    private String packageVersion = "";
    private String schemaVersion = "";

    /**
     * filePath is the identity used by equals. downloadPath is set only by the long constructor or
     * its setter, and the file constructor leaves it empty.
     */
    private String filePath = "";
    private String downloadPath = "";

    /**
     * 默认构造函数
     */
    public GpuDriverMetadata() {
    }

    /**
     * 从JSON元数据文件读取字段，读取或解析失败时保留默认值
     */
    public GpuDriverMetadata( String filePath) {
        // Stored before reading, so the object keeps its identity even when the file is missing or
        // cannot be parsed.
        this.filePath = filePath;
        // Any exception in this block, from file reading or JSON parsing, is caught and ignored,
        // so the constructor always returns an object; empty content skips parsing entirely.
        try {
            String content = FileUtil.getFileContent(filePath);
            if (!TextUtils.isEmpty(content)) {
                JSONObject jsonObject = new JSONObject(content);
                // Keys are read in this order, and getString throws on the first missing one. A
                // file lacking "vendor" still sets name, description and author, but leaves vendor
                // and every later field at its default.
                name = jsonObject.getString("name");
                description = jsonObject.getString("description");
                author = jsonObject.getString("author");
                vendor = jsonObject.getString("vendor");
                driverVersion = jsonObject.getString("driverVersion");
                // getInt also accepts a numeric string such as "29", which org.json converts to
                // 29.
                minApi = jsonObject.getInt("minApi");
                libraryName = jsonObject.getString("libraryName");
                packageVersion = jsonObject.getString("packageVersion");
                schemaVersion = jsonObject.getString("schemaVersion");
            }
        } catch (Exception e ) {

        }
    }


    /**
     * 构造函数
     *
     * @param name 驱动程序名称
     * @param description 驱动程序描述
     * @param author 作者名称
     * @param vendor GPU供应商名称
     * @param driverVersion 驱动程序版本号
     * @param minApi 要求的最低API级别
     * @param libraryName 库文件名称
     * @param packageVersion 程序版本号
     * @param schemaVersion schema 版本号
     */
    public GpuDriverMetadata(String name, String description, String author, String vendor,
                             String driverVersion, int minApi, String libraryName, String packageVersion,
                             String schemaVersion, String filePath, String downloadPath) {
        this.name = name;
        this.description = description;
        this.author = author;
        this.vendor = vendor;
        this.driverVersion = driverVersion;
        this.minApi = minApi;
        this.libraryName = libraryName;
        this.packageVersion = packageVersion;
        this.schemaVersion = schemaVersion;

        this.filePath = filePath;
        this.downloadPath = downloadPath;
    }

    @Override
    public boolean equals(Object object) {
        // Equal whenever the file paths match, regardless of name or version.
        if (object instanceof GpuDriverMetadata) {
            return ((GpuDriverMetadata)object).getFilePath().equals(filePath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same path that equals compares, with null giving 0, so hashing stays
        // consistent with equality.
        return filePath == null ? 0 : filePath.hashCode();
    }

    // Getter and Setter methods

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getVendor() {
        return vendor;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public int getMinApi() {
        return minApi;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setDriverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
    }

    public void setMinApi(int minApi) {
        this.minApi = minApi;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
