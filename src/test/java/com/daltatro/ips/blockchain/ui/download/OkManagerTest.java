package com.daltatro.ips.blockchain.ui.download;

import com.daltatro.ips.blockchain.example.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
        OkManager manager = new OkManager(ReplacementServer.get().url("example-bucket", "ok/e.bin"), progress -> { });

        manager.startDownload();
        assertTrue(host.idleUntil(() -> file.length() == data.length));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // What a stop leaves on disk: the first half, marked here so a restart from 0 would show.
        byte[] half = new byte[data.length / 2];
        Files.write(file.toPath(), half);
        manager.stopDownload();
        manager.startDownload();

        assertTrue(host.idleUntil(() -> file.length() == data.length));
        byte[] resumed = Files.readAllBytes(file.toPath());
        assertArrayEquals(half, Arrays.copyOf(resumed, half.length));
        assertArrayEquals(Arrays.copyOfRange(data, half.length, data.length), Arrays.copyOfRange(resumed, half.length, data.length));
    }
}
