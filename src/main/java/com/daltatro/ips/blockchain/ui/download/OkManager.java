/*
 * Downloads one URL into the TEMPFILE folder and resumes within the same instance from the bytes
 * already written. startDownload hands a MyThread to the pool, and that thread runs the
 * synchronized download. download fetches the length, requests the rest with a Range header and
 * copies 1024-byte chunks through a RandomAccessFile. It posts throttled percentages to IProgress
 * through the Handler. stopDownload clears the volatile flag that the copy loop checks, and
 * targetFile and downloadedBytes survive so the next start resumes.
 */
package com.daltatro.ips.blockchain.ui.download;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkManager {
    private String url;
    private File targetFile;
    private File saveDir;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * onProgress runs on that thread and construction needs a Looper.
     */
    private Handler mainHandler;
    private long totalLength = 0;
    private long downloadedBytes;
    private IProgress progressListener;
    /**
     * Written by start and stop on the caller's thread and read by the download thread on every
     * chunk.
     */
    private volatile boolean downloading = false;
    private MyThread downloadThread;
    private String fileName;
    private RandomAccessFile randomAccessFile;
    private final ThreadPoolExecutor executor;

    public OkManager(String url, IProgress progress) {
        this.url = url;
        this.progressListener = progress;
        mainHandler = new Handler();
        // Keeps the text after the last slash, so a/b/app.apk gives app.apk; a URL with no slash
        // is used whole.
        fileName = url.substring(url.lastIndexOf("/") + 1);
        saveDir = FileUtils.getTempFileDir();
        /***
         * 初始化线程池
         * 参数1：核心线程数
         * 参数2：最大线程数
         * 参数3：闲置线程存活时间
         * 参数4：时间单位
         * 参数5：线程安全队列
         */
        executor = new ThreadPoolExecutor(5, 5, 50, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3000));
        executor.allowCoreThreadTimeOut(true);
    }
    class MyThread extends Thread{
        @Override
        public void run() {
            super.run();
            download();
        }
    }
    /**
     * 核心方法：计算读写位置，分段下载，
     * A run started while an earlier one is still writing waits for it, then resumes from the file.
     */
    private synchronized void download() {
        try {
            // On the first run of this instance downloadedBytes is still 0, so writing starts at
            // offset 0. Later runs take the file's current length as the resume point and seek to
            // it.
            if (targetFile == null) {
                targetFile = new File(saveDir, fileName);
                randomAccessFile = new RandomAccessFile(targetFile, "rwd");
            } else {
                downloadedBytes = targetFile.length();
                if (randomAccessFile == null)
                    randomAccessFile = new RandomAccessFile(targetFile, "rwd");
                randomAccessFile.seek(downloadedBytes);
            }
            totalLength = fetchContentLength(url);
            //本地文件长度(下载好的文件长度)等于文件总长度，说明下载完成了
            if (downloadedBytes == totalLength) {
                randomAccessFile.close();
                randomAccessFile = null;
                return;
            }
            OkHttpClient client = new OkHttpClient();
            // With 4096 bytes on disk and a 10000-byte total this sends bytes=4096-10000; a 206
            // reply keeps the seek position set above.
            Request request = new Request.Builder().url(url).addHeader("Range", "bytes=" + downloadedBytes + "-" + totalLength).build();
            Call call = client.newCall(request);
            Response response = call.execute();
            // A server that ignores the Range header sends the whole file, which then replaces the
            // bytes on disk.
            if (response.code() == 200) {
                downloadedBytes = 0;
                randomAccessFile.seek(0);
            }

            InputStream is = response.body().byteStream();
            byte[] b = new byte[1024];
            int len;
            //上次发生进度(完成度)改变的时间
            long upTime = System.currentTimeMillis();
            while ((len = is.read(b)) != -1) {
                if (!downloading) {//下载线程标记失效了，就停止顺环操作
                    break;
                }
                randomAccessFile.write(b, 0, len);
                downloadedBytes += len;
                //大于1秒或下载完成时才更新一次下载进度，避免卡顿
                if (System.currentTimeMillis() - upTime > 1000 || downloadedBytes == totalLength) {
                    upTime = System.currentTimeMillis();//刷新上次更新的时间
                    // For example, 512000 of 1024000 bytes gives 0.5, which is logged as 50.00%
                    // and reported as onProgress(50).
                    final double progress = downloadedBytes / (totalLength * 1.0);//算出下载百分比
                    final DecimalFormat df = new DecimalFormat("#0.00");
                    String per = df.format(progress * 100) + "%";
                    Log.i("tag", "==================" + per);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressListener.onProgress((int) (progress * 100));
                        }
                    });
                }
            }
            // Reached on completion or after a pause. The file is nulled so the next run reopens
            // it, while the set targetFile routes that run into the resume branch.
            response.close();
            randomAccessFile.close();
            randomAccessFile = null;
        } catch (Exception e) {
            e.getMessage();
        }
    }

    //开始/恢复下载
    public void startDownload() {
        // A call while a task exists is ignored. The flag is set before submitting so the loop
        // does not stop at its first chunk.
        if (downloadThread == null) {
            downloadThread = new MyThread();
            downloading = true;
            //execute方法中才真正的创建线程并执行线程
            executor.execute(downloadThread);
        }
    }

    //暂停
    public void stopDownload() {
        if (downloadThread != null) {
            downloading = false;//停止读写
            // Drops the task if it is still queued; a running task ends at its next chunk, after
            // which startDownload can submit a new one.
            executor.remove(downloadThread);
            downloadThread = null;
        }
    }
    /**
     * 获取要下载的文件的长度
     * @param downloadUrl:URL
     * @return:长度
     * @throws IOException
     */
    public long fetchContentLength(String downloadUrl) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(downloadUrl).build();
        Response response = client.newCall(request).execute();
        // Reads the length from the response headers of a full GET, which OkHttp gives as -1 when
        // none is sent, and closes the response without reading the body.
        long contentLen = response.body().contentLength();
        response.close();
        return contentLen;
    }
    /**
     * 下载进度接口
     */
    public interface IProgress {
        void onProgress(int progress);
    }
}
