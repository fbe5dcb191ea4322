/*
 * Setter-only holder; no method here reads the fields back.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * Identifies the user and the client to the server; avatar is set only when the avatar changes.
 */
public class UUIDEntity {
    private String UUID;
    /**
     * Stays null unless setAvatar is called.
     */
    private String avatar;
    /**
     * The same client fields as in EvidTypeEntity and ToUploadCureInfoEntity.
     */
    private String clientType;
    private String versionNo;
    private String deviceType;

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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
