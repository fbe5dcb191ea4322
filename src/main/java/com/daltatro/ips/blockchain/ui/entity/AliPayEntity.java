/*
 * Its fields have getters but no setters, so only reflection can fill them.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * An Alipay order as React Native passes it: the signed order string and the order number.
 */
public class AliPayEntity {
    private String sign;
    private String orderNo;

    public String getSign() {
        return sign;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
