/*
 * Getter-only response holder; check getData() for null before reading the certificate fields.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * The server's answer to uploadCureInfo. data is null when the evidence was refused, and
 * resultMsg says why.
 */
public class UploadCureInfoEntity {
    private String resultMsg;
    private DataBean data;

    public String getResultMsg() {
        return resultMsg;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * fileName, pdfUrl and ipsUrl all come from the nested data object, and each may be null on
     * its own.
     */
    public static class DataBean {
        private String fileName;
        private String pdfUrl;
        private String ipsUrl;

        public String getFileName() {
            return fileName;
        }

        public String getPdfUrl() {
            return pdfUrl;
        }

        public String getIpsUrl() {
            return ipsUrl;
        }
    }
}
