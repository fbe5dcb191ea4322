/*
 * Wraps one Camera and at most one MediaRecorder for a screen that previews, records MP4 video,
 * takes stills and toggles the torch. initSurface must run first, because initCamera and
 * startRecord read the holder it stores. initCamera attaches the preview display but does not
 * start it, while switchCamera reopens the camera and starts the preview itself. startRecord
 * unlocks the camera for the recorder and releaseRecorder locks it back, so a non-null
 * mediaRecorder marks a recording in progress and blocks camera switching. onStop ends recording
 * and preview, and onDestroy frees both objects.
 */
package com.daltatro.ips.blockchain.ui.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The video screen's camera: preview, recording with MediaRecorder, still photos, camera and
 * flash switching.
 */
public class VideoUtils {
    private static final String TAG = "VideoUtils";

    /**
     * Stays null when no camera of the wanted facing exists or after releaseCamera, and every
     * public method checks for null before using it.
     */
    public Camera camera;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder mediaRecorder;
    /**
     * Chooses the lens that initCamera looks for; it starts at the back camera and only
     * switchCamera flips it.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Holds the torch state last applied by toggleFlash; only toggleFlash writes it, so it is kept
     * when the camera is switched or released.
     */
    private boolean flashOn;

    /**
     * Stores the holder that initCamera passes to setPreviewDisplay and that startRecord hands to
     * the recorder, so this must run before either of them.
     */
    public void initSurface(SurfaceView surfaceView, SurfaceHolder.Callback callback) {
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(callback);
    }

    /**
     * Opens the camera facing the current way and shows its preview on the surface.
     */
    public void initCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop ends at the first match because camera becomes non-null, and it does not run at
        // all if a camera is already open. For example, with id 0 facing back, id 1 facing front
        // and cameraFacing set to front, id 0 is skipped and id 1 is opened.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraFacing) {
                camera = Camera.open(id);
            }
        }
        // When no camera matches, camera stays null and the later methods do nothing.
        if (camera == null) {
            return;
        }
        // Rotates the preview by 90 degrees for a portrait display; the recording orientation is
        // set separately in startRecord.
        camera.setDisplayOrientation(90);
        try {
            // A failure here is only logged, and the camera stays open without a display.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "no preview display", e);
        }
    }

    /**
     * Records video and sound into dir/fileName.mp4.
     */
    public void startRecord(String dir, String fileName) {
        if (camera == null) {
            return;
        }
        // For example, dir "/data/videos" and fileName "clip" give /data/videos/clip.mp4.
        File file = new File(dir, fileName + ".mp4");
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            // The recorder cannot use a locked camera. releaseRecorder locks it again on both the
            // success path and the failure path.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: camera and sources, then output format, then
            // encoders and output, then prepare, then start. Any step out of order throws
            // IllegalStateException, which the catch below handles as a RuntimeException.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Uses 270 degrees for the front camera and 90 for the back camera, matching the
            // portrait preview rotation.
            mediaRecorder.setOrientationHint(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't record " + file, e);
            releaseRecorder();
        }
    }

    public void stopRecord() {
        if (mediaRecorder != null) {
            // Stops the recording to finalize the file, then releaseRecorder resets, releases and
            // nulls the recorder and locks the camera.
            mediaRecorder.stop();
            releaseRecorder();
        }
    }

    /**
     * Does nothing when no recorder exists, so onDestroy can call it after stopRecord or after a
     * failed start.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    /**
     * Saves a still picture as dir/fileName and goes on previewing.
     */
    public void takePhoto(final String dir, final String fileName) {
        if (camera == null) {
            return;
        }
        // Only the JPEG callback, the third argument, is given. It runs later with the picture
        // bytes, which are written unchanged.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // fileName is used as given, with no extension added, unlike startRecord.
                File file = new File(dir, fileName);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e(TAG, "can't save " + file, e);
                }
                // The Camera API stops the preview after takePicture, so it is restarted here
                // whether or not the save succeeded.
                camera.startPreview();
            }
        });
    }

    public void switchCamera() {
        // Switching is refused during recording, because the recorder holds the unlocked camera.
        if (mediaRecorder != null) {
            return;
        }
        // The old camera must be released first: initCamera's search loop only runs while camera
        // is null.
        releaseCamera();
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // If the device has no camera of the other facing, camera stays null but cameraFacing
        // remains flipped.
        initCamera();
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Turns the torch on or off where the camera has one; the button shows it as selected.
     */
    public void toggleFlash(ImageView flashButton) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A null list or one without the torch mode leaves flashOn and the button unchanged.
        if (parameters.getSupportedFlashModes() == null
                || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        // The state is flipped first and then applied, and the button's selected state mirrors it.
        flashOn = !flashOn;
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        flashButton.setSelected(flashOn);
    }

    public void onStop() {
        // Ends any recording and stops the preview but keeps the camera open.
        stopRecord();
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void onDestroy() {
        // Releases the recorder without calling stop; after onStop it has nothing left to do.
        releaseRecorder();
        releaseCamera();
    }

    /**
     * Stops the preview before release and nulls the field so the null checks elsewhere hold.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
