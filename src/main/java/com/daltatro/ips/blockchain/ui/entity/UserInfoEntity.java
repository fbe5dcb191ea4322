/*
 * Getter-only response holder with a nested data object.
 */
package com.daltatro.ips.blockchain.ui.entity;

/**
 * The server's answer to getUserinfo. data is null for an unknown user, and resultMsg says why.
 */
public class UserInfoEntity {
    private String resultMsg;
    private DataBean data;

    public String getResultMsg() {
        return resultMsg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * A string, not a number, so callers must parse it themselves.
         */
        private String avaiTimes;

        public String getAvaiTimes() {
            return avaiTimes;
        }
    }
}
