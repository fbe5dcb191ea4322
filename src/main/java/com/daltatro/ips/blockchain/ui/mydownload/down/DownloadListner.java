/*
 * Callbacks for one download: its start, progress against a maximum, its finish and an error.
 */
package com.daltatro.ips.blockchain.ui.mydownload.down;

public interface DownloadListner {

    void onStart();

    void onProgress(long progress, long max);

    void onFinish();

    void onError();
}
