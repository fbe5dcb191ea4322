/*
 * Two camera facings whose order matters: next() cycles through them by ordinal, and fromOrdinal
 * maps a stored index back to a value.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

public enum CameraDirection {
    CAMERA_BACK,
    CAMERA_FRONT;

    /**
     * 切换成另外一个方向
     */
    public CameraDirection next() {
        // Wraps with modulo, so CAMERA_FRONT (1) gives (1 + 1) % 2 = 0, which is CAMERA_BACK.
        int current = this.ordinal();
        CameraDirection[] values = CameraDirection.values();
        int next = (current + 1) % values.length;
        return CameraDirection.values()[next];
    }

    /**
     * 根据ordinal获取CameraDirection实例
     */
    public static CameraDirection fromOrdinal(int x) {
        // Valid only for 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
        return CameraDirection.values()[x];
    }
}
