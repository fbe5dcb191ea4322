/*
 * Converts accelerometer X and Y readings into a device rotation of 0, 90, 180 or 270 degrees.
 */
package com.daltatro.ips.blockchain.ui.cameralibrary.util;

public class AngleUtil {
    /**
     * 根据重力加速度计算手机的旋转角度
     *
     * @param x 加速度传感器在X轴上的值
     * @param y 加速度传感器在Y轴上的值
     * @return 返回手机的角度: 0, 90, 180 或 270
     */
    public static int computeRotationAngle(float x, float y) {
        int orientation = 0;
        // The stronger axis decides, and readings within ±4 on X or ±7 on Y leave 0; for example,
        // x=3, y=2 returns 0.
        if (Math.abs(x) > Math.abs(y)) {
            if (x > 4) {
                orientation = 270;
            } else if (x < -4) {
                orientation = 90;
            }
        } else {
            if (y > 7) {
                orientation = 0;
            } else if (y < -7) {
                orientation = 180;
            }
        }
        return orientation;
    }
}
