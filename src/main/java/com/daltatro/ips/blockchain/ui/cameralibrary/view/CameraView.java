/*
 * Defines the callbacks a camera screen receives for captured and saved pictures, camera switches,
 * focus taps and rotation changes.
 */
package com.daltatro.ips.blockchain.ui.cameralibrary.view;

import android.graphics.Bitmap;

public interface CameraView {
    void onPictureTaken(Bitmap bitmap, boolean isVertical);
    void onPictureSaved(Bitmap bitmap,String path);
    void onCameraSwitched(int nowCameraFacing);
    boolean onFocusRequested(float x, float y);
    void onRotationChanged(int nowRotation);
}
