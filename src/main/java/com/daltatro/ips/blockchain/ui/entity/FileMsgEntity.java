/*
 * Getter-only holder; its one field can be filled only by reflection.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * The file name React Native asks the progress of.
 */
public class FileMsgEntity {
    private String fileName;

    public String getFileName() {
        return fileName;
    }
}
