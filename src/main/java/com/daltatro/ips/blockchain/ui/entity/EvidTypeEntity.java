/*
 * Setter-only holder: nothing in this class reads the fields it stores.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * Asks the server for a file name for one kind of evidence.
 */
public class EvidTypeEntity {
    private String evidType;
    private String clientType;
    /**
     * versionNo, clientType and deviceType recur in UUIDEntity and ToUploadCureInfoEntity with the
     * same setters.
     */
    private String versionNo;
    private String deviceType;

    public void setEvidType(String evidType) {
        this.evidType = evidType;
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
