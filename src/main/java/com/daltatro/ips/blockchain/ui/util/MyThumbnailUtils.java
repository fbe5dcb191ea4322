/*
 * Makes fixed-size thumbnail bitmaps from video and image files.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

public class MyThumbnailUtils {

    /**
     * A width x height thumbnail of a video's frame, or null when no frame can be read.
     */
    public static Bitmap createVideoThumbnail(String videoPath, int width, int height, int kind) {
        // kind is passed straight to ThumbnailUtils; extractThumbnail then scales and center-crops
        // the frame to the requested size, and OPTIONS_RECYCLE_INPUT recycles the full-size frame
        // so it isn't kept.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * A width x height thumbnail of an image, or null when it can't be decoded.
     */
    public static Bitmap createImageThumbnail(String imagePath, int width, int height) {
        // The whole image is decoded at full size before it is cropped.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
