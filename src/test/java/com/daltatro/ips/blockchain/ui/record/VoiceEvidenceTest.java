/*
 * Drives the voice-recording screen under Robolectric. ReactHost calls the bridge methods that set
 * the user and open the screen, and ReplacementServer answers the app's requests; its one-shot
 * refusals and cut answers force failures. openRecorder must register the user and grant
 * permissions before the launch. Helpers read RecordActivity's private executor and mediaPlayer by
 * reflection, so tests can wait for the recorder's worker thread and check playback. The tests
 * cover icon recording through to the certificate, failed solidifying, press-and-hold recording
 * with its one-second minimum, and stops that come too early.
 */
package com.daltatro.ips.blockchain.ui.record;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.blockchainview.BlockChainActivity;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.record.activity.RecordActivity;
import com.daltatro.ips.blockchain.ui.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceEvidenceTest {
    /**
     * Bridge host the tests act through: call invokes a bridge method, events collects what is
     * sent back (entry [0] is the event name), and idleUntil polls a condition and returns whether
     * it held.
     */
    private ReactHost host;
    private Activity record;

    @Before
    public void openRecorder() throws Exception {
        host = new ReactHost();
        // The UUID here must match the name given to addUser, whose count of 5 is what
        // forensics_number later shows.
        host.call("getUUID", "UUID=voice-user&x=1");
        ReplacementServer.get().addUser("voice-user", 5);
        // Granted before takeVoice so the screen opened next already holds them.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.call("takeVoice", "");
        record = host.launchNext();
    }

    /**
     * Renaming executor or mediaPlayer in RecordActivity makes getDeclaredField throw
     * NoSuchFieldException, which fails these tests.
     */
    private Object field(String name) throws Exception {
        Field field = RecordActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(record);
    }

    /** Waits until the recording the screen started on its worker thread is under way. */
    private void recorderStarted() throws Exception {
        ((ExecutorService) field("executor")).submit(() -> { }).get();
    }

    /** Records with the record icon, stops, and sees the solidify panel. */
    private void recordWithIcon() throws Exception {
        ImageView button = record.findViewById(R.id.activity_media_layout_start_record_iv);
        button.performClick();
        // The first click asks the server for a file name, so the tag reaches 2, taken here as
        // recording, only after that answer.
        assertTrue(host.idleUntil(() -> (int) button.getTag() == 2));
        // Keeps the stopping click from arriving before the recorder has really started.
        recorderStarted();
        button.performClick();
        assertTrue(record.findViewById(R.id.activity_camera_layout_guhua_ll).isShown());
    }

    @Test
    public void aConfirmedRecordingIsSolidifiedAndItsCertificateShown() throws Exception {
        TextView count = record.findViewById(R.id.forensics_number);
        assertTrue(host.idleUntil(() -> "5".equals(count.getText().toString())));
        assertFalse(((TextView) record.findViewById(R.id.phone_size)).getText().toString().isEmpty());

        recordWithIcon();
        record.findViewById(R.id.guhua_confirm_tv).performClick();

        assertTrue(host.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        assertEquals("evidenceNumberChange", host.events.get(0)[0]);
        Activity certificate = host.launchNext();
        assertTrue(certificate instanceof BlockChainActivity);
        String name = certificate.getIntent().getStringExtra("fileName");
        // The .ips file may appear after the certificate screen starts, so the test polls for it.
        assertTrue(host.idleUntil(() -> new File(AppConstants.recordPath + name + ".ips").exists()));
        File recording = new File(AppConstants.recordPath + name + ".m4a");
        assertTrue(new File(AppConstants.recordPath + name + ".pdf").exists());
        assertTrue(new File(AppConstants.recordPath + name + "_pdf.jpg").exists());
        assertNotNull(((ImageView) certificate.findViewById(R.id.activity_blockchain_certificate_iv)).getDrawable());
        Map<String, Object> evidence = ReplacementServer.get().evidences().stream()
                .filter(e -> recording.getName().equals(e.get("name"))).findFirst().get();
        // The server's evidence carries the SHA-256 of the .m4a file, found by its full file name.
        assertEquals(FileUtils.getFileSha256(recording.getPath()), evidence.get("hash"));
        try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{name})) {
            assertTrue(row.moveToFirst());
            // Column 2 is the type code: "4" for voice, against "3" for web and "2" for video in
            // the other tests.
            assertEquals("4", row.getString(2));
        }
    }

    @Test
    public void aRefusedFileNameOrAnUnreachableServerIsToldAndLeavesNoHourTimer() throws Exception {
        // refuseNext fails only the next getFileName, so this click gives record_fail and
        // recordWithIcon then gets a name normally.
        ReplacementServer.get().refuseNext("/ips/cure/getFileName", "busy");
        record.findViewById(R.id.activity_media_layout_start_record_iv).performClick();
        assertTrue(host.idleUntil(() -> record.getString(R.string.record_fail).equals(ShadowToast.getTextOfLatestToast())));

        recordWithIcon();
        ReplacementServer.get().cutNextAnswer("/ips/cure/uploadCureInfo");
        record.findViewById(R.id.guhua_confirm_tv).performClick();
        assertTrue(host.idleUntil(() -> "取证失败，请保持网络畅通".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View panel = record.findViewById(R.id.activity_camera_layout_guhua_ll);
        // 3700 one-second looper steps pass just over an hour (3600 s), checking every second that
        // no timer left behind shows the panel again.
        for (int second = 0; second < 3700; second++) {
            shadowOf(record.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(panel.isShown());
        }
    }

    private void hold(long millis) throws Exception {
        TextView start = record.findViewById(R.id.start_tv);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(record.getString(R.string.stop_by_up), start.getText().toString());
        recorderStarted();
        // This is real time, not looper time: a 0 ms hold is refused as too short while an 1100 ms
        // hold is listed, so the length the screen measures follows this sleep.
        Thread.sleep(millis);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(record.getMainLooper()).idle();
    }

    @Test
    public void pressToRecordListsRecordingsOfASecondOrMoreAndPlaysThem() throws Exception {
        ListView list = record.findViewById(R.id.listview);
        hold(0);
        assertEquals(record.getString(R.string.time_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        hold(1100);
        hold(1100);
        assertTrue(host.idleUntil(() -> list.getChildCount() == 2));
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            files[i] = new File(AppConstants.recordPath + ((TextView) list.getChildAt(i).findViewById(R.id.file_item_name_tv)).getText());
            assertTrue(files[i].exists());
            // Robolectric's MediaPlayer shadow rejects a data source with no registered info, so
            // each file gets a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i].getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        assertNotEquals(files[0], files[1]);
        list.performItemClick(list.getChildAt(0), 0, 0);
        MediaPlayer first = (MediaPlayer) field("mediaPlayer");
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Choosing another row releases the first player (END follows release) before the second
        // one plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Two seconds outlast the 1000 ms duration, so play_over is toasted.
        shadowOf(record.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(record.getString(R.string.play_over), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStopWithNoRecordingOrBeforeItsStartListsNothing() throws Exception {
        ListView list = record.findViewById(R.id.listview);
        record.findViewById(R.id.activity_media_layout_reset_iv).performClick();
        shadowOf(record.getMainLooper()).idle();
        assertEquals(0, list.getCount());

        ((ExecutorService) field("executor")).submit(() -> {
            // Occupies the executor for 300 ms, so the recorder start queued by the press waits
            // behind it and the release arrives first. Returning null makes the lambda a Callable,
            // which may throw InterruptedException.
            Thread.sleep(300);
            return null;
        });
        TextView start = record.findViewById(R.id.start_tv);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(record.getMainLooper()).idle();
        assertEquals(record.getString(R.string.time_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }
}
