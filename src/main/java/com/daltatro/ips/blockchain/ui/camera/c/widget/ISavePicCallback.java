/*
 * Receives the saved picture's path, or an error message when saving fails.
 */
package com.daltatro.ips.blockchain.ui.camera.c.widget;

/**
 * Hears whether a taken picture was saved.
 */
public interface ISavePicCallback {
    void saveComplete(String filePath);

    void saveFailure(String errorMsg);
}
