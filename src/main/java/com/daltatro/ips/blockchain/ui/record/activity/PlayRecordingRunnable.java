/*
 * Plays the file in its package-visible field through the given RecordActivity's playRecording, so
 * both fields must be set before run is called.
 */
package com.daltatro.ips.blockchain.ui.record.activity;

import java.io.File;

class PlayRecordingRunnable implements Runnable {

    File file;
    RecordActivity activity;

    @Override
    public void run() {
        activity.playRecording(file);
    }
}
