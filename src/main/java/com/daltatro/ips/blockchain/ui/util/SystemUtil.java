/*
 * Reads the app's version name and the device's model.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class SystemUtil {

    /**
     * The app's version name, e.g. "1.0".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string if this package can't be found.
            return "";
        }
    }

    /**
     * The phone's model, e.g. "Pixel 7".
     */
    public static String getDeviceType() {
        // Read from a constant the system sets; no lookup happens.
        return Build.MODEL;
    }
}
