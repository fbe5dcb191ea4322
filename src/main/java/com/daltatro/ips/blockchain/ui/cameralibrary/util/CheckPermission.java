/*
 * Probes whether the microphone and a given camera can really be used by opening each one briefly
 * and releasing it again. The audio check records one buffer of 44.1 kHz mono 16-bit PCM and
 * returns 1, -1 or -2. The camera check opens the camera, reads its parameters, writes them back
 * and returns success as a boolean.
 */
package com.daltatro.ips.blockchain.ui.cameralibrary.util;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class CheckPermission {

    /**
     * 检测录音权限
     *
     * @return 1 录音权限可用, -1 录音机被占用, -2 无法录音或录音结果为空
     */
    public static int checkAudioPermission() {
        int bufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's buffer is 100 times the minimum size, but only one minimum-size chunk is
        // read below.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 100);
        short[] point = new short[bufferSize];

        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            if (audioRecord != null) audioRecord.release();
            return -2;
        }

        // Any state other than recording after startRecording is reported as -1, meaning the
        // recorder is occupied.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                Log.d("CheckAudioPermission", "录音机被占用");
            }
            return -1;
        } else {
            // A read of zero or a negative error code counts as an empty result and returns -2.
            int read = audioRecord.read(point, 0, point.length);
            if (read <= 0) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
                Log.d("CheckAudioPermission", "录音的结果为空");
                return -2;
            }
        }

        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        return 1;
    }


    /**
     * 检测Camera权限
     *
     * @return true 有权限, false 无权限
     */
    public static synchronized boolean checkCameraAvailable(int cameraId) {
        Camera camera = null;
        try {
            // An exception from opening or from the parameter read or write returns false, and
            // finally releases an opened camera on both paths.
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return true;
    }
}
