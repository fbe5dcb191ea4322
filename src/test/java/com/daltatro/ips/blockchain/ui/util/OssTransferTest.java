/*
 * Checks the bridge's upload and download calls against ReplacementServer's object store. A
 * picture is uploaded to example-bucket, and a status update reaches the server. An object already
 * in the bucket is downloaded to videoPath, and its database row is marked. Both results reach the
 * React side as events.
 */
package com.daltatro.ips.blockchain.ui.util;

import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;

import android.database.Cursor;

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
        // An answer that breaks off is no success.
        Files.write(new File(AppConstants.picturePath + "up0.jpg").toPath(), photo);
        // The up0 upload still reaches the server's status updates, but with its answer cut it
        // sends no event, so events[0] below belongs to up1.
        ReplacementServer.get().cutNextAnswer("/ips/evid/updateEvidStatus");
        // The bucket key is filePath + "/" + fileName + "." + fileExt, as the check at the end
        // shows.
        host.call("gotoUploadFile", "{\"filePath\":\"fileResources/picture\",\"fileName\":\"up0\",\"fileExt\":\"jpg\"}");
        assertTrue(host.idleUntil(() -> ReplacementServer.get().statusUpdates().toString().contains("up0")));

        host.call("gotoUploadFile", "{\"filePath\":\"fileResources/picture\",\"fileName\":\"up1\",\"fileExt\":\"jpg\"}");

        assertTrue(host.idleUntil(() -> !host.events.isEmpty()));
        assertEquals("uploadSuccess", host.events.get(0)[0]);
        assertTrue(((String) host.events.get(0)[1]).contains("up1"));
        assertArrayEquals(photo, ReplacementServer.get().object("example-bucket", "fileResources/picture/up1.jpg"));
    }

    @Test
    public void gotoDownloadFileFetchesTheVideoAndMarksItsRowDownloaded() throws Exception {
        ReactHost host = new ReactHost();
        byte[] video = {9, 8, 7, 6};
        ReplacementServer.get().putObject("example-bucket", "fileResources/video/down1.mp4", video);

        host.call("gotoDownloadFile", "{\"filePath\":\"fileResources/video\",\"fileName\":\"down1\",\"fileExt\":\"mp4\"}");

        assertTrue(host.idleUntil(() -> !host.events.isEmpty()));
        assertEquals("downloadSuccess", host.events.get(0)[0]);
        assertArrayEquals(video, Files.readAllBytes(new File(AppConstants.videoPath + "down1.mp4").toPath()));
        // The test inserts no row for down1, so the download itself must leave one, with column 20
        // set to "1".
        try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{"down1"})) {
            assertTrue(row.moveToFirst());
            assertEquals("1", row.getString(20));
        }
    }
}
