/*
 * Holds the display name of one popup choice; the name may be null until setName is called.
 */
package com.daltatro.ips.blockchain.ui.video.entity;

/**
 * One choice in a popup list.
 */
public class SpinnerChooseEntity {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
