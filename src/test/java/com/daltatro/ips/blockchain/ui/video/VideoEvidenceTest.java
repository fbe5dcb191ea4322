/*
 * Drives the video-evidence screen under Robolectric, opened through ReactHost once a registered
 * user, granted permissions and a back camera are in place. The main test supplies the video's
 * bytes, metadata and a frame itself. The recording then goes through solidifying, which sends its
 * hash to ReplacementServer, and ends in a dialog whose positive button starts the upload.
 * Database columns are then checked for the thumbnail and the type. The other tests cover a
 * refused or failed request and the quality popup.
 */
package com.daltatro.ips.blockchain.ui.video;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEvidenceTest {
    private ReactHost host;
    private Activity video;

    @Before
    public void openVideo() throws Exception {
        host = new ReactHost();
        host.call("getUUID", "UUID=video-user&x=1");
        ReplacementServer.get().addUser("video-user", 5);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ShadowCamera reports no cameras until one is added, so id 0 is registered as back-facing
        // for the screen to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        host.call("takeVideo", "");
        video = host.launchNext();
        // Robolectric never creates the surface by itself, so each callback the screen put on the
        // fake holder is told surfaceCreated by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void aRecordedVideoIsSolidifiedRecordedAndUploaded() throws Exception {
        File dir = new File(AppConstants.videoPath);
        // Names present before recording, so the new .mp4 can be told apart afterwards.
        List<String> before = dir.exists() ? Arrays.asList(dir.list()) : Arrays.asList();
        ImageView record = video.findViewById(R.id.activity_video_layout_take_video_iv);
        record.performClick();
        // The icon switches to the zyl_take_video_stop drawable once recording is under way.
        assertTrue(host.idleUntil(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.zyl_take_video_stop));
        File file = Arrays.stream(dir.listFiles()).filter(f -> !before.contains(f.getName())).findFirst().get();
        String name = file.getName().replace(".mp4", "");
        // Playing the device: its recorder writes the video, its metadata retriever reads a frame of it.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Frame times are in microseconds: 500000 µs is half the 1000 ms duration registered
        // above.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        record.performClick();
        assertTrue(video.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
        video.findViewById(R.id.guhua_confirm_tv).performClick();
        // Solidifying ends in an AlertDialog with a shown positive button; the hash and the event
        // are checked only after that.
        assertTrue(host.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown()));
        Map<String, Object> evidence = ReplacementServer.get().evidences().stream()
                .filter(e -> file.getName().equals(e.get("name"))).findFirst().get();
        assertEquals(FileUtils.getFileSha256(file.getPath()), evidence.get("hash"));
        // Exactly one event, the count change, is sent before any upload.
        assertEquals(1, host.events.size());
        assertEquals("evidenceNumberChange", host.events.get(0)[0]);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the thumbnail key lands in column 16 and a devlog entry is
        // written; the test polls for both.
        String thumbnail = "fileResources/video/" + name + "_thumbnail.jpg";
        assertTrue(host.idleUntil(() -> !ShadowLog.getLogsForTag("devlog").isEmpty() && thumbnail.equals(row(name, 16))));
        // Column 2 holds "2", the video type code.
        assertEquals("2", row(name, 2));
        assertArrayEquals(Files.readAllBytes(file.toPath()), ReplacementServer.get().object("example-bucket", "fileResources/video/" + name + ".mp4"));
        assertTrue(ReplacementServer.get().statusUpdates().stream().anyMatch(u -> file.getName().equals(u.get("fileName"))));
    }

    @Test
    public void aRefusedFileNameAndAFailedSolidifyLeaveTheScreenUsable() throws Exception {
        ImageView record = video.findViewById(R.id.activity_video_layout_take_video_iv);
        // The first click meets the refusal. Waiting until it is used up makes the second click
        // the one that starts recording, and the third click stops it.
        ReplacementServer.get().refuseNext("/ips/cure/getFileName", "no file name");
        record.performClick();
        assertTrue(host.idleUntil(() -> !ReplacementServer.get().refusalPending("/ips/cure/getFileName")));
        record.performClick();
        assertTrue(host.idleUntil(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.zyl_take_video_stop));
        record.performClick();

        ReplacementServer.get().cutNextAnswer("/ips/cure/uploadCureInfo");
        video.findViewById(R.id.guhua_confirm_tv).performClick();
        // Taken right after the click, so the wait applies to the solidifying dialog itself and
        // not to a later dialog.
        Dialog solidifying = ShadowDialog.getLatestDialog();
        assertTrue(host.idleUntil(() -> !solidifying.isShowing()));
        assertFalse(video.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
    }

    private String row(String name, int column) {
        try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{name})) {
            // Gives null while no row exists, so idleUntil can poll this before the upload writes
            // the row.
            return row.moveToFirst() ? row.getString(column) : null;
        }
    }

    @Test
    public void theQualityPopupOffersThreeChoicesAndShowsTheChosenOnesShortName() throws Exception {
        TextView quality = video.findViewById(R.id.quality_btn);
        quality.performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        RecyclerView choices = popup.getContentView().findViewById(R.id.rv_choose_pop);
        // RecyclerView adds its children only after a layout pass, hence the wait for three.
        assertTrue(host.idleUntil(() -> choices.getChildCount() == 3));
        assertEquals("VGA 640x480(低品质)", ((TextView) choices.getChildAt(2)).getText().toString());

        choices.getChildAt(2).performClick();

        // The button shows only the leading short name of the chosen line.
        assertEquals("VGA", quality.getText().toString());
        assertFalse(popup.isShowing());
    }
}
