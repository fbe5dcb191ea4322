/*
 * Runnable reporting done as a percent of total to callBack; done 50, total 200 gives 25.
 */
package com.daltatro.ips.blockchain.ui.okhttp;

/**
 * Description : 返回文件进度的任务
 */
class CallBackFileProgress implements Runnable {
    CallBackUtil.CallBackFile callBack;
    long total;
    long done;

    @Override
    public void run() {
        callBack.onProgress(done * 100f / total, total);
    }
}
