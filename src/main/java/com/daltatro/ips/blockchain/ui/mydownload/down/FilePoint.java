/*
 * Immutable description of one download: the source url, the directory to save into and the file
 * name to save under, all fixed at construction.
 */
package com.daltatro.ips.blockchain.ui.mydownload.down;

/**
 * What to download and where to put it.
 */
public class FilePoint {
    private final String url;
    private final String filePath;
    private final String fileName;

    /**
     * Values are stored as given and never checked, so null or empty strings pass through to
     * whoever reads them.
     */
    public FilePoint(String url, String filePath, String fileName) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
