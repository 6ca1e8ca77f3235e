/*
 * Plain mutable holder for one scanned package file: its names, paths, version data, install flag
 * and size. Fields are read and written only through getters and setters, which check nothing.
 */
package com.draratra.engine;

/**
 * 扫描到的一个 apk 文件
 */
public class MyApk {
    private String apkName;
    /**
     * Holds whatever string the caller stores for the icon; nothing here checks its form.
     */
    private String apk_icon;
    private String packageName;
    private String filePath;
    private String versionName;
    /**
     * Both version fields stay at their defaults, null and 0, until a setter runs.
     */
    private int versionCode;
    /**
     * A bare int with no constants in this class; it defaults to 0.
     */
    private int installed;
    /**
     * Stored as a long, so lengths beyond the int range fit.
     */
    private long fileLength;

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getApk_icon() {
        return apk_icon;
    }

    public void setApk_icon(String apk_icon) {
        this.apk_icon = apk_icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getInstalled() {
        return installed;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
