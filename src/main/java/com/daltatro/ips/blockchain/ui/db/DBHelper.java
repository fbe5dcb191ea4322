/*
 * Manages one SQLite table of file transfer records in zyl_database.db. It creates the table when
 * the database is first created, inserts one row per uploaded file, returns rows as cursors, and
 * updates or deletes rows matched by file name. Each method obtains the helper's readable or
 * writable database itself, so construction is the only setup callers need. Callers own the
 * cursors that are returned and must close them. Every update and delete matches on file_name, so
 * rows with duplicate names change together.
 */
package com.daltatro.ips.blockchain.ui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * These instance fields are initialised in declaration order before createTableSql, so it sees
     * their values. The update methods repeat some column names as string literals, and those
     * literals must change along with any renamed field.
     */
    private String tableName = "zyl_data";
    private String fileNameColumn = "file_name";
    private String fileTypeColumn = "file_type";
    private String uFileStateColumn = "u_file_state";
    private String fileSizeColumn = "file_size";
    private String createTimeColumn = "create_time";
    private String fileNoteColumn = "file_note";
    private String updateLoadColumn = "update_load";
    private String downLoadColumn = "down_load";
    private String totalColumn = "total";
    private String bucketNameColumn = "bucket_name";
    private String objectKeyColumn = "object_key";
    private String yFilePathColumn = "y_file_path";
    private String finishedColumn = "finished";
    private String filePathColumn = "file_path";
    private String ipsPathColumn = "ips_path";
    private String thumbnailUrlColumn = "thumbnail_url";
    private String fileExtColumn = "file_ext";
    //上传和下载进度
    private String uploadProgressColumn = "upload_progress";
    private String downloadProgressColumn = "download_progress";
    //下载状态
    private String dFileStateColumn = "d_file_state";

    private final static String databaseName = "zyl_database.db";

    /**
     * onUpgrade is empty, so raising this version keeps the existing table as it is.
     */
    private final static int dbVersion = 1;

    /**
     * id is an autoincrement primary key. The columns use text, real or integer affinity as
     * listed, and SQLite converts the stored values to match.
     */
    private final String createTableSql =
            "create table " + tableName + "(id integer primary key autoincrement, " + fileNameColumn + " text, " + fileTypeColumn + " text, " + uFileStateColumn + " text" +
            ", " + fileSizeColumn + " text, " + createTimeColumn + " text, " + fileNoteColumn + " text, "  + bucketNameColumn + " text, " + objectKeyColumn + " text" +
            ", " + yFilePathColumn + " text, " + updateLoadColumn + " real, " + downLoadColumn +" real, " + totalColumn + " real, " + finishedColumn + " real" + ", " + filePathColumn + " text, " +ipsPathColumn+" text, "
                + thumbnailUrlColumn + " text, " + fileExtColumn + " text, " + uploadProgressColumn + " integer, " + downloadProgressColumn + " integer, " + dFileStateColumn + " text )";

    public DBHelper(Context context) {
        super(context, databaseName, null, dbVersion );
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    //查询所有信息
    public Cursor queryAll(){
        SQLiteDatabase db = getReadableDatabase();
        // Passing null for every argument returns all columns and all rows with no filter or
        // order.
        return db.query(tableName,null,null,null,null,null,null);
    }

    // 插入上传的文件详情
    public long insertFile(UploadFileEntity uploadFileEntity){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(fileNameColumn,uploadFileEntity.getFileName());
        contentValues.put(fileTypeColumn,uploadFileEntity.getFileType());
        contentValues.put(uFileStateColumn,uploadFileEntity.getuFileState());
        contentValues.put(fileSizeColumn,uploadFileEntity.getFileSize());
        contentValues.put(createTimeColumn,uploadFileEntity.getCreateTime());
        contentValues.put(fileNoteColumn,uploadFileEntity.getFileNote());
        contentValues.put(bucketNameColumn,uploadFileEntity.getBucketName());
        contentValues.put(objectKeyColumn,uploadFileEntity.getObjectKey());
        contentValues.put(yFilePathColumn,uploadFileEntity.getyFilePath());
        contentValues.put(updateLoadColumn,uploadFileEntity.getfUpload());
        contentValues.put(downLoadColumn,uploadFileEntity.getfDownload());
        contentValues.put(totalColumn,uploadFileEntity.getTotalExpectedEength());
        contentValues.put(filePathColumn,uploadFileEntity.getFilePath());
        contentValues.put(ipsPathColumn,uploadFileEntity.getIpsPath());
        contentValues.put(thumbnailUrlColumn,uploadFileEntity.getThumbnailUrl());
        contentValues.put(fileExtColumn,uploadFileEntity.getFileExt());
        contentValues.put(dFileStateColumn,uploadFileEntity.getdFileState());
        // insert returns the new row id, or -1 when SQLite rejects the row.
        return db.insert(tableName,null,contentValues);
    }

    // 查询所有文件详情，参数为查询参数
    public Cursor queryRaw(String [] args){
        SQLiteDatabase db = getReadableDatabase();
        // The SQL has no ? placeholders, so only null or an empty args array binds cleanly, and
        // the rows returned match queryAll.
        return db.rawQuery("SELECT * FROM "+tableName,args);
    }

    // 根据文件名查询数据
    public Cursor queryByFileName(String[] args){
        SQLiteDatabase db = getReadableDatabase();
        // args needs exactly one element for the LIKE pattern, and callers add any % or _
        // wildcards themselves. For example, {"IMG%"} matches names starting with IMG, ignoring
        // ASCII case.
        return db.rawQuery("SELECT * FROM "+tableName+" WHERE file_name LIKE ?",args);
    }

    // 根据文件名删除数据
    public void deleteByFileName(String fileName){
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {fileName};
        // Removes every row whose file_name equals fileName exactly; when nothing matches, nothing
        // is deleted.
        db.delete(tableName,"file_name = ?",args);
    }

    //更新下载缩略图到数据库中
    public void updateThumbnail(String file_name, String thumbnail_url){
        String [] selectArgs = {file_name};
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("thumbnail_url",thumbnail_url);
        // The log message is written whatever number of rows changed, including zero.
        db.update(tableName,values,"file_name = ?",selectArgs);
        Log.i("cjw","缩略图更新数据库成功");
    }

    //更新上传进度到数据库中
    public void updateUploadProgress(String file_name, int uploadProgress){
        String [] selectArgs = {file_name};
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("upload_progress",uploadProgress);
        db.update(tableName,values,"file_name = ?",selectArgs);
        Log.i("cjw","上传进度更新数据库成功");
    }

    // 更新传输列表中的数据
    public void updateUploadState(String fileName,String uploadState,long update_load){
        String [] selectArgs = {fileName};
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("u_file_state",uploadState);
        values.put("update_load",update_load);
        // count is the number of rows sharing fileName. update_load is a real column, so a long
        // such as 1024 is stored as 1024.0.
        int count = db.update(tableName,values,"file_name = ?",selectArgs);
        Log.i("test",count+"");
    }

    // 更新传输列表中的数据
    public void updateDownloadState(String fileName,String downloadState){
        String [] selectArgs = {fileName};
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("d_file_state",downloadState);
        // Only d_file_state changes, and the upload fields of the same rows stay as they were.
        int count = db.update(tableName,values,"file_name = ?",selectArgs);
        Log.i("test",count+"");
    }
}
