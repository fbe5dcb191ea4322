/*
 * Sends GET requests, for the whole resource or for a byte range, through one shared OkHttp client
 * with 60-second connect, write and read timeouts. Each call is queued asynchronously, and its
 * result reaches the caller's Callback rather than being returned.
 */
package com.daltatro.ips.blockchain.ui.mydownload.down;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
    private OkHttpClient client=new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();

    private void enqueue( Request request, Callback callback) throws IOException{
        // Returns at once. OkHttp runs the call on its own threads and invokes the callback from
        // there.
        client.newCall(request).enqueue(callback);
    }

    // get下载
    public void get(String url,Callback callback) throws IOException{
        Request request = new Request.Builder().url(url).build();
         enqueue(request,callback);
    }


    // 断点
    public void downloadRange(String url,long start,long end,Callback callback)throws IOException{
        // HTTP ranges include both ends, so start 0 and end 1023 ask for the first 1024 bytes.
        // Header names are case-insensitive, so RANGE is read as Range.
        Request request=new Request.Builder()
                .header("RANGE","bytes="+start+"-"+end)
                .url(url)
                .build();
         enqueue(request,callback);
    }

    private static volatile HttpUtil instance;
    public static HttpUtil getInstance(){
        if(instance==null){
            synchronized (HttpUtil.class){
                if(instance==null){
                    instance=new HttpUtil();
                }
            }
        }
        return instance;
    }
}
