/*
 * Plain holder with a getter and setter per field and no checks, so any field may be null.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * One evidence file as React Native names it: its OSS folder (e.g. "fileResources/picture"), its
 * name without extension and its extension.
 */
public class FileAttributeEntity {
    private String filePath;
    private String fileName;
    /**
     * Held apart from fileName, so the full name is fileName plus the extension; whether fileExt
     * carries the dot is not settled here.
     */
    private String fileExt;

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

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }
}
