/*
 * Exercises the photo evidence flow on the camera screen started by the host's takePicture call.
 * Taking a photo saves it to the gallery and shows a panel that can be confirmed, cancelled or
 * left to time out. Confirming sends the photo's SHA-256 to the server as evidence and asks
 * whether to upload; yes uploads the bytes and records a database row. A server refusal reaches
 * the user as a toast and leaves the screen usable.
 */
package com.daltatro.ips.blockchain.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoEvidenceTest {
    private ReactHost host;
    private Activity camera;

    @Before
    public void openCamera() throws Exception {
        host = new ReactHost();
        host.call("getUUID", "UUID=photo-user&x=1");
        // Registers the same UUID with the replacement server that getUUID just stored.
        ReplacementServer.get().addUser("photo-user", 5);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, giving the screen one camera to open.
        ShadowCamera.addCameraInfo(0, back);
        host.call("takePicture", "");
        // launchNext starts the activity whose intent the takePicture call produced.
        camera = host.launchNext();
    }

    /** Takes a photo and waits until it is saved and in the gallery; returns its file. */
    private File takePhoto() throws Exception {
        camera.findViewById(R.id.camera_iv_take).performClick();
        // Both must hold: the panel is shown and the media store has a row, since they appear at
        // separate times.
        assertTrue(host.idleUntil(() -> camera.findViewById(R.id.activity_camera_layout_guhua_ll).isShown()
                && galleryPhoto() != null));
        return new File(galleryPhoto());
    }

    private String galleryPhoto() {
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The last row of the media store is taken as the newest photo; returns null when the
            // store is empty.
            return cursor.moveToLast() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void aConfirmedPhotoIsSolidifiedRecordedAndUploaded() throws Exception {
        File photo = takePhoto();
        // The bare name, without ".jpg", is what the database row is looked up by.
        String name = photo.getName().replace(".jpg", "");

        camera.findViewById(R.id.guhua_confirm_tv).performClick();
        assertTrue(host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "是否上传".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the server's status updates mention the file.
        assertTrue(host.idleUntil(() -> ReplacementServer.get().statusUpdates().toString().contains(name + ".jpg")));

        Map<String, Object> evidence = ReplacementServer.get().evidences().stream()
                .filter(e -> e.get("name").equals(name + ".jpg")).findFirst().get();
        // The evidence hash must equal the SHA-256 that FileUtils computes for the saved file.
        assertEquals(FileUtils.getFileSha256(photo.getPath()), evidence.get("hash"));
        // Exactly one event reaches the host, evidenceNumberChange.
        assertEquals(1, host.events.size());
        assertEquals("evidenceNumberChange", host.events.get(0)[0]);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), ReplacementServer.get().object("example-bucket", "fileResources/picture/" + name + ".jpg"));
        try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{name})) {
            assertTrue(row.moveToFirst());
            // Columns 2 and 3 of the recorded row read "1" and "0".
            assertEquals("1", row.getString(2));
            assertEquals("0", row.getString(3));
        }
    }

    @Test
    public void aPhotoGoneBeforeSolidifyingIsRefusedWithTheServersMessage() throws Exception {
        File photo = takePhoto();
        // Deleting the file before confirming makes the server reply "hash is missing", which
        // shows as a toast and closes the panel.
        photo.delete();

        camera.findViewById(R.id.guhua_confirm_tv).performClick();

        assertTrue(host.idleUntil(() -> "hash is missing".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(camera.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
    }

    @Test
    public void aSolidifyPanelLeftToTimeOutDeletesThePhoto() throws Exception {
        File photo = takePhoto();
        // Playing the device: it tells the views that their window shows, which lets the countdown run.
        camera.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);

        // Eleven seconds of main-looper time pass with nothing tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertFalse(photo.exists());
        assertFalse(camera.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
    }

    @Test
    public void aRefusedFileNameLeavesTheScreenReadyToTakeAPhoto() throws Exception {
        // Refuses only the next getFileName request; refusalPending turns false once that request
        // has been answered.
        ReplacementServer.get().refuseNext("/ips/cure/getFileName", "no file name");
        camera.findViewById(R.id.camera_iv_take).performClick();
        assertTrue(host.idleUntil(() -> !ReplacementServer.get().refusalPending("/ips/cure/getFileName")));
        // A full photo after the refusal shows the shutter still works.
        takePhoto();
    }

    @Test
    public void cancellingTheSolidifyPanelDeletesThePhoto() throws Exception {
        File photo = takePhoto();

        camera.findViewById(R.id.guhua_cancel_tv).performClick();

        // Checked without idling, so the deletion happens within the click itself.
        assertFalse(photo.exists());
        assertFalse(camera.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
    }
}
