/*
 * Caches the display's pixel size in static fields for CameraManager's choice of preview size.
 */
package com.daltatro.ips.blockchain.ui.camera.c.utils;

import android.util.DisplayMetrics;

import com.daltatro.ips.blockchain.ui.camera.c.CustomCameraAgent;

/**
 * The screen's size in pixels, read once CustomCameraAgent has its context.
 */
public class UIUtils {
    /**
     * Zero until init() runs, and at zero no preview size fits.
     */
    public static int screenWidth;
    public static int screenHeight;

    public static void init() {
        DisplayMetrics metrics = CustomCameraAgent.appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
