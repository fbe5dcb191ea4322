/*
 * Two flash states that toggle by ordinal, skipping any state whose name appears in
 * CameraManager.unsupportedFlashModes.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

import com.daltatro.ips.blockchain.ui.camera.c.widget.CameraManager;

/**
 * 闪光灯状态
 */
public enum FlashLightStatus {
    LIGHT_ON,
    LIGHT_OFF;

    /**
     * 切换成另外一种闪光灯状态
     * 过滤掉不支持的类型,根据ordinal轮流获取实例
     */
    public FlashLightStatus next() {
        int current = this.ordinal();
        FlashLightStatus[] values = FlashLightStatus.values();
        // With two values this alternates: LIGHT_ON (0) gives 1, which is LIGHT_OFF, and LIGHT_OFF
        // gives LIGHT_ON.
        int next = (current + 1) % values.length;

        FlashLightStatus status = FlashLightStatus.values()[next];
        // The list is matched against enum names. If "LIGHT_OFF" is listed, LIGHT_ON.next()
        // recurses from LIGHT_OFF and returns LIGHT_ON.
        if (CameraManager.unsupportedFlashModes.contains(status.name())) {
            return status.next();
        }

        return status;
    }

    /**
     * 根据ordinal获取闪光灯状态实例
     */
    public static FlashLightStatus fromOrdinal(int x) {
        // Throws ArrayIndexOutOfBoundsException for any index other than 0 or 1.
        return FlashLightStatus.values()[x];
    }
}
