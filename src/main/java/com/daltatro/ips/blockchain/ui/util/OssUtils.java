/*
 * Moves files between the device and an OSS bucket and fetches files over HTTP, recording upload
 * progress and thumbnail keys through DBHelper and reporting to the CallbackUtils listeners.
 * Public methods build a request and pass it to put, get or OkHttp; these run asynchronously on
 * library threads and stream results to disk through save. Every listener call is wrapped in a
 * Runnable from uploadSize, uploadSuccess or downloadSuccess and posted to mainHandler, so
 * listeners run on the main thread and the CallbackUtils field is read only when the post runs.
 * Failures are logged and reach no listener.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.db.DBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Moves evidence files to and from OSS (endpoint and key in res/values/settings.xml) and fetches
 * certificates. Results reach the listeners in CallbackUtils on the main thread.
 */
public class OssUtils {
    private static final String TAG = "OssUtils";
    private static final String BUCKET = "example-bucket";
    /**
     * Static, so every instance posts to the same main-thread queue.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final DBHelper dbHelper;
    private final OSS oss;

    public OssUtils(Context context) {
        dbHelper = new DBHelper(context);
        // Passing the application context keeps the client from holding on to the activity that
        // created this object.
        oss = new OSSClient(context.getApplicationContext(), context.getString(R.string.oss_endpoint),
                new OSSPlainTextAKSKCredentialProvider(context.getString(R.string.oss_access_key_id),
                        context.getString(R.string.oss_access_key_secret)));
    }

    /**
     * Uploads a local file; position is the list row that shows its progress, -1 for none.
     */
    public void uploadFile(final int position, String bucketName, String objectKey, String localPath, final String fileName) {
        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, localPath);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            // The last percent written to the database, so each whole percent is stored only once
            // however often the SDK reports.
            private int percent = -1;

            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // For 5,242,880 of 10,485,760 bytes this gives 50. The long product is taken
                // before dividing so no precision is lost, and an empty file counts as 100 instead
                // of dividing by zero.
                int now = (int) (totalSize == 0 ? 100 : currentSize * 100 / totalSize);
                if (now != percent) {
                    percent = now;
                    dbHelper.updateUploadProgress(fileName, percent);
                }
                // Byte progress goes to the listener on every report, even when the percent hasn't
                // changed.
                mainHandler.post(uploadSize(position, currentSize, totalSize));
            }
        });
        put(request, uploadSuccess(fileName));
    }

    /**
     * Uploads a thumbnail as JPEG and records its key on the file's row.
     */
    public void uploadBitmap(String bucketName, final String objectKey, Bitmap bitmap, final String fileName) {
        // With no bitmap nothing is uploaded and the database is left untouched.
        if (bitmap == null) {
            Log.w(TAG, "no thumbnail for " + objectKey);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 keeps thumbnails small; the bytes are uploaded from memory, not from
        // a file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        put(new PutObjectRequest(bucketName, objectKey, out.toByteArray()), new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and only after the upload succeeds, so the row is only
                // pointed at a key whose upload completed.
                dbHelper.updateThumbnail(fileName, objectKey);
            }
        });
    }

    /**
     * Uploads an avatar or feedback picture; the listener gets the client, the key and the name.
     */
    public void uploadImage(String bucketName, final String objectKey, String localPath, final String fileName) {
        put(new PutObjectRequest(bucketName, objectKey, localPath), new Runnable() {
            @Override
            public void run() {
                // The listener gets the object key as uploadName and fileName as imgUrl.
                if (CallbackUtils.dialogDismissListener != null) {
                    CallbackUtils.dialogDismissListener.onDialogDismiss(oss, objectKey, fileName);
                }
            }
        });
    }

    /**
     * Downloads an object into dir; position is the list row that shows its progress, -1 for none.
     */
    public void downloadFile(int position, String bucketName, String objectKey, String dir, String fileName) {
        get(bucketName, objectKey, new File(dir, fileName).getPath(), position, uploadSuccess(fileName));
    }

    /**
     * Downloads a certificate from OSS; the listener hears type and name.
     */
    public void downloadPdf(String type, String objectKey, String localPath, String fileName) {
        get(BUCKET, objectKey, localPath, -1, downloadSuccess(type, fileName));
    }

    /**
     * Downloads a file from a URL; the listener hears type and name.
     */
    public void downloadFile(final String type, String url, final String localPath, final String fileName) {
        // A new OkHttpClient is made for each call; its callbacks run on an OkHttp background
        // thread, so save writes the file there.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "download failed: " + localPath, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status is logged and its response closed; no file is written and no
                // listener hears about it.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "download failed: " + response.code() + " " + localPath);
                    response.close();
                    return;
                }
                // contentLength is -1 when the server sent no length, and that value reaches the
                // progress listener as the total; save closes the body stream.
                save(response.body().byteStream(), response.body().contentLength(), localPath, -1);
                mainHandler.post(downloadSuccess(type, fileName));
            }
        });
    }

    /**
     * Shared by all uploads: on success the given Runnable is posted to the main thread, on
     * failure only a log line is written.
     */
    private void put(PutObjectRequest request, final Runnable onSuccess) {
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                mainHandler.post(onSuccess);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                logFailure(request.getObjectKey(), clientException, serviceException);
            }
        });
    }

    private void save(InputStream in, long total, String path, int position) throws IOException {
        File file = new File(path);
        // Missing parent directories are created first; an existing file at path is overwritten.
        file.getParentFile().mkdirs();
        byte[] buffer = new byte[8192];
        long done = 0;
        // Declaring in as a resource makes save close the caller's stream as well as the file.
        try (InputStream input = in; FileOutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // One progress post per chunk of up to 8 KB, for example 128 posts for a 1 MB
                // file, each carrying the running total.
                mainHandler.post(uploadSize(position, done, total));
            }
        }
    }

    private void get(String bucketName, String objectKey, final String localPath, final int position, final Runnable onSaved) {
        // The object content is streamed to disk from the SDK's callback thread.
        oss.asyncGetObject(new GetObjectRequest(bucketName, objectKey), new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    save(result.getObjectContent(), result.getContentLength(), localPath, position);
                    // Posted only after the whole file is written; if writing throws, the error is
                    // logged and onSaved never runs.
                    mainHandler.post(onSaved);
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + localPath, e);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                logFailure(request.getObjectKey(), clientException, serviceException);
            }
        });
    }

    /**
     * Captures the numbers when created but reads the listener field only when run on the main
     * thread.
     */
    private static Runnable uploadSize(final int position, final long done, final long total) {
        return new Runnable() {
            @Override
            public void run() {
                if (CallbackUtils.uploadSizeListener != null) {
                    CallbackUtils.uploadSizeListener.onUploadSize(position, done, total);
                }
            }
        };
    }

    private static Runnable uploadSuccess(final String fileName) {
        return new Runnable() {
            @Override
            public void run() {
                if (CallbackUtils.uploadSuccessListener != null) {
                    CallbackUtils.uploadSuccessListener.onUploadSuccess(fileName);
                }
            }
        };
    }

    private static Runnable downloadSuccess(final String type, final String fileName) {
        return new Runnable() {
            @Override
            public void run() {
                if (CallbackUtils.downloadSuccessListener != null) {
                    CallbackUtils.downloadSuccessListener.onDownloadSuccess(type, fileName);
                }
            }
        };
    }

    private static void logFailure(String objectKey, ClientException clientException, ServiceException serviceException) {
        // The ClientException, raised on the device or network side, is preferred for the log;
        // otherwise the ServiceException returned by the server is logged.
        Log.e(TAG, "OSS request failed: " + objectKey, clientException != null ? clientException : serviceException);
    }
}
