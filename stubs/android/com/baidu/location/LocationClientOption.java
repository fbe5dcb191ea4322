/*
 * Stand-in for the Baidu location SDK: how to locate. Only the coordinate type means anything to
 * the platform locator behind this stand-in; the other choices tune Baidu's own service and are
 * taken without effect.
 */
package com.baidu.location;

public class LocationClientOption {
    String coorType = "gcj02";

    public enum LocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setIsNeedAddress(boolean value) {
    }

    public void setOpenGps(boolean value) {
    }

    public void setLocationNotify(boolean value) {
    }

    public void setOpenAutoNotifyMode() {
    }

    public void setNeedDeviceDirect(boolean value) {
    }

    public void setIsNeedLocationDescribe(boolean value) {
    }

    public void setIsNeedAltitude(boolean value) {
    }

    public void setIsNeedLocationPoiList(boolean value) {
    }

    public void SetIgnoreCacheException(boolean value) {
    }

    public void setIgnoreKillProcess(boolean value) {
    }

    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int locSensitivity) {
    }
}
