/*
 * Plain bean of six String fields, each only stored and returned through a matching getter and
 * setter. Nothing validates or defaults them, so unset fields stay null.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * Every field is a String, so values such as versionNo and deviceType are carried as text, not
 * numbers or enums.
 */
public class UploadEntity {
    private String clientType;
    private String versionNo;
    private String deviceType;
    private String UUID;

    private String evidState;
    private String evidFilename;

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getEvidState() {
        return evidState;
    }

    public void setEvidState(String evidState) {
        this.evidState = evidState;
    }

    public String getEvidFilename() {
        return evidFilename;
    }

    public void setEvidFilename(String evidFilename) {
        this.evidFilename = evidFilename;
    }
}
