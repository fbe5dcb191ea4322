package com.daltatro.ips.blockchain.ui.util;

import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OssTransferTest {

    @Test
    public void gotoUploadFileStoresThePictureAndTellsTheServer() throws Exception {
        ReactHost host = new ReactHost();
        host.call("getUUID", "UUID=u1&x=1");
        byte[] photo = {1, 2, 3, 4, 5};
        File file = new File(AppConstants.picturePath + "up1.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);

        host.call("gotoUploadFile", "{\"filePath\":\"fileResources/picture\",\"fileName\":\"up1\",\"fileExt\":\"jpg\"}");

        assertTrue(host.idleUntil(() -> !host.events.isEmpty()));
        assertEquals("uploadSuccess", host.events.get(0)[0]);
        assertArrayEquals(photo, ReplacementServer.get().object("example-bucket", "fileResources/picture/up1.jpg"));
    }
}
