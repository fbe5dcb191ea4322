/*
 * A standalone Thread that saves one captured JPEG when started and reports nothing back. It
 * decodes the bytes and rotates them 90° for the front camera or 270° for the back, with no
 * mirroring. It writes them at quality 80 to the public Pictures directory under a timestamp name,
 * then sets an EXIF orientation tag.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SavePicTask extends Thread {
    private static final String TAG = "SavePicTask";

    private byte[] imageData;
    private boolean isFrontCamera;

    public SavePicTask(byte[] imageData, boolean isFrontCamera) {
        this.imageData = imageData;
        this.isFrontCamera = isFrontCamera;
    }

    @Override
    public void run() {
        // Thread.run with no Runnable does nothing, so only savePicture does work.
        super.run();

        savePicture(imageData);
    }

    /**
     * 保存图片
     */
    private boolean savePicture(byte[] data) {
        File pictureFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String pictureFilePath = null;
        if (null != pictureFile) {
            // 图片相册中的真实路径
            pictureFilePath = pictureFile +
                    File.separator +
                    new DateFormat().format("yyyyMMddHHmmss", new Date()).toString()
                    + ".jpg";
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (isFrontCamera) {
                bitmap = rotateBitmap(bitmap, 90);
            } else {
                bitmap = rotateBitmap(bitmap, 270);
            }
            // writeJpeg reports no outcome, so the EXIF step runs whether or not the write
            // succeeded.
            writeJpeg(bitmap, pictureFilePath);
            writeExifOrientation(pictureFilePath);
        }
        // The result is always false, and run() discards it.
        return false;
    }

    /**
     * 旋转图片
     *
     * @param origin  图片
     * @param degrees 目标旋转角度
     */
    public static Bitmap rotateBitmap(Bitmap origin, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap newBitmap = null;
        try {
            // On OutOfMemoryError the unrotated original is kept. When a new bitmap is created,
            // the original is recycled and must not be reused.
            newBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            //ignore me
        }

        if (newBitmap == null) {
            newBitmap = origin;
        }
        if (origin != newBitmap) {
            origin.recycle();
        }
        return newBitmap;
    }

    /**
     * 保存方法
     */
    private void writeJpeg(Bitmap bm, String path) {
        File f = new File(path);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        // Any exception is printed and swallowed, so callers cannot tell whether the file was
        // written.
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入图片旋转属性,否则默认正常
     */
    private void writeExifOrientation(String filename) {
        // An IOException is only printed and leaves the written JPEG in place.
        try {
            ExifInterface exifInterface = new ExifInterface(filename);
            if (isFrontCamera) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "ExifInterface.ORIENTATION_ROTATE_90");
            } else {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "ExifInterface.ORIENTATION_ROTATE_270");
            }
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
