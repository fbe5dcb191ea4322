package com.daltatro.ips.blockchain.ui.cameralibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static String savePath = "";
    private static String appFolder = "IPS/";//此处设置app的文件夹名字
    private static final File storageRoot = Environment.getExternalStorageDirectory();

    /**
     * Returns the path of subdir in the app's folder, creating the folders that are missing.
     */
    private static String createSubDir(String subdir) {
        savePath = storageRoot.getAbsolutePath() + File.separator + appFolder + subdir;
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return savePath;
    }

    /**
     * 保存图片文件
     * @param dirName 文件夹名字，区分是图片视频还是录音
     * @param bitmap 位图
     * @return 返回图片的路径
     */
    public static String saveBitmap(String dirName, String fileName, Bitmap bitmap) {

        String path = createSubDir(dirName);
        long dataTake = System.currentTimeMillis();
        String suffix = null;
        // The suffix only names the file; the data written is always JPEG at quality 100.
        if(dirName.equals("picture")){
            suffix = ".jpg";
        }else if(dirName.equals("video")){
            suffix = ".mp4";
        }else if(dirName.equals("record")){
            suffix = ".m4a";
        }else if(dirName.equals("web")){
            suffix = ".jpg";
        }

        path = path + File.separator + fileName + suffix;
        // On IOException the stream stays open. An empty string is returned when the JPEG is not
        // fully written, so callers must check for "".
        try {
            FileOutputStream fos = new FileOutputStream(path);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return written ? path : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 删除文件
     * @param path 文件路径
     */
    public static boolean deleteFile(String path){
        // Returns false both when the file is absent and when deletion fails.
        File file = new File(path);
        if(file.exists()){
            return file.delete();
        }
        return false;
    }

    public static String getFreeSpaceText(Context con){
        // Measures the internal data partition, not the external storage used for saving. For
        // example, 1000 blocks of 4096 bytes give 4,096,000 bytes.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long freeByte = availableBlocks * blockSize;
        return Formatter.formatFileSize(con,freeByte);

    }
}
