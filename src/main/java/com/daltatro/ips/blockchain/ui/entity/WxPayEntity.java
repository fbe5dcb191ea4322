/*
 * Getter-only holder whose fields Gson fills by name, apart from the one renamed key.
 */
package com.daltatro.ips.blockchain.ui.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A WeChat Pay order as React Native passes it. "package" is a Java keyword, so that key is read
 * into packageX.
 */
public class WxPayEntity {
    private String appid;
    private String partnerid;
    private String prepayid;
    @SerializedName("package")
    private String packageX;
    private String noncestr;
    /**
     * Kept as a string, so no numeric parsing happens on the way in.
     */
    private String timestamp;
    private String sign;
    private String orderNo;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackageX() {
        return packageX;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
