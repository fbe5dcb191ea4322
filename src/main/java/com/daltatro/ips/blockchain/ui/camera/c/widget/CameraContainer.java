/*
 * Wraps a SurfaceView and the Camera from the shared CameraManager. init() must run first, since
 * it creates the handlers, the worker thread and the surface, and opens the camera. The surface
 * callbacks attach the camera and start or stop its preview, and the previewing flag mirrors that
 * state so start and stop are never sent twice. Taking a picture hands the bytes to a
 * SavePicHandler on the worker thread, and the callback given to takePicture is kept for
 * getSavePicCallback().
 */
package com.daltatro.ips.blockchain.ui.camera.c.widget;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daltatro.ips.blockchain.ui.camera.c.CameraDirection;
import com.daltatro.ips.blockchain.ui.camera.c.IActivityLifeCycle;
import com.daltatro.ips.blockchain.ui.camera.c.ICameraOperation;
import com.daltatro.ips.blockchain.ui.camera.c.SavePicHandler;
import com.daltatro.ips.blockchain.ui.camera.c.UIHandler;

import java.io.IOException;

/**
 * The camera preview. A taken picture is saved by SavePicHandler on a worker thread, and
 * UIHandler reports the result back on the main thread.
 */
public class CameraContainer extends FrameLayout implements ICameraOperation, IActivityLifeCycle, SurfaceHolder.Callback {
    private static final String TAG = "CameraContainer";

    private Activity activity;
    private CameraManager cameraManager;
    private Camera camera;
    private SurfaceView surfaceView;
    private HandlerThread saveThread;
    private UIHandler uiHandler;
    private ISavePicCallback savePicCallback;
    /**
     * True only between a startPreview and the next stopPreview or takePicture.
     */
    private boolean previewing;

    public CameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity) {
        this.activity = activity;
        cameraManager = CameraManager.getInstance(activity);
        uiHandler = new UIHandler(this);
        saveThread = new HandlerThread("save-picture");
        saveThread.start();
        surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opened last, and may be null when no camera faces the current direction; every method
        // then does nothing.
        camera = cameraManager.openCamera();
    }

    /**
     * Takes a picture saved as fileName.jpg; false when there is no running preview to take it from.
     */
    public boolean takePicture(final int type, final String fileName, ISavePicCallback callback) {
        if (camera == null || !previewing) {
            return false;
        }
        savePicCallback = callback;
        // The camera stops its preview when it takes a picture, so the flag is cleared here.
        // Another takePicture is refused until the preview restarts.
        previewing = false;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Read when the picture arrives, so it reflects the direction in use at that
                // moment.
                boolean front = cameraManager.getCameraDirection() == CameraDirection.CAMERA_FRONT;
                // The handler runs on the save thread's looper, which keeps file writing off the
                // main thread, and it is given uiHandler for the result.
                new SavePicHandler(type, fileName, saveThread.getLooper(), uiHandler, data, front).sendEmptyMessage(0);
            }
        });
        return true;
    }

    public void switchCamera() {
        // Order matters: the preview is stopped before openCamera releases the old camera, and the
        // new camera needs the display set before its preview starts.
        stopPreview();
        cameraManager.switchDirection();
        camera = cameraManager.openCamera();
        setDisplay();
        startPreview();
    }

    public void switchFlashMode() {
        cameraManager.switchFlashMode();
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public void release() {
        stopPreview();
        camera = null;
        if (saveThread != null) {
            // quitSafely lets saves already queued finish before the thread ends.
            saveThread.quitSafely();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public ISavePicCallback getSavePicCallback() {
        return savePicCallback;
    }

    private void setDisplay() {
        // Skipped until the surface exists; surfaceCreated calls this again.
        if (camera != null && surfaceView.getHolder().getSurface() != null) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "no preview display", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setDisplay();
        // Stop then start forces a restart, since startPreview does nothing while the flag is set.
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }
}
