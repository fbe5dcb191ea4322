/*
 * Plain bean that holds a UUID and an order number, each with a getter and a setter and no
 * validation.
 */
package com.daltatro.ips.blockchain.ui.entity;

public class PayIsSuccessEntity {
    private String UUID;
    private String orderNo;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
