/*
 * Drives the upload and download list screens end to end. Each test seeds UploadFileEntity rows
 * through DBHelper, puts files on disk or objects on the ReplacementServer, calls myUpload or
 * myDownload on the host, and launches the screen from the intent that call started. The open
 * helper wraps CallbackUtils' upload-size listener so the first row's byte counts are kept. Tests
 * then idle the host until the server, the database and the RecyclerView agree. Rows are read back
 * by file name through column, which reports "gone" once a row has been deleted.
 */
package com.daltatro.ips.blockchain.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.example.ReactHost;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import replacement.ReplacementServer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/** My uploads and my downloads, opened through CommonModules over rows as the evidence screens store them. */
@RunWith(RobolectricTestRunner.class)
public class TransferListsTest {
    /**
     * Both arrays are indexed by file type minus one, so type "1" gives picture and .jpg and type
     * "4" gives record and .m4a; a type outside "1" to "4" throws an index exception in addRow.
     */
    private static final String[] FOLDERS = {"picture", "video", "web", "record"};
    private static final String[] EXTENSIONS = {".jpg", ".mp4", ".jpg", ".m4a"};
    private ReactHost host;
    private RecyclerView list;
    /**
     * A copy-on-write list, so the wrapping listener can append while assertions read, without
     * locking.
     */
    private final List<Long> firstRowProgress = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        host = new ReactHost();
        // Stores the UUID "list-user" the way StartTest shows getUUID does, before any list is
        // opened.
        host.call("getUUID", "UUID=list-user&x=1");
    }

    /**
     * Builds a row without saving it. Size text "0.04" and expected length 3 are fixed, null
     * states stay null, and the folder comes from FOLDERS, so type "2" gives
     * "fileResources/video".
     */
    private UploadFileEntity addRow(String name, String type, String uploadState, String downloadState) {
        UploadFileEntity row = new UploadFileEntity();
        row.setFileName(name);
        row.setFileType(type);
        row.setuFileState(uploadState);
        row.setdFileState(downloadState);
        row.setFileSize("0.04");
        row.setTotalExpectedEength(3);
        row.setFilePath("fileResources/" + FOLDERS[Integer.parseInt(type) - 1]);
        return row;
    }

    /** A row to upload, with its file (a small picture) where the type's screen saves it. */
    private File addUpload(String name, String type, String state) throws Exception {
        int t = Integer.parseInt(type) - 1;
        // Local directories are listed in the same order as FOLDERS, so "up-v" with type "2" lands
        // at videoPath + "up-v.mp4".
        File file = new File(new String[]{AppConstants.picturePath, AppConstants.videoPath, AppConstants.webPath,
                AppConstants.recordPath}[t] + name + EXTENSIONS[t]);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A decodable JPEG followed by 40000 zero bytes; the resulting length is what the
            // upload bar's max must equal.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(new byte[40000]);
        }
        UploadFileEntity row = addRow(name, type, state, null);
        // The local path the upload reads its bytes from.
        row.setyFilePath(file.getPath());
        new DBHelper(host.app).insertFile(row);
        return file;
    }

    /** A row to download; with a size, OSS holds its object. */
    private byte[] addDownload(String name, String type, String state, int size) {
        UploadFileEntity row = addRow(name, type, null, state);
        // This saved path is always under picturePath with .jpg, whatever the type. The video test
        // still expects its download under videoPath.
        row.setyFilePath(AppConstants.picturePath + name + ".jpg");
        new DBHelper(host.app).insertFile(row);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 7 is cut to a byte, so the contents vary and repeat every 256 bytes; for
            // example, i = 37 gives 259, which is stored as 3.
            data[i] = (byte) (i * 7);
        }
        // A size of 0 puts no object, which is how these tests model a row whose object the server
        // lacks.
        if (size > 0) {
            // The key is folder, slash, name and extension, so "dl-x" of type "3" gives
            // "fileResources/web/dl-x.jpg".
            String key = row.getFilePath() + "/" + name + EXTENSIONS[Integer.parseInt(type) - 1];
            ReplacementServer.get().putObject("sipcfirstbucket", key, data);
        }
        return data;
    }

    /**
     * Reads column index of the first row with that file name, or "gone" when none matches. A null
     * value comes back as null, which callers' string concatenation prints as "null".
     */
    private String column(String name, int index) {
        try (Cursor row = new DBHelper(host.app).queryByFileName(new String[]{name})) {
            return row.moveToFirst() ? row.getString(index) : "gone";
        }
    }

    /**
     * Indexes the children currently laid out, not adapter positions, so only rows on screen can
     * be read.
     */
    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Calls the method and launches its screen as Android does, hearing the first row's progress. */
    private Activity open(String method, Class<? extends Activity> screen) throws Exception {
        // The call only starts an intent; nextStartedIntent hands that intent to Robolectric for
        // launching.
        host.call(method, "");
        org.robolectric.android.controller.ActivityController<? extends Activity> launch =
                Robolectric.buildActivity(screen, host.nextStartedIntent()).create();
        // Captured after create and before start. The wrapper forwards every report to this
        // listener, so the screen's own bars still move.
        CallbackUtils.OnUploadSizeListener shown = CallbackUtils.uploadSizeListener;
        CallbackUtils.setOnUploadSizeListener((row, done, total) -> {
            if (row == 0) firstRowProgress.add(done);
            shown.onUploadSize(row, done, total);
        });
        Activity activity = launch.start().postCreate(null).resume().visible().get();
        list = activity.findViewById(R.id.activity_myupload_layout_list_rv);
        return activity;
    }

    /**
     * Needs at least two reports for row 0, each strictly above the previous one, so a repeated or
     * shrinking count fails.
     */
    private void assertProgressCountsUp() {
        assertTrue(firstRowProgress.size() > 1);
        for (int i = 1; i < firstRowProgress.size(); i++) {
            assertTrue(firstRowProgress.get(i) > firstRowProgress.get(i - 1));
        }
    }

    @Test
    public void myUploadUploadsRowsInStateZeroWithProgressAndMarksThemDone() throws Exception {
        // Types 1 to 3 with files and state "0"; up-r (state "1") and up-n (null state) get no
        // file.
        File[] files = {addUpload("up-p", "1", "0"), addUpload("up-v", "2", "0"), addUpload("up-w", "3", "0")};
        String video = files[1].getAbsolutePath();
        // Robolectric's metadata retriever is given the .mp4's width, height, duration and a
        // frame, which the video row's thumbnail relies on.
        addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "64");
        addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "48");
        addMetadata(video, METADATA_KEY_DURATION, "0");
        addFrame(video, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        new DBHelper(host.app).insertFile(addRow("up-r", "4", "1", null));
        new DBHelper(host.app).insertFile(addRow("up-n", "4", null, null));

        open("myUpload", com.daltatro.ips.blockchain.ui.myupload.MyUploadListActivity.class);

        // Four rows are shown: the three in state "0" plus up-r in state "1". up-n, with a null
        // state, is not listed.
        assertEquals(4, list.getChildCount());
        assertEquals("up-r.m4a", text(3, R.id.activity_myupload_layout_item_name_tv));
        // The size text is the stored "0.04" with "MB" appended.
        assertEquals("0.04MB", text(3, R.id.activity_myupload_layout_item_total_tv));
        // Done when the server heard of all three and both thumbnails are recorded.
        assertTrue(host.idleUntil(() -> ReplacementServer.get().statusUpdates().stream()
                .filter(update -> String.valueOf(update.get("fileName")).startsWith("up-")).count() == 3
                && column("up-v", 16) != null && column("up-w", 16) != null));
        for (int row = 0; row < 3; row++) {
            String name = files[row].getName();
            assertEquals(name, text(row, R.id.activity_myupload_layout_item_name_tv));
            assertEquals("上传完毕", text(row, R.id.activity_myupload_layout_item_state_tv));
            ProgressBar bar = list.getChildAt(row).findViewById(R.id.activity_myupload_layout_item_pb);
            // The bar's max is the file's byte length, and the bar ends full.
            assertEquals(files[row].length(), bar.getMax());
            assertEquals(bar.getMax(), bar.getProgress());
            // Rows are looked up by the first four characters of the file name; for example,
            // "up-p.jpg" gives "up-p". Column 3 reads "1" once uploaded.
            assertEquals("1", column(name.substring(0, 4), 3));
            // The object key is column 14 of the row, a slash, and the file name.
            String key = column(name.substring(0, 4), 14) + "/" + name;
            assertArrayEquals(Files.readAllBytes(files[row].toPath()), ReplacementServer.get().object("your-bucket-name", key));
        }
        assertProgressCountsUp();
    }

    @Test
    public void myUploadMarksRowsOffScreenDoneAndShowsThemSoWhenScrolledTo() throws Exception {
        for (int i = 10; i < 20; i++) {
            addUpload("off" + i, "1", "0");
        }
        open("myUpload", com.daltatro.ips.blockchain.ui.myupload.MyUploadListActivity.class);
        // Ten rows but fewer than ten views, so some rows start off screen while they upload.
        assertTrue(list.getChildCount() < 10);

        assertTrue(host.idleUntil(() -> ReplacementServer.get().statusUpdates().stream()
                .filter(update -> String.valueOf(update.get("fileName")).startsWith("off")).count() == 10));
        // The last row is marked in the database even though its view may never have been bound.
        assertEquals("1", column("off19", 3));
        list.scrollToPosition(9);
        // After scrolling, the last laid-out child should become off19.
        assertTrue(host.idleUntil(() -> text(list.getChildCount() - 1, R.id.activity_myupload_layout_item_name_tv).equals("off19.jpg")));
        assertEquals("上传完毕", text(list.getChildCount() - 1, R.id.activity_myupload_layout_item_state_tv));
    }

    @Test
    public void myDownloadFetchesRowsInStateZeroOrTwoWithProgressAndDropsThem() throws Exception {
        // dl-p (state "0") and dl-v (state "2") have objects. dl-x (state "2") has none. dl-r
        // (state "1") and dl-n (null) check which states are listed at all.
        byte[] picture = addDownload("dl-p", "1", "0", 20000);
        byte[] video = addDownload("dl-v", "2", "2", 1000000);
        addDownload("dl-x", "3", "2", 0);
        addDownload("dl-r", "4", "1", 0);
        addDownload("dl-n", "4", null, 0);

        open("myDownload", com.daltatro.ips.blockchain.ui.mydownload.MyDownloadActivity.class);

        // A finished download removes its row from the database.
        assertTrue(host.idleUntil(() -> column("dl-p", 20).equals("gone") && column("dl-v", 20).equals("gone")));
        assertArrayEquals(picture, Files.readAllBytes(new File(AppConstants.picturePath + "dl-p.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(AppConstants.videoPath + "dl-v.mp4").toPath()));
        assertProgressCountsUp();
        // The one whose object OSS lacks stays listed and pending; rows in other states never show.
        assertTrue(host.idleUntil(() -> list.getChildCount() == 1));
        assertEquals("dl-x.jpg", text(0, R.id.activity_myupload_layout_item_name_tv));
        // "3MB" comes from the expected length 3 set in addRow, not from the "0.04" size text the
        // upload list shows.
        assertEquals("3MB", text(0, R.id.activity_myupload_layout_item_total_tv));
        assertEquals("正在下载", text(0, R.id.activity_myupload_layout_item_state_tv));
        assertEquals(0, ((ProgressBar) list.getChildAt(0).findViewById(R.id.activity_myupload_layout_item_pb)).getProgress());
        // The three rows keep the download states they were inserted with: 2, 1 and null.
        assertEquals("2|1|null", column("dl-x", 20) + "|" + column("dl-r", 20) + "|" + column("dl-n", 20));
    }

    @Test
    public void myDownloadListsARowWithNoFolderAndDropsTwinRowsFinishedOffScreen() throws Exception {
        UploadFileEntity bare = addRow("dl-0", "4", null, "0");
        // addRow always sets a folder, so it is cleared here before saving.
        bare.setFilePath(null);
        new DBHelper(host.app).insertFile(bare);
        // Eleven rows with no objects; the two dl-far rows below share a name and both have
        // objects.
        for (int i = 1; i < 12; i++) {
            addDownload("dl-" + i, "4", "2", 0);
        }
        addDownload("dl-far", "4", "2", 20000);
        addDownload("dl-far", "4", "2", 20000);

        host.call("myDownload", "");
        org.robolectric.android.controller.ActivityController<? extends Activity> launch = Robolectric.buildActivity(
                com.daltatro.ips.blockchain.ui.mydownload.MyDownloadActivity.class, host.nextStartedIntent()).create();
        // Each twin row fetches the object for both, so four fetches end.
        List<String> saved = new CopyOnWriteArrayList<>();
        // Captured after create and before start, as in open; the wrapper counts each finished
        // save by name and then forwards it.
        CallbackUtils.OnUploadSuccessListener shown = CallbackUtils.uploadSuccessListener;
        CallbackUtils.setOnUploadSuccessListener(name -> { saved.add(name); shown.onUploadSuccess(name); });
        list = launch.start().postCreate(null).resume().visible().get().findViewById(R.id.activity_myupload_layout_list_rv);

        // 12 items remain: dl-0 plus dl-1 to dl-11, with both dl-far rows dropped.
        assertTrue(host.idleUntil(() -> saved.size() == 4 && list.getAdapter().getItemCount() == 12));
        // dl-0 still holds its inserted state "0", and no dl-far row remains.
        assertEquals("0|gone", column("dl-0", 20) + "|" + column("dl-far", 20));
    }

    @Test
    public void myUploadSelectsTappedRowsAndDeletesThemOnlyWhenConfirmed() throws Exception {
        for (String name : new String[]{"ed-1", "ed-2", "ed-3"}) {
            // Type "4" rows in upload state "1" are listed but not uploaded, so they stay put
            // while editing.
            new DBHelper(host.app).insertFile(addRow(name, "4", "1", null));
        }
        Activity screen = open("myUpload", com.daltatro.ips.blockchain.ui.myupload.MyUploadListActivity.class);
        View delete = screen.findViewById(R.id.activity_myupload_layout_delete_tv);
        View bottomBar = screen.findViewById(R.id.activity_myupload_layout_ll);

        // The editor button switches rows to checkbox mode and shows the bottom bar.
        screen.findViewById(R.id.activity_myupload_layout_editor_tv).performClick();
        assertTrue(host.idleUntil(() -> list.getChildAt(0).findViewById(R.id.activity_myupload_layout_item_cb).isShown()));
        assertTrue(bottomBar.isShown());
        // With nothing selected, delete opens no dialog and stays disabled.
        delete.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(delete.isEnabled());
        for (int row : new int[]{0, 2}) {
            list.getChildAt(row).performClick();
            // Idling after each tap lets that click's handling finish before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(delete.isEnabled());

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the dialog leaves all three rows in the list and in the database.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.idleUntil(() -> !dialog.isShowing()));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("ed-1", column("ed-1", 1));

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.idleUntil(() -> list.getChildCount() == 1));
        assertEquals("ed-2.m4a", text(0, R.id.activity_myupload_layout_item_name_tv));
        // Only the untapped middle row survives.
        assertEquals("gone|ed-2|gone", column("ed-1", 1) + "|" + column("ed-2", 1) + "|" + column("ed-3", 1));
        // The bottom bar hides once the deletion is done.
        assertFalse(bottomBar.isShown());
        screen.findViewById(R.id.activity_myupload_layout_back_iv).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void myDownloadSelectAllThenDeleteEmptiesTheListAndTheDatabase() throws Exception {
        addDownload("sa-1", "4", "2", 0);
        addDownload("sa-2", "4", "2", 0);
        Activity screen = open("myDownload", com.daltatro.ips.blockchain.ui.mydownload.MyDownloadActivity.class);
        TextView selectAll = screen.findViewById(R.id.activity_myupload_layout_selectall_tv);
        TextView delete = screen.findViewById(R.id.activity_myupload_layout_delete_tv);

        screen.findViewById(R.id.activity_myupload_layout_editor_tv).performClick();
        // Select all toggles its label between the two texts; the second tap deselects everything
        // and disables delete, and the third selects both rows again.
        selectAll.performClick();
        assertEquals("取消全选", selectAll.getText().toString());
        selectAll.performClick();
        assertEquals("全选", selectAll.getText().toString());
        assertFalse(delete.isEnabled());
        selectAll.performClick();
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.idleUntil(() -> list.getChildCount() == 0));
        // Both rows are removed from the database, not only from the list.
        assertEquals("gone|gone", column("sa-1", 1) + "|" + column("sa-2", 1));
        assertFalse(screen.findViewById(R.id.activity_myupload_layout_ll).isShown());
        screen.findViewById(R.id.activity_myupload_layout_back_iv).performClick();
        assertTrue(screen.isFinishing());
    }
}
