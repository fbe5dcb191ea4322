/*
 * Lists the upload records stored through DBHelper and starts uploading each record whose state is
 * "0". The user can also select rows and delete them. Progress and success come back through the
 * listeners set on CallbackUtils. onUploadSize draws each row's progress and marks a finished row
 * "1" on its entity and in the database, and onUploadSuccess posts the new state as JSON to the
 * server. An edit mode shows a bottom bar where selectAll and deleteSelected work on the adapter's
 * list, with selectedCount and allSelected kept in step on every click.
 */
package com.daltatro.ips.blockchain.ui.myupload;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.myupload.adapter.MyUploadListAdapter;
import com.daltatro.ips.blockchain.ui.okhttp.CallBackUtil;
import com.daltatro.ips.blockchain.ui.okhttp.OkhttpUtil;
import com.daltatro.ips.blockchain.ui.record.base.BaseActivity;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.daltatro.ips.blockchain.ui.util.FileUtils;
import com.daltatro.ips.blockchain.ui.util.MyThumbnailUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 上传列表
 */
public class MyUploadListActivity extends BaseActivity implements View.OnClickListener, MyUploadListAdapter
        .OnItemClickListener, CallbackUtils.OnUploadSizeListener, CallbackUtils.OnUploadSuccessListener {
    private RecyclerView recyclerView;
    private MyUploadListAdapter adapter;
    private TextView editorText;
    private TextView selectAllText;
    private TextView deleteText;
    private LinearLayout bottomBar;
    private ImageView backIv;
    /**
     * 0 is normal mode and 1 is edit mode. toggleEditMode flips it and keeps editing equal to
     * editMode == 1, and a confirmed delete resets both.
     */
    private int editMode = 0; // 编辑,正常模式
    private boolean allSelected = false; // 全选模块
    private boolean editing = false; //编辑状态,用来判断点击item和多选框事件
    /**
     * Must equal the number of entities whose isSelect is true. Row clicks, selectAll and
     * deleteSelected each adjust it, and updateDeleteButton enables deletion only while it is
     * nonzero.
     */
    private int selectedCount = 0; // 选中的数量
    private List<UploadFileEntity> entities;
    private DBHelper dbHelper;
    /**
     * Opened in initViews and closed only in onDestroy. loadUploadList reads through cursors of
     * its own instead.
     */
    private Cursor cursor;
    /**
     * Written on each progress report for a row that is currently on screen.
     */
    private long uploadedBytes; // 最近一次上报的已上传字节数
    /**
     * Ends as the column-1 name of the last row read, including rows later skipped for a null
     * state.
     */
    private String lastFileName;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_myupload_layout);
        dbHelper = new DBHelper(this);
        cursor = dbHelper.queryAll(); // 游标
    }

    @Override
    protected void initData() {

        findViews();
        loadUploadList();
    }

    @Override
    protected void initListeners() {
        // bindListeners sets a listener on the adapter built in loadUploadList, so it depends on
        // initData having run first.
        bindListeners();
    }


    private void findViews() {
        // RecyclerView
        recyclerView = findViewById(R.id.activity_myupload_layout_list_rv);
        // A vertical list with a divider between rows. Its row positions are the ones onUploadSize
        // looks up.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        editorText = findViewById(R.id.activity_myupload_layout_editor_tv);
        bottomBar = findViewById(R.id.activity_myupload_layout_ll);
        selectAllText = findViewById(R.id.activity_myupload_layout_selectall_tv);
        deleteText = findViewById(R.id.activity_myupload_layout_delete_tv);
        backIv = findViewById(R.id.activity_myupload_layout_back_iv);
    }

    private void bindListeners() {
        adapter.setOnItemClickListener(this);
        editorText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        // The listeners are registered statically on CallbackUtils, so reports from the uploads
        // started in loadUploadList arrive at this activity.
        CallbackUtils.setOnUploadSizeListener(this); // 文件上传的进度监听
        backIv.setOnClickListener(this);
        CallbackUtils.setOnUploadSuccessListener(this);
    }

    private void loadUploadList() {
        entities = new ArrayList<>();
        // Columns are read by index (1 name, 3 upload state, 9 local path, 12 expected length), so
        // this mapping must match the table layout DBHelper uses.
        Cursor cursor = dbHelper.queryRaw(null);
        while (cursor.moveToNext()) {
            UploadFileEntity entity = new UploadFileEntity();
            entity.setFileName(cursor.getString(1));
            entity.setFileType(cursor.getString(2));
            entity.setuFileState(cursor.getString(3));
            entity.setFileSize(cursor.getString(4));
            entity.setCreateTime(cursor.getString(5));
            entity.setFileNote(cursor.getString(6));
            entity.setBucketName(cursor.getString(7));
            entity.setObjectKey(cursor.getString(8));
            entity.setyFilePath(cursor.getString(9));
            entity.setfUpload(cursor.getFloat(10));
            entity.setfDownload(cursor.getFloat(11));
            entity.setTotalExpectedEength(cursor.getLong(12));
            entity.setFilePath(cursor.getString(14));

            lastFileName = cursor.getString(1); // 最近上传的文件名称
            // Rows with no state are left out of the list, though they still set lastFileName.
            if (cursor.getString(3) != null) {
                entities.add(entity);
            }

        }
        cursor.close(); // 千万不能忘记
        adapter = new MyUploadListAdapter(this, entities);

        recyclerView.setAdapter(adapter); // 设置数据
        List<String> fileNames = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) { // 先把所有的文件名存入集合，再查询条件
            fileNames.add(entities.get(i).getFileName());
        }

        // The index i is passed to uploadFile and returns as the position in onUploadSize. It
        // lines up with adapter rows only because fileNames follows the order of entities.
        // Posted to the list, so uploads start once its rows are laid out for onUploadSize to find.
        recyclerView.post(() -> {
        for (int i = 0; i < fileNames.size(); i++) { // 查询各文件名的相关信息
            // A name may match several rows, and each one in state "0" is uploaded with the same
            // index i.
            Cursor fileCursor = dbHelper.queryByFileName(new String[]{fileNames.get(i)});
            while (fileCursor.moveToNext()) {
                String fileName = fileCursor.getString(1);
                String fileState = fileCursor.getString(3);
                String filePath = fileCursor.getString(9);
                String objectKey = fileCursor.getString(14);
                // Only state "0" starts an upload. onUploadSize stores "1" once a file finishes.
                if (fileState != null && fileState.equals("0")) { // 等于0(未上传)直接上传文件
                    if (filePath != null) {
                        FileUtils.getPath(this, Uri.fromFile(new File(filePath)));
                    }
                    // 文件类型是图片
                    if (objectKey.equals("fileResources/picture")) {
                        // Object keys are the type prefix, a slash, the name and an extension, so
                        // a picture named abc goes to "fileResources/picture/abc.jpg".
                        new OssUtils(this).uploadFile(i, "your-bucket-name", objectKey + "/" + fileName + ".jpg",
                                filePath, fileName);
                    }
                    // 文件类型是视频
                    else if (objectKey.equals("fileResources/video")) {
                        // The thumbnail is built from the copy under AppConstants.videoPath, not
                        // from filePath, and is sent only if that copy exists. The video itself is
                        // uploaded either way. uploadBitmap takes no list index.
                        if (FileUtils.fileExists(AppConstants.videoPath + fileName + ".mp4")) {
                            Bitmap bitmap = MyThumbnailUtils.createVideoThumbnail(AppConstants.videoPath + fileName + ".mp4",
                                    200, 200, MediaStore.Images.Thumbnails.MICRO_KIND);
                            new OssUtils(this).uploadBitmap("your-bucket-name",
                                    objectKey + "/" + fileName + "_thumbnail.jpg", bitmap, fileName);
                        }
                        new OssUtils(this).uploadFile(i, "your-bucket-name", objectKey + "/" + fileName + ".mp4",
                                filePath, fileName);
                    }
                    // 文件类型是录音
                    else if (objectKey.equals("fileResources/record")) {
                        new OssUtils(this).uploadFile(i, "your-bucket-name", objectKey + "/" + fileName + ".m4a",
                                filePath, fileName);
                    }
                    // 文件类型是网页
                    else if (objectKey.equals("fileResources/web")) {
                        // Web records first send a thumbnail of the image under
                        // AppConstants.webPath when that file exists, then upload the file at
                        // filePath as a .jpg.
                        if (FileUtils.fileExists(AppConstants.webPath + fileName + ".jpg")) {
                            Bitmap bitmap = MyThumbnailUtils.createImageThumbnail(AppConstants.webPath +
                                            fileName + ".jpg",
                                    200, 200);
                            new OssUtils(this).uploadBitmap("your-bucket-name", objectKey + "/" + fileName + "_thumbnail.jpg", bitmap, fileName);
                        }
                        new OssUtils(this).uploadFile(i, "your-bucket-name", objectKey + "/" + fileName + ".jpg",
                                filePath, fileName);
                    }
                }
            }
            fileCursor.close();
        }
        });

    }

    @Override
    public void onClick(View v) {
        // Dispatches the four views bound in bindListeners. Any other id falls through with no
        // effect.
        switch (v.getId()) {
            case R.id.activity_myupload_layout_back_iv: // 返回
                finish();
                break;
            case R.id.activity_myupload_layout_selectall_tv: // 全选按钮
                selectAll();
                break;
            case R.id.activity_myupload_layout_editor_tv: // 编辑按钮
                toggleEditMode();
                break;
            case R.id.activity_myupload_layout_delete_tv: // 删除按钮
                deleteSelected();
                break;
        }
    }

    private void toggleEditMode() {
        editMode = (editMode == 0)
                ? 1
                : 0;
        // 获取是否是编辑模式
        if (editMode == 1) {
            // Edit mode hides the back arrow and shows the delete bar. Setting editing makes
            // onItemClickListener treat taps as selections only in this mode.
            editorText.setText("取消");
            bottomBar.setVisibility(View.VISIBLE); // 显示底部编辑导航栏
            backIv.setVisibility(View.GONE); // 返回键不显示
            editing = true; // 可以操作编辑
        } else {
            editorText.setText("编辑");
            bottomBar.setVisibility(View.GONE);
            backIv.setVisibility(View.VISIBLE); // 返回键显示
            editing = false; // 停止编辑
        }
        adapter.setSelectionMode(editMode); // 设置适配器的编辑模式
    }

    /**
     * item的复选框点击
     *
     * @param position 点击的位置
     * @param list     数据列表
     */
    @Override
    public void onItemClickListener(int position, List<UploadFileEntity> list) {
        // 判断是否在编辑模式
        if (editing) { // true
            // Toggles the tapped entity and keeps selectedCount in step. With 3 rows, selecting
            // the third raises the count to 3, which equals the list size, so the button switches
            // to cancelling the full selection.
            UploadFileEntity entity = list.get(position);
            // 判断点击了哪一个文件
            boolean isSelect = entity.isSelect();
            // 根据点击获取是否选中
            if (!isSelect) { // 返回false(未被选中)
                selectedCount++; // 点击++,判读是否全部选中
                entity.setSelect(true);
                if (selectedCount == list.size()) { // 当前选中的条目和列表的大小相当。说明已经全选中
                    allSelected = true;
                    selectAllText.setText("取消全选");
                }
            } else {
                // Any deselect means not every row is selected, so allSelected is cleared without
                // recounting.
                entity.setSelect(false); // 如果是选中，那么就应该改为不选中
                selectedCount--;
                allSelected = false; // 判断是否全选中
                selectAllText.setText("全选");
            }
            updateDeleteButton(selectedCount);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 全选或取消全选
     */
    private void selectAll() {
        // There is nothing to select before loadUploadList has built the adapter.
        if (adapter == null) return;

        // Flips between all and none. The count is set straight to the list size or to 0 rather
        // than counted.
        if (!allSelected) { // 如果全选按钮不再选中或者为  false,
            for (int i = 0, len = adapter.getFileList().size(); i < len; i++) { // 遍历所有条目被选中
                adapter.getFileList().get(i).setSelect(true);
            }
            selectedCount = adapter.getFileList().size(); // 已经选择中的数量为数据源大小
            deleteText.setEnabled(true); // 删除按钮可以点击
            selectAllText.setText("取消全选");
            allSelected = true; // 标记为已全选
        } else {
            for (int i = 0, len = adapter.getFileList().size(); i < len; i++) { // 遍历所有条目都不被选中
                adapter.getFileList().get(i).setSelect(false);
            }
            selectedCount = 0;// 选择条目数变为0
            deleteText.setEnabled(false); // 删除按钮不可点击
            selectAllText.setText("全选");
            allSelected = false; // 全选按钮恢复原样
        }
        adapter.notifyDataSetChanged();
        updateDeleteButton(selectedCount);
    }

    /**
     * 删除选中的item
     */
    private void deleteSelected() {
        // With nothing selected no dialog opens, and the delete button is only disabled.
        if (selectedCount == 0) {
            deleteText.setEnabled(false);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("是否确认删除")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 通知数据源删除，集合不能在遍历的过程中进行删除。可以逆序或者用迭代器
                        for (int i = adapter.getFileList().size(); i > 0; i--) { //从正数开始，倒着来
                            UploadFileEntity entity = adapter.getFileList().get(i - 1);
                            if (entity.isSelect()) { // 如果条目被选中
                                adapter.getFileList().remove(entity);  // 在集合中移除
                                selectedCount--; // 选中数量-1
                                String fileName = entity.getFileName();
                                // The entry is removed from the list and its database record by
                                // file name.
                                dbHelper.deleteByFileName(fileName); // 删除数据库对应的数据
                                // 删除完毕后变成正常状态，状态全部改变
                                editorText.setText("编辑");
                                bottomBar.setVisibility(View.GONE);
                                backIv.setVisibility(View.VISIBLE);
                                editing = false;
                                editMode = 0;
                                allSelected = false;
                                selectAllText.setText("全选");
                                adapter.setSelectionMode(0);
                            }
                        }
                        // Set to 0 after the loop whatever its decrements left, since no selected
                        // entity remains.
                        selectedCount = 0;// 因为选中的条目已经移除，所以选中数量为0
                        updateDeleteButton(selectedCount); // 数量为0，删除按钮不可点
                        if (adapter.getFileList().size() == 0) { // 设置底部编辑栏状态
                            bottomBar.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged(); // 删除完毕，通知更新
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }


    /**
     * 根据当前点击的选择数判断是否能点击删除按钮
     *
     * @param selectedCount 当前选中的数量
     */
    private void updateDeleteButton(int selectedCount) {
        if (selectedCount != 0) {
            deleteText.setEnabled(true);
        } else {
            deleteText.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor opened in initViews. The cursors in loadUploadList are closed where
        // they are read.
        cursor.close();
    }

    /**
     * Receives upload progress for the list row at position. A finished upload is recognised when
     * uploadedSize equals fileSize. The row then shows its completed state, and the record is
     * stored with state "1" and the uploaded byte count.
     */
    @Override
    public void onUploadSize(final int position, long uploadedSize, long fileSize) {
        // -1 means the upload has no list row to update, and rows deleted since leave positions
        // past the list's end.
        if (position != -1 && position < entities.size()) {
            View child = recyclerView.getLayoutManager().findViewByPosition(position);
            // A row scrolled off screen has no view: its state is stored and kept on its entity,
            // which the adapter shows when it binds the row again.
            if (child == null) {
                if (uploadedSize == fileSize) {
                    entities.get(position).setuFileState("1");
                    dbHelper.updateUploadState(entities.get(position).getFileName(), "1", uploadedSize);
                }
                return;
            }
            ProgressBar pb = child.findViewById(R.id.activity_myupload_layout_item_pb);
            // Both sizes are cast to int because the progress bar's range is an int.
            pb.setMax((int) fileSize);
            pb.setProgress((int) uploadedSize);
            uploadedBytes = uploadedSize;
            if (uploadedSize == fileSize) {
                final TextView uploadState = child.findViewById(R.id.activity_myupload_layout_item_state_tv);
                final ImageView uploadAction = child.findViewById(R.id.activity_myupload_layout_item_state_iv);
                // The text and icon changes are posted with runOnUiThread, so they run on the main
                // thread whatever thread reports progress.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadState.setText("上传完毕");
                        uploadAction.setImageResource(R.drawable.zyl_icon_completed);
                    }
                });
                TextView nameText = child.findViewById(R.id.activity_myupload_layout_item_name_tv);
                // The database key is the shown name up to its first dot, so "abc.m4a" becomes
                // "abc".
                String fileName = nameText.getText().toString();
                fileName = fileName.substring(0, fileName.indexOf("."));
                entities.get(position).setuFileState("1");
                dbHelper.updateUploadState(fileName, "1", uploadedSize); // 更新状态为上传完毕
            }
        }
    }

    /**
     * 上传文件成功后，调用此方法，通知服务器更新数据库中状态。
     *
     * @param fileName 文件名
     */
    @Override
    public void onUploadSuccess(String fileName) {
        // Gson builds the body from UploadEntity's field names, as
        // {"uuid":…,"state":"1","fileName":name + ".jpg"}. ".jpg" is appended for every file type,
        // and the uuid is read from shared preferences under "uuid".
        UploadEntity entity = new UploadEntity();
        entity.setUuid(SharedPreferenceUtil.getString(this, "uuid"));
        entity.setState("1");
        entity.setFileName(fileName + ".jpg");
        String param = new Gson().toJson(entity);
        // Failures are ignored and a success only logs the response, so nothing here changes the
        // local database.
        OkhttpUtil.postJson("https://upload-server.example:10086/ips/evid/updateEvidStatus", param, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onSuccess(String response) {
                Log.i("UploadList", response);
            }
        });
    }

    /**
     * Only filled in and then serialized by Gson, which reads the private fields directly, so no
     * getters are needed.
     */
    class UploadEntity {
        private String uuid;
        private String state;
        private String fileName;

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}
