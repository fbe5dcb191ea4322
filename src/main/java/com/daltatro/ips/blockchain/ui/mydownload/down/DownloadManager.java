/*
 * Starts downloads and cancels them by URL through one shared instance. startDownload fills in a
 * missing directory or file name, passes them with the URL to a new DownloadTask, records the task
 * in a map keyed by URL and starts it. cancelTasks cancels through that same map.
 */
package com.daltatro.ips.blockchain.ui.mydownload.down;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    private static volatile DownloadManager instance ;
    private String saveDir;       //下载文件保存路径

    // 开启任务
    public void startDownload(String url, String dir, String fileName, DownloadListner listner){
        if(TextUtils.isEmpty(dir)){
            dir=getDefaultDir();
        }
        if(TextUtils.isEmpty(fileName)){
            fileName=getFileName(url);
        }
        FilePoint filePoint=new FilePoint(url,dir,fileName);
        DownloadTask downloadTask=new DownloadTask(filePoint,listner);
        // A repeated URL replaces the earlier entry, so cancelTasks reaches only the newest task
        // for it.
        tasks.put(url,downloadTask);
        downloadTask.start();

    }

    public String getFileName(String url) {
        return url.substring(url.lastIndexOf("/")+1);
    }

    private String getDefaultDir() {
        if(TextUtils.isEmpty(saveDir)){
            saveDir= Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"appdownload"+File.separator;
        }
        return saveDir;
    }
private Map<String,DownloadTask> tasks=new HashMap<>();

    // 取消任务
    public void cancelTasks(String... urls){
        for(String url:urls){
            if(tasks.containsKey(url)){
                tasks.get(url).cancel();
            }
        }
    }

    public static DownloadManager getInstance(){
        if(instance==null){
            synchronized (DownloadManager.class){
                if(instance==null){
                    instance=new DownloadManager();
                }
            }
        }
        return instance;
    }
}
