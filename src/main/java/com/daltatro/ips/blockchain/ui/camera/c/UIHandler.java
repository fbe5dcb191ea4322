/*
 * Handles save results posted by SavePicHandler on the looper of the thread that built it. It
 * holds the CameraContainer through a SoftReference, so messages are dropped once the container is
 * cleared or has no activity. On what 1 with a non-empty path, it notifies the CallbackUtils
 * listener, registers the file in MediaStore and calls saveComplete. On what -1 it calls
 * saveFailure.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.daltatro.ips.blockchain.ui.camera.c.utils.Logger;
import com.daltatro.ips.blockchain.ui.camera.c.widget.CameraContainer;
import com.daltatro.ips.blockchain.ui.camera.c.widget.ISavePicCallback;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;

import java.lang.ref.SoftReference;

public class UIHandler extends Handler {
    private SoftReference<CameraContainer> containerRef;
    private String tag = "UIHandler";

    public UIHandler(CameraContainer container) {
        this.containerRef = new SoftReference<>(container);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        CameraContainer container = containerRef.get();
        if (null == container) {
            return;
        }
        Activity activity = container.getActivity();
        if (null == activity) {
            return;
        }

        // getData creates an empty Bundle when none was set, so the data-less -1 message still
        // reaches the switch.
        Bundle bundle = msg.getData();
        if (null == bundle) {
            return;
        }

        ISavePicCallback callback = container.getSavePicCallback();

        // Values other than -1 and 1 are ignored.
        switch (msg.what) {
            case -1:
                if (null != callback) {
                    callback.saveFailure("失败");
                }
                break;
            case 1:
                // 拍摄成功
                Logger.log(tag, "存储成功，打开第二个界面展示照片");
                int type = bundle.getInt("type");
                String savePath = bundle.getString("save_img_path");
                // An empty path returns before the listener, MediaStore or callback runs.
                if (savePath.isEmpty()) {
                    return;
                }

                CallbackUtils.photoSaveSuccessListener.onPhotoSaveSuccess();

                insertImageToMediaStore(activity, savePath);

                if (null != callback) {
                    callback.saveComplete(savePath);
                }

                break;
        }
    }

    /**
     * 把图片插入到系统图库
     */
    private void insertImageToMediaStore(Activity activity, String picPath) {
        // The row points at the existing file rather than copying it. The title is the text after
        // the last "/", so ".../abc.jpg" gives "abc.jpg", and DATE_TAKEN is the insertion time.
        ContentValues values = new ContentValues();
        ContentResolver resolver = activity.getContentResolver();
        values.put(MediaStore.Images.Media.DATA, picPath);
        values.put(MediaStore.Images.Media.TITLE, picPath.substring(picPath.lastIndexOf("/")+1));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
