/*
 * Saves one captured JPEG on the thread of the looper it is given, then reports the outcome to
 * another handler. When a message arrives, it decodes the bytes supplied at construction and
 * rotates them. It re-encodes them at quality 80 to fileName plus ".jpg" under
 * FileUtils.getPictureDir() and writes an EXIF orientation tag. It then sends resultHandler a
 * message: what -1 on failure, or what 1 with "save_img_path" and "type" in its Bundle. UIHandler
 * reads these keys.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.daltatro.ips.blockchain.ui.camera.c.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavePicHandler extends Handler {
    private static final String TAG = "SavePicHandler";

    private int type;
    private boolean saving;
    private boolean finished;
    private String fileName;
    private Handler resultHandler;
    private byte[] imageData;
    private boolean isFrontCamera;

    /**
     * The byte array reference is kept as given, and type is echoed back unchanged in the success
     * Bundle.
     */
    public SavePicHandler(int type, String fileName, Looper looper, Handler resultHandler, byte[] imageData, boolean isFrontCamera) {
        super(looper);
        this.type = type;
        this.fileName = fileName;
        this.resultHandler = resultHandler;
        this.saving = false;
        this.finished = false;
        this.imageData = imageData;
        this.isFrontCamera = isFrontCamera;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The incoming message's content is ignored, so every message posted here saves the same
        // bytes again.
        String savePath = this.saveImage(imageData);

        Message result = Message.obtain();
        // A null path means either no public Pictures directory or a failed JPEG write; the
        // failure message carries no Bundle.
        if (null == savePath) {
            // 出现问题,最终任务还是要执行
            result.what = -1;
        } else {
            result.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("save_img_path", savePath);
            bundle.putInt("type", type);
            result.setData(bundle);
        }

        resultHandler.sendMessage(result);
    }

    /**
     * 保存图片
     */
    private String saveImage(byte[] data) {
        // This directory is used only as a null check. The file goes to FileUtils.getPictureDir(),
        // for example fileName "abc" gives "<dir>/abc.jpg".
        File pictureFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String pictureFilePath = null;
        if (null != pictureFile) {
            // 图片相册中的真实路径
            pictureFilePath = FileUtils.getPictureDir() +
                    File.separator + fileName + ".jpg";
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap = rotateBitmap(bitmap, isFrontCamera);

            // EXIF is written only after a successful write, because ExifInterface reopens and
            // rewrites the finished file.
            boolean result = writeJpeg(bitmap, pictureFilePath);
            if (!result) {
                pictureFilePath = null;
            } else {
                writeExifOrientation(pictureFilePath);
            }
        }

        return pictureFilePath;
    }

    /**
     * 旋转图片
     *
     * @param origin 图片
     */
    public static Bitmap rotateBitmap(Bitmap origin, boolean isFrontCamera) {
        // Front images get a 90° rotation. Back images get 270° and are then mirrored left-right,
        // since postScale applies after the rotation.
        Matrix matrix = new Matrix();
        if (isFrontCamera) {
            // 根据实际需求旋转90
            matrix.postRotate(90);
        } else {
            matrix.postRotate(270);
        }
        if (!isFrontCamera) {
            // 根据实际需求左右翻转
            matrix.postScale(-1, 1);
        }
        Bitmap newBitmap = null;
        try {
            // Filtering is on. On OutOfMemoryError the original, unrotated bitmap is returned
            // instead.
            newBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            //ignore me
        }
        if (newBitmap == null) {
            newBitmap = origin;
        }
        // Once a new bitmap exists, the source is recycled, so callers must use only the returned
        // bitmap.
        if (origin != newBitmap) {
            origin.recycle();
        }
        return newBitmap;
    }

    /**
     * 保存方法
     */
    private boolean writeJpeg(Bitmap bm, String path) {
        File f = new File(path);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(f));
            boolean written = bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            // Closing here flushes the buffer, so a write that fails on flush or close reports failure.
            bos.close();
            // Nulling the stream keeps the finally block from closing it twice; after an
            // exception, finally closes it instead.
            bos = null;
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != bos) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 写入图片旋转属性,否则默认正常
     */
    private void writeExifOrientation(String filename) {
        // An IOException here is only printed, so the save still counts as successful.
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
