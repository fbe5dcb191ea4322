/*
 * Returns a TEMPFILE folder under the external storage root, creating it with mkdirs when absent;
 * OkManager saves its downloads there.
 */
package com.daltatro.ips.blockchain.ui.download;

import android.os.Environment;

import java.io.File;

public class FileUtils {
    /**
     * 获取根目录下的临时文件目录，不存在时创建
     */
    public static File getTempFileDir() {
        File sdDir = Environment.getExternalStorageDirectory();//获取根目录
        File newPath = new File(sdDir, "TEMPFILE");
        if (!newPath.exists()) {
            newPath.mkdirs();
        }
        return newPath;
    }
}
