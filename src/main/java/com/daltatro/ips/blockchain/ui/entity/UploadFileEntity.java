/*
 * Bean for one file in an upload or download list. It holds name, type, size, time and note
 * strings; location strings such as objectKey, bucketName, filePath and ipsPath; a hash; separate
 * state and progress values for each direction; and a selection flag. It has no logic, and every
 * field is only stored and returned by its accessors.
 */
package com.daltatro.ips.blockchain.ui.entity;

public class UploadFileEntity {
    private String fileName;
    private String fileType;
    /**
     * fileSize and createTime are kept as Strings, so this class sets no unit or time format on
     * them.
     */
    private String fileSize;
    private String createTime;
    private String fileNote;
    /**
     * Primitive floats default to 0, unlike the Integer progress fields below, which stay null
     * until they are set.
     */
    private float fUpload;
    private float fDownload;
    private String uFileState;
    private String dFileState;
    private String filePath;
    private String objectKey;
    private String bucketName;
    // 文件是否被选中
    public boolean isSelect;
    private String yFilePath;
    private String thumbnailUrl;
    private String fileExt;
    private String ipsPath;
    /**
     * Boxed, so an unset progress is null, and unboxing it into an int would throw a
     * NullPointerException.
     */
    private Integer uploadProgress;
    private Integer downloadProgress;
    /**
     * Starts at 0 until setTotalExpectedEength is called.
     */
    private long totalExpectedEength;

    /**
     * The hash field these accessors use is declared just below them; Java allows that order
     * inside a class body.
     */
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    private String hash;

    /**
     * Accessor names keep the field's lowercase first letter, as in getdFileState and
     * setuFileState.
     */
    public String getdFileState() {
        return dFileState;
    }

    public void setdFileState(String dFileState) {
        this.dFileState = dFileState;
    }

    public Integer getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(Integer uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public Integer getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Integer downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getIpsPath() {
        return ipsPath;
    }

    public void setIpsPath(String ipsPath) {
        this.ipsPath = ipsPath;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getyFilePath() {
        return yFilePath;
    }

    public void setyFilePath(String yFilePath) {
        this.yFilePath = yFilePath;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the same public isSelect field that outside code can also read directly.
     */
    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getuFileState() {
        return uFileState;
    }

    public void setuFileState(String uFileState) {
        this.uFileState = uFileState;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFileNote() {
        return fileNote;
    }

    public void setFileNote(String fileNote) {
        this.fileNote = fileNote;
    }

    public float getfUpload() {
        return fUpload;
    }

    public void setfUpload(float fUpload) {
        this.fUpload = fUpload;
    }

    public float getfDownload() {
        return fDownload;
    }

    public void setfDownload(float fDownload) {
        this.fDownload = fDownload;
    }

    public long getTotalExpectedEength() {
        return totalExpectedEength;
    }

    public void setTotalExpectedEength(long totalExpectedEength) {
        this.totalExpectedEength = totalExpectedEength;
    }
}
