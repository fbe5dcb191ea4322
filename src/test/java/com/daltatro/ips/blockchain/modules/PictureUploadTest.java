/*
 * Robolectric tests of the avatar and feedback-picture bridge calls, whether taken on the camera
 * screen or picked from the gallery, plus the denied-permission path. takeWith and pickWith run a
 * call end to end: they grant permissions, start the job, act on the screen or result it asks for,
 * and wait for the callback. The tests then compare the bytes stored on ReplacementServer and the
 * answered URL, and for avatars the avatar key the server records for the user. logIn registers
 * picture-user in the app through getUUID and on the server through addUser.
 */
package com.daltatro.ips.blockchain.modules;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.camera.CameraActivity;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {
    private static final String BUCKET = ReplacementServer.BUCKET;
    private ReactHost host;

    @Before
    public void logIn() throws Exception {
        host = new ReactHost();
        host.call("getUUID", "UUID=picture-user&x=1");
        ReplacementServer.get().addUser("picture-user", 5);
        host.callbacks.clear();
    }

    private void grant() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the camera job: takes a photo on the screen it opens and waits for the callback. */
    private void takeWith(String job) throws Exception {
        grant();
        // Registers one back-facing camera at id 0 so the camera screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        host.call(job, "");
        Activity camera = host.launchNext();
        // Presses the take button. The callback arrives only after the upload, and the camera
        // screen must be finishing by then.
        camera.findViewById(R.id.camera_iv_take).performClick();
        assertTrue(host.idleUntil(() -> !host.callbacks.isEmpty()));
        assertTrue(camera.isFinishing());
    }

    /**
     * The photo is read back from picturePath under the given name with .jpg added.
     */
    private static byte[] photo(String name) throws Exception {
        return Files.readAllBytes(new File(AppConstants.picturePath + name + ".jpg").toPath());
    }

    /** Runs the gallery job: picks file, a new gallery image, hands the result on as React Native does and waits for the callback. */
    private Dialog pickWith(String job, File file, byte[] image) throws Exception {
        grant();
        host.call(job, "");
        assertEquals(Intent.ACTION_PICK, host.nextStartedIntent().getAction());
        // Writes the image to the chosen path, then inserts a MediaStore row whose DATA column
        // holds that path, so the content Uri can be resolved back to the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        Uri picked = host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        // The result is delivered through host.context with RC_CHOOSE_PHOTO and RESULT_OK, the way
        // the host forwards activity results.
        host.context.onActivityResult(host.activity, CommonModules.RC_CHOOSE_PHOTO, Activity.RESULT_OK, new Intent().setData(picked));

        Dialog uploading = ShadowDialog.getLatestDialog();
        // The uploading dialog must already be showing before the upload finishes; the callers
        // later check that it has been dismissed.
        assertTrue(uploading.isShowing());
        assertEquals("上传中", ((TextView) uploading.findViewById(android.R.id.message)).getText().toString());
        assertTrue(host.idleUntil(() -> !host.callbacks.isEmpty()));
        return uploading;
    }

    @Test
    public void takeHPictureUploadsTheAvatarAndAnswersItsUrl() throws Exception {
        takeWith("takeHPicture");

        // The callback is the full object URL, and removing the bucket's URL prefix leaves the
        // key.
        String key = ((String) host.callbacks.get(0)[0]).replace(ReplacementServer.get().url(BUCKET, ""), "");
        // The avatar key is IPS followed by digits, with .jpg.
        assertTrue(key.matches("fileResources/headPicture/IPS\\d+\\.jpg"));
        assertEquals(key, ReplacementServer.get().avatar("picture-user"));
        // "fileResources/headPicture/" is 26 characters and ".jpg" is the last 4, so for example
        // "fileResources/headPicture/IPS123.jpg" yields "IPS123", the local photo's name.
        assertArrayEquals(photo(key.substring(26, key.length() - 4)), ReplacementServer.get().object(BUCKET, key));
    }

    @Test
    public void feedBackTakeHPictureUploadsThePictureAndAnswersNameAndSignedUrl() throws Exception {
        takeWith("feedBackTakeHPicture");

        String name = (String) host.callbacks.get(0)[0];
        String key = "fileResources/feedBackPicture/" + name + ".jpg";
        assertArrayEquals(photo(name), ReplacementServer.get().object(BUCKET, key));
        // The second callback argument is a signed URL: the bucket and key path followed by a
        // query string.
        assertTrue(((String) host.callbacks.get(0)[1]).contains("/" + BUCKET + "/" + key + "?"));
    }

    @Test
    public void choseFromLibraryUploadsThePickedAvatarAndAnswersItsUrl() throws Exception {
        byte[] image = {7, 8, 9};
        Dialog uploading = pickWith("choseFromLibrary", new File(AppConstants.picturePath, "head1.jpg"), image);

        assertFalse(uploading.isShowing());
        assertArrayEquals(image, ReplacementServer.get().object(BUCKET, "fileResources/headPicture/head1.jpg"));
        assertEquals(ReplacementServer.get().url(BUCKET, "fileResources/headPicture/head1.jpg"), host.callbacks.get(0)[0]);

        host.callbacks.clear();
        // The second pick comes from outside picturePath, with a .png name in the dotted directory
        // v1.2. The key must become shot1.jpg, so the name is taken from the file name alone and
        // .jpg is used whatever the source extension.
        pickWith("choseFromLibrary", new File(Environment.getExternalStorageDirectory(), "DCIM/v1.2/shot1.png"), image);
        assertArrayEquals(image, ReplacementServer.get().object(BUCKET, "fileResources/headPicture/shot1.jpg"));
        assertEquals(ReplacementServer.get().url(BUCKET, "fileResources/headPicture/shot1.jpg"), host.callbacks.get(0)[0]);
    }

    @Test
    public void feedBackChoseFromLibraryUploadsThePickedPictureAndAnswersNameAndSignedUrl() throws Exception {
        byte[] image = {4, 5, 6};
        Dialog uploading = pickWith("feedBackChoseFromLibrary", new File(AppConstants.picturePath, "opinion1.jpg"), image);

        assertFalse(uploading.isShowing());
        assertArrayEquals(image, ReplacementServer.get().object(BUCKET, "fileResources/feedBackPicture/opinion1.jpg"));
        assertEquals("opinion1", host.callbacks.get(0)[0]);
        assertTrue(((String) host.callbacks.get(0)[1]).contains("/" + BUCKET + "/fileResources/feedBackPicture/opinion1.jpg?"));
    }

    @Test
    public void deniedPermissionShowsTheToastAndUploadsNothing() throws Exception {
        // No grant() here, so the launched activity asks for permissions.
        host.call("takeHPicture", "");
        Activity asking = host.launchNext();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // Answers every requested permission as denied.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Idles the main looper for one second so work posted after the denial, such as the toast,
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(host.app.getString(R.string.permission_camra_storage), ShadowToast.getTextOfLatestToast());
        // Drains every started intent, and none of them may open CameraActivity.
        for (Intent started; (started = host.nextStartedIntent()) != null; ) {
            assertNotEquals(new ComponentName(host.app, CameraActivity.class), started.getComponent());
        }
        assertTrue(host.callbacks.isEmpty());
    }
}
