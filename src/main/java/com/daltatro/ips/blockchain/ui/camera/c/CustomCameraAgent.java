/*
 * Holds process-wide camera settings in static fields. init stores the application as the shared
 * context, runs UIUtils.init and sets isInitialized; start only sets isStarted.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

import android.app.Application;
import android.content.Context;

import com.daltatro.ips.blockchain.ui.camera.c.utils.UIUtils;

public class CustomCameraAgent {
    /**
     * 拍摄照片保存路径
     */
    public static String picturePath = "IPS/picture";
    public static Context appContext;
    public static boolean isInitialized = false;
    public static boolean isStarted = false;

    public static void init(Application application) {
        // appContext stays null until init runs, so anything reading it must run after init.
        appContext = application;
        UIUtils.init();
        isInitialized = true;
    }

    public static void start() {
        isStarted = true;
    }

}
