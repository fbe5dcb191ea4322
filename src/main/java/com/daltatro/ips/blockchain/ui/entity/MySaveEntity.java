/*
 * Setter-only holder; no method here reads the fields back.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * The local state of one evidence file: where it lies, whether it is there (1) or not (0), and
 * its upload and download progress.
 */
public class MySaveEntity {
    private String fileName;
    private String filePath;
    private String fileExt;
    private String localFilePath;
    /**
     * An int flag rather than a boolean, so callers store 1 or 0 themselves.
     */
    private int localIsHaveFile;
    /**
     * Both progress fields are plain ints with no range check; they stay 0 until set.
     */
    private int uploadProgress;
    private int downloadProgress;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setLocalIsHaveFile(int localIsHaveFile) {
        this.localIsHaveFile = localIsHaveFile;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }
}
