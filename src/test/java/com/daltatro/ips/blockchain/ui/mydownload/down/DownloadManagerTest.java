/*
 * Checks DownloadManager's singleton fetching a URL into a given folder and file name, reporting
 * through a DownloadListner whose calls are recorded as strings: "start", "done/max", "finish" and
 * "error". Further cases cover the fallback to the appdownload folder with the URL's last segment
 * as the name, an unreachable port, and a cancel issued right after start.
 */
package com.daltatro.ips.blockchain.ui.mydownload.down;

import android.os.Environment;
import android.os.Looper;

import com.daltatro.ips.blockchain.example.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * A copy-on-write list, so callbacks can append while the test thread reads and clears it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final DownloadListner listener = new DownloadListner() {
        public void onStart() { heard.add("start"); }
        public void onProgress(long progress, long max) { heard.add(progress + "/" + max); }
        public void onFinish() { heard.add("finish"); }
        public void onError() { heard.add("error"); }
    };
    private ReactHost host;
    /**
     * 100000 bytes: the first 50000 are set to 7 in serve, and the rest stay zero.
     */
    private byte[] data = new byte[100000];

    @Before
    public void serve() throws Exception {
        host = new ReactHost();
        Arrays.fill(data, 0, 50000, (byte) 7);
    }

    private String url(String key) {
        // Each call stores the same data under a new key, so every test fetches its own object.
        ReplacementServer.get().putObject("example-bucket", key, data);
        return ReplacementServer.get().url("example-bucket", key);
    }

    @Test
    public void theFileIsFetchedIntoDirWithProgressUpToItsLength() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "dm");

        DownloadManager.getInstance().startDownload(url("dm/a.bin"), dir.getPath(), "b.bin", listener);

        assertTrue(host.idleUntil(() -> heard.contains("finish")));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        assertEquals("start", heard.get(0));
        // The entry just before "finish" must be the full "100000/100000".
        assertEquals("100000/100000", heard.get(heard.size() - 2));
        // Starts at 2 because index 1 is the first progress report and index 0 is "start"; each
        // later count must exceed the one before.
        for (int i = 2; i < heard.size() - 1; i++) {
            assertTrue(Long.parseLong(heard.get(i).split("/")[0]) > Long.parseLong(heard.get(i - 1).split("/")[0]));
        }
    }

    @Test
    public void anEmptyDirAndNameFallBackToAppdownloadAndTheUrlsName() throws Exception {
        // An empty folder and a null name fall back to appdownload under external storage, named
        // "c.bin" after the URL.
        DownloadManager.getInstance().startDownload(url("dm/c.bin"), "", null, listener);

        assertTrue(host.idleUntil(() -> heard.contains("finish")));
        assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "appdownload/c.bin").toPath()));
    }

    @Test
    public void anUnreachableUrlErrsAndACancelledTaskStops() throws Exception {
        // Port 1 on the loopback address, where the fetch fails and onError is reported.
        DownloadManager.getInstance().startDownload("http://127.0.0.1:1/x.bin", "", null, listener);
        assertTrue(host.idleUntil(() -> heard.contains("error")));

        heard.clear();
        String url = url("dm/d.bin");
        File file = new File(Environment.getExternalStorageDirectory(), "dm/d.bin");
        DownloadManager.getInstance().startDownload(url, file.getParent(), "d.bin", listener);
        // Cancelled right after starting: the file is created but stays empty.
        DownloadManager.getInstance().cancelTasks(url);

        assertTrue(host.idleUntil(file::exists));
        // Idling the main looper first lets any late callback be recorded, so only "start" may be
        // heard.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start"), heard);
        assertEquals(0, file.length());
    }
}
