/*
 * Makes two requests through HttpUtil. The first only reads the length and closes its response;
 * the second streams bytes 0 to length-1 over any existing file. Every listener call except
 * onStart is posted to the main-thread handler. cancel() sets a flag that the copy loop checks
 * before each read.
 */
package com.daltatro.ips.blockchain.ui.mydownload.down;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Downloads one file: asks its length, then fetches it as a byte range into filePath/fileName.
 * The listener hears start, progress, finish or error on the main thread.
 */
public class DownloadTask {
    private final FilePoint point;
    private final DownloadListner listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel() runs on the caller's thread while the loop reads the flag on the
     * HTTP callback's thread.
     */
    private volatile boolean cancelled;

    public DownloadTask(FilePoint point, DownloadListner listener) {
        this.point = point;
        this.listener = listener;
    }

    public void start() {
        // Called directly on the caller's thread, before any request, unlike the other listener
        // calls.
        listener.onStart();
        try {
            HttpUtil.getInstance().get(point.getUrl(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    long length = response.body().contentLength();
                    boolean ok = response.isSuccessful();
                    response.close();
                    // contentLength() is -1 when the server gives no length, and such a download
                    // fails instead of being fetched.
                    if (!ok || length < 0) {
                        fail();
                    } else {
                        fetch(length);
                    }
                }
            });
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    private void fetch(final long length) throws IOException {
        // The range is inclusive: a 1000-byte file asks for bytes 0 through 999.
        HttpUtil.getInstance().downloadRange(point.getUrl(), 0, length - 1, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                File file = new File(point.getFilePath(), point.getFileName());
                file.getParentFile().mkdirs();
                long done = 0;
                try (InputStream in = response.body().byteStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // Truncates an earlier, longer copy so no old bytes stay past the new end.
                    out.setLength(0);
                    byte[] buffer = new byte[8192];
                    int read;
                    while (!cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        final long progress = done;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // One post per read, of up to 8192 bytes each. For example, a
                                // 20000-byte file may report 8192, 16384 and 20000 against the
                                // same length.
                                listener.onProgress(progress, length);
                            }
                        });
                    }
                } catch (IOException e) {
                    fail();
                    return;
                }
                // Posted on the same handler as the progress updates, so onFinish comes after all
                // of them. A cancelled download gets neither onFinish nor onError and keeps its
                // partial file.
                if (!cancelled) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish();
                        }
                    });
                }
            }
        });
    }

    private void fail() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    public void cancel() {
        // Only the copy loop reads the flag, so a cancel during the length request still lets
        // fetch begin.
        cancelled = true;
    }
}
