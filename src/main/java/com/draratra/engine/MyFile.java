/*
 * Plain mutable holder for one scanned file or folder: a numeric type, a path, a name and a
 * length. Each starts as 0 or null until set, and no setter checks its value.
 */
package com.draratra.engine;

/**
 * 扫描到的日志文件或缓存目录
 */
public class MyFile {
    /**
     * A bare int; no constants for its values live in this class.
     */
    private int fileType;
    private String filePath;
    private String fileName;
    private long fileLength;

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
