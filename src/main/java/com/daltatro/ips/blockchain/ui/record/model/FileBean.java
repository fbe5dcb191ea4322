/*
 * Mutable holder pairing a recording file with its length in seconds, as AudioAdapter lists them.
 */
package com.daltatro.ips.blockchain.ui.record.model;

import java.io.File;

/**
 * A recording and how many seconds it lasts.
 */
public class FileBean {
    private File file;
    /**
     * Seconds; 0 until setDuration is called, just as file is null until setFile.
     */
    private int duration;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
