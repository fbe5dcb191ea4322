/*
 * Resolves the camera's picture folder on external storage.
 */
package com.daltatro.ips.blockchain.ui.camera.c.utils;

import android.os.Environment;

import com.daltatro.ips.blockchain.ui.camera.c.CustomCameraAgent;

import java.io.File;

public class FileUtils {

    /**
     * The folder pictures are saved in (CustomCameraAgent.picturePath on the external storage),
     * created when missing.
     */
    public static String getPictureDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), CustomCameraAgent.picturePath);
        // mkdirs also returns false when the folder already exists, so its result is ignored and
        // the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }
}
