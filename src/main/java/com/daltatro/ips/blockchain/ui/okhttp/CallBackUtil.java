package com.daltatro.ips.blockchain.ui.okhttp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Function:封装请求结果成功失败回调的类
 */
public abstract class CallBackUtil<T> {

    /**
     * 在指定的线程中调用下面的方法
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract static class CallBackDefault extends CallBackUtil<Response> {
    }

    /**
     * Hands onSuccess the body text.
     */
    public abstract static class CallBackString extends CallBackUtil<String> {

        @Override
        public String parseResponse(Call call, Response response) {
            return parseString(call, response);
        }

        public String parseString(Call call, Response response) {
            try {
                return response.body().string();
            } catch (IOException e) {
                // dispatchResponse hands this to onFailure.
                throw new RuntimeException("failure", e);
            }
        }
    }

    public abstract static class CallBackBitmap extends CallBackUtil<Bitmap> {
    }

    public abstract static class CallBackFile extends CallBackUtil<File> {
    }

    /**
     * 请求失败回调方法
     */
    public abstract void onFailure(Call call, Exception e);

    /**
     * 请求成功回调方法
     */
    public abstract void onSuccess(T t);

    /**
     * 转换响应体，该方法在子线程中执行
     */
    public abstract T parseResponse(Call call, Response response);

    /**
     * 分发失败的时候调用
     */
    public void dispatchFailure(final Call call, final Exception e) {
        // Posting to the main looper makes onFailure always run on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }

    /**
     * 分发成功的时候调用
     */
    public void dispatchResponse(final Call call, final Response response) {
        // Parsing runs on the calling thread, which for RequestUtil is an OkHttp worker, so
        // blocking body reads stay off the UI thread. Only onSuccess is posted, or onFailure
        // when the body cannot be read.
        final T t;
        try {
            t = parseResponse(call, response);
        } catch (RuntimeException e) {
            dispatchFailure(call, e);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(t);
            }
        });
    }

    /**
     * 上传或下载文件过程中返回的进度，文件总长度
     */
    public void onProgress(float progress, long total) {
    }
}
