/*
 * Checks OkManager fetching a URL into a file named after its last segment in FileUtils' temp
 * directory, and what startDownload does after stopDownload. Against the replacement server a
 * restart continues from the bytes already on disk. Against a plain HttpServer that answers every
 * request with 200 and the whole body, the file must end up as exactly one copy.
 */
package com.daltatro.ips.blockchain.ui.download;

import com.daltatro.ips.blockchain.example.ReactHost;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OkManagerTest {

    @Test
    public void theFileLandsInTempfileAndAStartAfterAStopResumesFromTheBytesOnDisk() throws Exception {
        ReactHost host = new ReactHost();
        byte[] data = new byte[200000];
        Arrays.fill(data, (byte) 3);
        ReplacementServer.get().putObject("example-bucket", "ok/e.bin", data);
        File file = new File(FileUtils.getTempFileDir(), "e.bin");
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // The callback collects percentages; a finished fetch must report 100.
        OkManager manager = new OkManager(ReplacementServer.get().url("example-bucket", "ok/e.bin"), heard::add);

        manager.startDownload();
        assertTrue(host.idleUntil(() -> file.length() == data.length));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(host.idleUntil(() -> heard.contains(100)));

        // What a stop leaves on disk: the first half, marked here so a restart from 0 would show.
        byte[] half = new byte[data.length / 2];
        Files.write(file.toPath(), half);
        manager.stopDownload();
        manager.startDownload();

        assertTrue(host.idleUntil(() -> file.length() == data.length));
        byte[] resumed = Files.readAllBytes(file.toPath());
        // The first half stays zeros, so bytes were appended from the file's length rather than
        // refetched from 0.
        assertArrayEquals(half, Arrays.copyOf(resumed, half.length));
        assertArrayEquals(Arrays.copyOfRange(data, half.length, data.length), Arrays.copyOfRange(resumed, half.length, data.length));
    }

    @Test
    public void aRestartRightAfterAStopWhileFetchingLeavesOneWholeCopy() throws Exception {
        ReactHost host = new ReactHost();
        byte[] data = new byte[1000000];
        // Seeded random bytes, so a doubled or shifted chunk cannot match by chance.
        new Random(5).nextBytes(data);
        ReplacementServer.get().putObject("example-bucket", "ok/f.bin", data);
        File file = new File(FileUtils.getTempFileDir(), "f.bin");
        OkManager manager = new OkManager(ReplacementServer.get().url("example-bucket", "ok/f.bin"), progress -> { });

        manager.startDownload();
        // Stops as soon as any bytes land, then restarts at once, racing the first fetch.
        assertTrue(host.idleUntil(() -> file.length() > 0));
        manager.stopDownload();
        manager.startDownload();

        // Waiting for at least the full length lets an overlong file through, and then the byte
        // comparison fails on it.
        assertTrue(host.idleUntil(() -> file.length() >= data.length));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aResumeFromAServerThatIgnoresTheRangeTakesItsWholeFileFromTheStart() throws Exception {
        ReactHost host = new ReactHost();
        byte[] data = new byte[200000];
        new Random(6).nextBytes(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Ignores any Range header and always sends status 200 with the full length.
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        File file = new File(FileUtils.getTempFileDir(), "g.bin");
        OkManager manager = new OkManager("http://127.0.0.1:" + server.getAddress().getPort() + "/g.bin", progress -> { });
        manager.startDownload();
        assertTrue(host.idleUntil(() -> file.length() == data.length));

        // Leaves 1000 bytes, so a resume asks to continue from 1000; the whole body that comes
        // back must replace them, not be appended.
        Files.write(file.toPath(), Arrays.copyOf(data, 1000));
        manager.stopDownload();
        manager.startDownload();

        assertTrue(host.idleUntil(() -> file.length() >= data.length));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        server.stop(0);
    }
}
