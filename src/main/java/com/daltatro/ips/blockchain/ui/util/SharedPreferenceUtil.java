/*
 * Stores and reads strings in the app's private ips_config preferences file.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;

public class SharedPreferenceUtil {
    private static final String FILE_NAME = "ips_config";

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, yet a getString that follows already sees the
        // new value.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Null when the key has never been set.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
