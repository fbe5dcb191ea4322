/*
 * Robolectric tests of the local-file bridge calls made through ReactHost.call: upload progress,
 * the list of evidence rows with SHA-256 hashes, opening and deleting local files, fetching a
 * certificate PDF as a picture, and saving to the album. Each test seeds database rows through
 * DBHelper, and files under the AppConstants directories, with the evidence helper. It then calls
 * a method by name and checks the returned string, the recorded callbacks or the started intent.
 * The kinds table drives the loops, so each check runs once per evidence kind: picture, video,
 * record and web.
 */
package com.daltatro.ips.blockchain.modules;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.util.FileUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    private ReactHost host;
    /** Folder, local directory, extension and MIME type of each kind of evidence. */
    private String[][] kinds;

    @Before
    public void start() throws Exception {
        host = new ReactHost();
        kinds = new String[][]{
                {"picture", AppConstants.picturePath, "jpg", "image/*"},
                {"video", AppConstants.videoPath, "mp4", "video/*"},
                {"record", AppConstants.recordPath, "m4a", "audio/*"},
                {"web", AppConstants.webPath, "jpg", "image/*"}};
    }

    /** A row as the evidence screens save it, and its local file when content is given. */
    private String evidence(String name, String folder, String dir, String ext, byte[] content) throws Exception {
        UploadFileEntity row = new UploadFileEntity();
        row.setFileName(name);
        row.setFilePath("fileResources/" + folder);
        row.setFileExt(ext);
        row.setyFilePath(dir + name + "." + ext);
        new DBHelper(host.app).insertFile(row);
        if (content != null) {
            new File(dir).mkdirs();
            Files.write(new File(dir + name + "." + ext).toPath(), content);
        }
        return dir + name + "." + ext;
    }

    /**
     * Builds {"filePath":…,"fileName":…} without escaping, so the values must not contain quotes.
     */
    private static String json(String folder, String name) {
        return "{\"filePath\":\"" + folder + "\",\"fileName\":\"" + name + "\"}";
    }

    @Test
    public void getFileProgressTellsTheRowTheFileAndTheProgress() throws Exception {
        String path = evidence("progress1", "video", AppConstants.videoPath, "mp4", new byte[]{1, 2});
        // The row must already exist, so the progress is set after the insert.
        new DBHelper(host.app).updateUploadProgress("progress1", 40);
        evidence("progress2", "video", AppConstants.videoPath, "mp4", null);

        JSONObject known = new JSONObject((String) host.call("getFileProgress", "{\"fileName\":\"progress1\"}"));
        JSONObject missing = new JSONObject((String) host.call("getFileProgress", "{\"fileName\":\"progress2\"}"));
        // A name with no row yields only the three zero-or-default numbers. The whole string is
        // compared, so the exact keys and their order matter.
        JSONObject unknown = new JSONObject((String) host.call("getFileProgress", "{\"fileName\":\"nothing\"}"));

        assertEquals("progress1", known.getString("fileName"));
        assertEquals("fileResources/video", known.getString("filePath"));
        assertEquals("mp4", known.getString("fileExt"));
        assertEquals(path, known.getString("localFilePath"));
        // The value is 1 because progress1 was written with content; progress2 had none and
        // reports 0.
        assertEquals(1, known.getInt("localIsHaveFile"));
        assertEquals(40, known.getInt("uploadProgress"));
        assertEquals(0, known.getInt("downloadProgress"));
        assertEquals(0, missing.getInt("localIsHaveFile"));
        assertEquals("{\"localIsHaveFile\":0,\"uploadProgress\":0,\"downloadProgress\":0}", unknown.toString());
    }

    @Test
    public void getLocalFilesInfoListsTheEvidenceRowsWithTheirHashes() throws Exception {
        for (String[] kind : kinds) {
            evidence("info-" + kind[0], kind[0], kind[1], kind[2], kind[0].getBytes());
        }
        // A headPicture row with a real file is seeded as well. Because the expected length equals
        // kinds.length, getLocalFilesInfo must leave out rows outside the four evidence folders.
        evidence("info-head", "headPicture", AppConstants.picturePath, "jpg", new byte[]{7});

        host.call("getLocalFilesInfo", "");

        // The list comes back as the first callback argument, not as the call's return value. Its
        // entries are expected in insertion order, matching kinds by index.
        JSONArray list = new JSONArray((String) host.callbacks.get(0)[0]);
        assertEquals(kinds.length, list.length());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("info-" + kinds[i][0], list.getJSONObject(i).getString("fileName"));
            // The expected hash is recomputed from the same file the helper wrote.
            assertEquals(FileUtils.getFileSha256(kinds[i][1] + "info-" + kinds[i][0] + "." + kinds[i][2]),
                    list.getJSONObject(i).getString("hash"));
        }
    }

    @Test
    public void viewFilesOpensTheLocalFileAndDeleteLocalFileRemovesRowAndFile() throws Exception {
        for (String[] kind : kinds) {
            String path = evidence("view-" + kind[0], kind[0], kind[1], kind[2], new byte[]{1});
            host.call("ViewFiles", json("fileResources/" + kind[0], "view-" + kind[0]));
            Intent view = host.nextStartedIntent();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(new File(path)), view.getData());
            assertEquals(kind[3], view.getType());

            // Deleting must remove both the file and the database row; the try-with-resources
            // block closes the cursor.
            host.call("DeleteLocalFile", json("fileResources/" + kind[0], "view-" + kind[0]));
            assertFalse(new File(path).exists());
            try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{"view-" + kind[0]})) {
                assertFalse(row.moveToFirst());
            }
        }
    }

    @Test
    public void startDownloadPDFFileGivesTheCertificatePicture() throws Exception {
        // Builds a one-page blank PDF in memory and reuses it for every kind.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        for (String[] kind : kinds) {
            String name = "cert-" + kind[0];
            // Stores the PDF as certificate/<kind>/<name>.pdf in example-bucket.
            ReplacementServer.get().putObject("example-bucket", "certificate/" + kind[0] + "/" + name + ".pdf", pdf.toByteArray());
            // Removes any picture left over from an earlier run, so the first call has to produce
            // it.
            new File(kind[1] + name + "_pdf.jpg").delete();
            int before = host.callbacks.size();
            host.call("startDownloadPDFFile", json("certificate/" + kind[0], name));
            // The first call answers in the background, so the test waits for a callback beyond
            // the count taken before it.
            assertTrue(host.idleUntil(() -> host.callbacks.size() > before));
            assertEquals(kind[1] + name + "_pdf.jpg", host.callbacks.get(before)[0]);
            assertTrue(new File(kind[1] + name + "_pdf.jpg").length() > 0);

            // The second call is checked without waiting, so when the picture already exists the
            // answer must come synchronously with the same path.
            host.call("startDownloadPDFFile", json("certificate/" + kind[0], name));
            assertEquals(kind[1] + name + "_pdf.jpg", host.callbacks.get(before + 1)[0]);
        }
    }

    @Test
    public void ipsFileToLocalPhotoAlbumAnswers() throws Exception {
        // No file is seeded; only the toast text and the callback text are compared.
        host.call("IpsFileToLocalPhotoAlbum", json("certificate/picture", "album"));
        assertEquals("保存相册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("证书文件保存本地", host.callbacks.get(0)[0]);
    }
}
