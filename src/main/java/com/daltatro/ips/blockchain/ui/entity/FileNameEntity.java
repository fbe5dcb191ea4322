/*
 * Mirrors a response whose name sits in a nested data object, so getData() may return null when
 * that object is absent.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * The server's answer to getFileName: the new evidence file's name, without extension.
 */
public class FileNameEntity {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String fileName;

        public String getFileName() {
            return fileName;
        }
    }
}
