/*
 * Shows the download list and drives its downloads. loadData reads database rows whose download
 * state (column 20) is non-null and not "1", and gives them to the adapter. After layout, it
 * starts a storage download for each row still in state "0" or "2". Progress arrives through
 * CallbackUtils in onUploadSize, which updates the matching row's bar; on completion it marks the
 * row "1" and removes the entry from both the list and the database. An edit mode lets the user
 * select entries and delete them from the list and the database. Selection is tracked by each
 * entity's select flag together with selectedCount and allSelected.
 */
package com.daltatro.ips.blockchain.ui.mydownload;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.mydownload.adapter.MyDownloadListAdapter;
import com.daltatro.ips.blockchain.ui.myupload.adapter.MyUploadListAdapter;
import com.daltatro.ips.blockchain.ui.record.base.BaseActivity;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.daltatro.ips.blockchain.ui.util.FileUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadActivity extends BaseActivity  implements View.OnClickListener, MyDownloadListAdapter.OnItemClickListener, MyUploadListAdapter.OnItemClickListener ,
        CallbackUtils.OnUploadSizeListener, CallbackUtils.OnUploadSuccessListener{


    private RecyclerView recyclerView;
    private MyDownloadListAdapter adapter;
    private DBHelper dbHelper;
    private TextView editorTv,selectAllTv,deleteTv;
    /**
     * 0 is the normal list and 1 is selection mode; the value is mirrored into editing and passed
     * to adapter.setSelectMode.
     */
    private int editMode = 0;
    private LinearLayout bottomLayout;
    /**
     * Decides which way the select-all button goes next; cleared as soon as any single entry is
     * deselected.
     */
    private boolean allSelected = false;
    private List<UploadFileEntity> fileList;
    /**
     * A copy of the list as it was at load. Entries later removed from the adapter's list stay
     * here, so a download's index keeps pointing at the same entity.
     */
    private List<UploadFileEntity> startedList;
    /**
     * Kept open only so onDestroy can close it; the list itself is read through queryRaw and
     * queryByFileName.
     */
    private Cursor cursor;
    private boolean editing = false;
    /**
     * Number of entities whose select flag is set; updateDeleteButton enables delete only while it
     * is nonzero.
     */
    private int selectedCount = 0;
    private ImageView backIv;
    /**
     * Last byte count reported by onUploadSize.
     */
    private long uploadedSize;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_mydownload_layout);
        // dbHelper must exist before initData, because loadData queries it.
        dbHelper = new DBHelper(this);
        cursor = dbHelper.queryAll();
    }

    @Override
    protected void initData() {
        // Both steps must finish before setListeners runs, because setListeners dereferences the
        // adapter that loadData creates. loadData also needs recyclerView from findViews.
        findViews();
        loadData();
    }

    @Override
    protected void initListeners() {
        setListeners();

    }

    /**
     * Looks up the list and edit-bar views and sets up the list as a vertical layout with row
     * dividers.
     */
    private void findViews() {
        recyclerView = findViewById(R.id.activity_myupload_layout_list_rv);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        editorTv = findViewById(R.id.activity_myupload_layout_editor_tv);
        bottomLayout = findViewById(R.id.activity_myupload_layout_ll);
        selectAllTv = findViewById(R.id.activity_myupload_layout_selectall_tv);
        deleteTv = findViewById(R.id.activity_myupload_layout_delete_tv);
        backIv = findViewById(R.id.activity_myupload_layout_back_iv);
    }

    private void setListeners() {
        adapter.setOnItemClickListener(this);
        editorTv.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
        selectAllTv.setOnClickListener(this);
        CallbackUtils.setOnUploadSizeListener(this);
        backIv.setOnClickListener(this);
        CallbackUtils.setOnUploadSuccessListener(this);
    }

    /**
     * Builds the list from fixed column indexes (1 to 12 for the fields, 20 for the download
     * state), then starts the pending downloads in a posted runnable.
     */
    private void loadData() {
        fileList = new ArrayList<UploadFileEntity>();
        Cursor cursor = dbHelper.queryRaw(null);
        while(cursor.moveToNext()){
            UploadFileEntity uploadFile = new UploadFileEntity();
            uploadFile.setFileName(cursor.getString(1));
            uploadFile.setFileType(cursor.getString(2));
            uploadFile.setuFileState(cursor.getString(3));
            uploadFile.setFileSize(cursor.getString(4));
            uploadFile.setCreateTime(cursor.getString(5));
            uploadFile.setFileNote(cursor.getString(6));
            uploadFile.setBucketName(cursor.getString(7));
            uploadFile.setObjectKey(cursor.getString(8));
            uploadFile.setyFilePath(cursor.getString(9));
            uploadFile.setfUpload(cursor.getFloat(10));
            uploadFile.setfDownload(cursor.getFloat(11));
            uploadFile.setTotalExpectedEength(cursor.getLong(12));
            uploadFile.setdFileState(cursor.getString(20));
            String state = cursor.getString(20);
            // A null state or "1" excludes the row. For example, "0", "2" or any other value is
            // listed.
            if(state!=null && !state.equals("1")){
                fileList.add(uploadFile);
            }
        }
        cursor.close();
        // The adapter keeps this same list object, so removals made through adapter.getFileList()
        // also change fileList.
        adapter = new MyDownloadListAdapter(this,fileList);
        recyclerView.setAdapter(adapter);

        // The index of each name equals its position in fileList. That index is passed to
        // downloadFile and comes back in onUploadSize, which looks the entry up in startedList.
        startedList = new ArrayList<UploadFileEntity>(fileList);
        // The names are captured now, so the posted runnable walks the list as it was at load even
        // if rows are removed before it runs.
        List<String> filenames = new ArrayList<String>();
        for(int i=0;i<fileList.size();i++){
            filenames.add(fileList.get(i).getFileName());
        }

        // start downloads for entries whose download state is still 0 or 2, once the rows are laid
        // out for onUploadSize to find
        recyclerView.post(() -> {
        for(int i=0;i<filenames.size();i++){
            // A name may match several rows; each matching row in state "0" or "2" starts its own
            // download under the same index i.
            Cursor cc = dbHelper.queryByFileName(new String[]{filenames.get(i)});
            while(cc.moveToNext()){
                String name = cc.getString(1);
                String state = cc.getString(20);
                // Column 14 holds the storage folder that selects the branch below, separate from
                // the local file path in column 9.
                String path = cc.getString(14);
                if(path!=null && state!=null && (state.equals("0") || state.equals("2"))){
                    if(path!=null){
                        Uri uri = Uri.fromFile(new File(path));
                        FileUtils.getPath(this,uri);
                    }
                    // The path folder decides the object key and the extension. For example,
                    // "fileResources/video" with name "clip" fetches
                    // "fileResources/video/clip.mp4". Any other path, or none, starts nothing.
                    if(path.equals("fileResources/picture")){
                        // Each download gets its own OssUtils, always in the fixed bucket
                        // "sipcfirstbucket", and saves under the app folder for its kind. Web
                        // entries are fetched and saved as .jpg like pictures.
                        OssUtils  ossUtils = new OssUtils(this);
                        ossUtils.downloadFile(i,"sipcfirstbucket",path + "/" + name + ".jpg",AppConstants.picturePath,name + ".jpg");

                    }else if(path.equals("fileResources/video")){
                        OssUtils  ossUtils = new OssUtils(this);
                        ossUtils.downloadFile(i,"sipcfirstbucket",path + "/" + name + ".mp4",AppConstants.videoPath,name + ".mp4");

                    }else if(path.equals("fileResources/record")){
                        OssUtils  ossUtils = new OssUtils(this);
                        ossUtils.downloadFile(i,"sipcfirstbucket",path + "/" + name + ".m4a",AppConstants.recordPath,name + ".m4a");


                    }else if(path.equals("fileResources/web")){
                        OssUtils  ossUtils = new OssUtils(this);
                        ossUtils.downloadFile(i,"sipcfirstbucket",path + "/" + name + ".jpg",AppConstants.webPath,name + ".jpg");
                    }
                }
            }
            cc.close();
        }
        });
    }

    /**
     * Dispatches by view id: edit toggles selection mode, select-all and delete act on the
     * selection, and back closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.activity_myupload_layout_editor_tv:
                toggleEditMode();
                break;
            case R.id.activity_myupload_layout_selectall_tv:
                toggleSelectAll();
                break;
            case R.id.activity_myupload_layout_delete_tv:
                confirmDelete();
                break;
            case R.id.activity_myupload_layout_back_iv:
                finish();
                break;
        }
    }



    /**
     * Flips editMode between 0 and 1 and keeps editing in step. While editing, the bottom bar is
     * shown and the back button hidden, and the adapter redraws every row with or without
     * checkboxes.
     */
    private void toggleEditMode() {
        editMode = editMode == 0 ? 1 : 0;
        if(editMode == 1){
            editorTv.setText("取消");
            bottomLayout.setVisibility(View.VISIBLE);
            backIv.setVisibility(View.GONE);
            editing = true;
        }else{
            editorTv.setText("编辑");
            bottomLayout.setVisibility(View.GONE);
            backIv.setVisibility(View.VISIBLE);
            editing = false;
        }
        adapter.setSelectMode(editMode);
    }

    @Override
    public void onItemClickListener(int position, List<UploadFileEntity> fileList) {
        // Outside edit mode a tap does nothing.
        if(editing){
            UploadFileEntity entity = fileList.get(position);
            if(!entity.isSelect()){
                selectedCount++;
                entity.setSelect(true);
                // For example, with 3 rows and 2 already selected, selecting the third makes
                // selectedCount 3, which equals the size, so allSelected becomes true and the
                // button label switches.
                if(selectedCount ==fileList.size()){
                    allSelected = true;
                    selectAllTv.setText("取消全选");
                }
            }else{
                entity.setSelect(false);
                selectedCount--;
                allSelected = false;
                selectAllTv.setText("全选");
            }
            updateDeleteButton(selectedCount);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets or clears every entity's select flag and makes selectedCount match. On an empty list
     * the count becomes 0, so updateDeleteButton disables delete even though allSelected turns
     * true.
     */
    private void toggleSelectAll() {
        if(adapter==null){
            return;
        }
        if(!allSelected){
            for(int i=0;i<adapter.getFileList().size();i++){
                adapter.getFileList().get(i).setSelect(true);
            }
            selectedCount = adapter.getFileList().size();
            deleteTv.setEnabled(true);

            selectAllTv.setText("取消全选");
            allSelected = true;
        }else{
            for(int i=0;i<adapter.getFileList().size();i++){
                adapter.getFileList().get(i).setSelect(false);
            }
            selectedCount = 0;
            deleteTv.setEnabled(false);
            selectAllTv.setText("全选");
            allSelected = false;
        }
        adapter.notifyDataSetChanged();
        updateDeleteButton(selectedCount);
    }

    /**
     * With nothing selected it only disables delete. Otherwise it asks for confirmation, and on
     * yes it removes each selected entity from the list and deletes its database rows by name.
     */
    private void confirmDelete(){
        if(selectedCount==0){
            deleteTv.setEnabled(false);
            return;
        }
        new AlertDialog.Builder(this).setTitle("提示").setMessage("是否确认删除").setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Walks from the end so that removing an entity does not shift the indexes still
                // to be visited. For example, in [a, b, c] with a and c selected, i=3 removes c,
                // i=2 keeps b and i=1 removes a.
                for(int i=adapter.getFileList().size();i>0;i--){
                    UploadFileEntity entity = adapter.getFileList().get(i-1);
                    if(entity.isSelect()){
                        adapter.getFileList().remove(entity);
                        selectedCount--;
                        String name = entity.getFileName();
                        dbHelper.deleteByFileName(name);
                        // Once any selected entry is removed, the screen leaves edit mode and the
                        // adapter hides its checkboxes.
                        editorTv.setText("编辑");
                        bottomLayout.setVisibility(View.GONE);
                        backIv.setVisibility(View.VISIBLE);
                        editing = false;
                        editMode = 0;
                        adapter.setSelectMode(0);
                    }
                }
                // Reset after the loop, so a later selection starts from zero whatever the
                // decrements reached.
                selectedCount = 0;
                updateDeleteButton(selectedCount);
                if(adapter.getFileList().size()==0){
                    bottomLayout.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Delete is enabled exactly when count is nonzero.
     */
    private void updateDeleteButton(int count){
        if(count==0){
            deleteTv.setEnabled(false);
        }else{
            deleteTv.setEnabled(true);
        }
    }

    @Override
    public void onUploadSize(final int positon, long upload, long total) {
        if(positon==-1){
            return;
        }
        // Finished entries leave the list, so the entry's row may be lower than its index. An
        // entry deleted meanwhile has no row, and a row scrolled off screen has no view.
        int row = adapter.getFileList().indexOf(startedList.get(positon));
        if(row==-1){
            return;
        }
        View view = recyclerView.getLayoutManager().findViewByPosition(row);
        if(view!=null){
            ProgressBar progressBar = view.findViewById(R.id.activity_myupload_layout_item_pb);
            // Both byte counts get the same int cast, so the bar's ratio holds for sizes within
            // int range.
            progressBar.setMax((int)total);
            progressBar.setProgress((int)upload);
        }
        uploadedSize = upload;
        // A download counts as complete only when upload equals total. The database update below
        // runs even when the row has no view.
        if(upload == total){
            if(view!=null){
                final TextView stateTv = view.findViewById(R.id.activity_myupload_layout_item_state_tv);
                final ImageView stateIv = view.findViewById(R.id.activity_myupload_layout_item_state_iv);
                // The labels are set through runOnUiThread so the change is made on the UI thread.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stateTv.setText("下载完毕");
                        stateIv.setImageResource(R.drawable.zyl_icon_completed);
                    }
                });
            }
            // The entry's name is the database key: the row shown as "clip.mp4" is "clip".
            dbHelper.updateUploadState(adapter.getFileList().get(row).getFileName(), "1",upload);

            // Removing the finished entry here drops its row and its database records. startedList
            // still holds it, so any later callback for this index finds indexOf -1 and returns
            // early.
            UploadFileEntity entity = adapter.getFileList().get(row);
            adapter.getFileList().remove(entity);
            String name = entity.getFileName();
            dbHelper.deleteByFileName(name);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onUploadSuccess(String fileName) {
        dbHelper.updateDownloadState(fileName.substring(0, fileName.indexOf(".")), "1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cursor.close();
    }
}
