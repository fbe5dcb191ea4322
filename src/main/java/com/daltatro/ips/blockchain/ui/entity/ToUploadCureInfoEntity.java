/*
 * Setter-only holder for the solidify request; no method here reads a field back or checks its
 * value.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * The evidence sent to be solidified: the file's hash and name, where and how it was taken, and
 * who took it.
 */
public class ToUploadCureInfoEntity {
    /**
     * Every field stays null, or 0 for fileSize, until its setter is called.
     */
    private String hash;
    /**
     * The only numeric field is a long, so sizes past 2 GB fit.
     */
    private long fileSize;
    private String companyname;
    private String code;
    private String evidType;
    private String evidPlace;
    private String evidMark;
    /**
     * Longitude and latitude are kept as strings, so their format is whatever the caller passes.
     */
    private String lon;
    private String lat;
    private String name;
    private String UUID;
    private String terminalType;
    private String webUrl;
    /**
     * The same three client fields as UUIDEntity and EvidTypeEntity, repeated on this request.
     */
    private String clientType;
    private String versionNo;
    private String deviceType;

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEvidType(String evidType) {
        this.evidType = evidType;
    }

    public void setEvidPlace(String evidPlace) {
        this.evidPlace = evidPlace;
    }

    public void setEvidMark(String evidMark) {
        this.evidMark = evidMark;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
