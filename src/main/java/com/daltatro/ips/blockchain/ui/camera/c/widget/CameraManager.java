/*
 * One shared instance keeps the direction and flash choice across screens, so a reopened camera
 * gets them back. openCamera() releases any open camera and opens the first one facing the chosen
 * way. Then setUp() records which flash modes it lacks, picks a preview size and applies the
 * flash. Every state change ends by refreshing the bound views.
 */
package com.daltatro.ips.blockchain.ui.camera.c.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.daltatro.ips.blockchain.ui.camera.c.CameraDirection;
import com.daltatro.ips.blockchain.ui.camera.c.FlashLightStatus;
import com.daltatro.ips.blockchain.ui.camera.c.ICameraManager;
import com.daltatro.ips.blockchain.ui.camera.c.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the open camera, which way it faces and its flash, and shows both on the bound option
 * views (selected means front camera, and flash on).
 */
public class CameraManager implements ICameraManager {
    /**
     * FlashLightStatus names the open camera can't do; LIGHT_OFF is always possible.
     */
    public static List<String> unsupportedFlashModes = new ArrayList<>();

    private static CameraManager instance;

    private Camera camera;
    private CameraDirection cameraDirection = CameraDirection.CAMERA_BACK;
    private FlashLightStatus lightStatus = FlashLightStatus.LIGHT_OFF;
    private View lightView;
    private View switchView;

    private CameraManager() {
    }

    /**
     * The context is not used; the first call creates the only instance.
     */
    public static synchronized CameraManager getInstance(Context context) {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Binds the views that show the flash and the camera direction; this screen has no views
     * for the other two options, so those may be null.
     */
    public void bindOptionViews(View lightView, View switchView, View settingView, View sizeView) {
        this.lightView = lightView;
        this.switchView = switchView;
        showOptions();
    }

    /**
     * Opens the camera facing the current direction, or returns null when there is none.
     */
    public Camera openCamera() {
        // Only one camera is held at a time, so the old one is released before any open, even one
        // that fails.
        releaseCamera();
        int facing = cameraDirection == CameraDirection.CAMERA_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    return null;
                }
                setUp();
                break;
            }
        }
        return camera;
    }

    private void setUp() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        unsupportedFlashModes.clear();
        // Without torch mode, LIGHT_ON is marked unsupported and the status is forced off, so
        // applyFlash leaves this camera's flash alone.
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            unsupportedFlashModes.add(FlashLightStatus.LIGHT_ON.name());
            lightStatus = FlashLightStatus.LIGHT_OFF;
        }
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Sizes are landscape, so width is checked against the longer screen side and height
            // against the shorter. For example, on a 1080x1920 screen 1920x1080 and 1280x720 fit
            // while 2560x1440 doesn't, and the largest area, 1920x1080, wins. When nothing fits,
            // the camera's own preview size stays.
            boolean fits = size.width <= Math.max(UIUtils.screenWidth, UIUtils.screenHeight)
                    && size.height <= Math.min(UIUtils.screenWidth, UIUtils.screenHeight);
            if (fits && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        camera.setParameters(parameters);
        // Run after setParameters so applyFlash reads the parameters just written.
        applyFlash();
        showOptions();
    }

    public void switchDirection() {
        cameraDirection = cameraDirection.next();
    }

    public CameraDirection getCameraDirection() {
        return cameraDirection;
    }

    public void switchFlashMode() {
        lightStatus = lightStatus.next();
        applyFlash();
        showOptions();
    }

    private void applyFlash() {
        // With the camera closed the status is only stored; setUp applies it when the next camera
        // opens.
        if (camera == null || unsupportedFlashModes.contains(FlashLightStatus.LIGHT_ON.name())) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Torch mode keeps the light on all the time rather than firing with the picture.
        parameters.setFlashMode(lightStatus == FlashLightStatus.LIGHT_ON
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void showOptions() {
        // Views are optional, so each is updated only when bound.
        if (lightView != null) {
            lightView.setSelected(lightStatus == FlashLightStatus.LIGHT_ON);
        }
        if (switchView != null) {
            switchView.setSelected(cameraDirection == CameraDirection.CAMERA_FRONT);
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
