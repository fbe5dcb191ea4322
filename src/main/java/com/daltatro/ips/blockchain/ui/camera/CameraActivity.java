/*
 * Takes a photo under a server-issued file name and then runs one of two flows, chosen by the
 * "type" intent extra. The shutter first fetches a name, then captures the picture under it. For
 * type 1 the saved photo goes to OSS and the result is passed to a caller listener before the
 * screen closes. For other types, an 11-second confirmation panel counts down. Confirming hashes
 * the file and posts its metadata; on success the file is recorded in the local database and can
 * be uploaded, and OSS completion triggers a status-update post. fileNameEntity, progressDialog
 * and countdown carry state between these callbacks, and resetUi returns the screen to live
 * preview.
 */
package com.daltatro.ips.blockchain.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSS;
import com.google.gson.Gson;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.camera.c.widget.CameraContainer;
import com.daltatro.ips.blockchain.ui.camera.c.widget.CameraManager;
import com.daltatro.ips.blockchain.ui.camera.c.widget.ISavePicCallback;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.FileNameEntity;
import com.daltatro.ips.blockchain.ui.entity.ToUploadCureInfoEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadCureInfoEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.okhttp.CallBackUtil;
import com.daltatro.ips.blockchain.ui.okhttp.OkhttpUtil;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.daltatro.ips.blockchain.ui.util.FileSizeUtils;
import com.daltatro.ips.blockchain.ui.util.FileUtils;
import com.daltatro.ips.blockchain.ui.util.GuHuaUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;
import com.daltatro.ips.blockchain.ui.util.PermissionUtils;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;

/**
 * Acts as its own callback target for picture saving (ISavePicCallback) and for the save and
 * upload notifications routed through CallbackUtils.
 */
public class CameraActivity extends Activity implements ISavePicCallback, CallbackUtils.OnPhotoSaveSuccessListener, CallbackUtils.OnUploadSuccessListener {
    private CameraContainer cameraContainer;
    private CameraManager cameraManager;
    private String[] lightArray = new String[]{"关闭", "看不清？打开灯光"};
    private String[] cameraArray = new String[]{"后摄像头", "前摄像头"};
    private TextView lightText;
    private ImageView pictureView, takeView, flashView;
    private TextView switchText;
    private OssUtils ossUtils;
    /**
     * Read from the "type" extra, defaulting to 0. In fetchFileName the value 1 selects the
     * direct-upload branch and anything else selects the confirmation panel; onPhotoSaveSuccess
     * acts only on 1 and 2.
     */
    private int cameraType;

    /**
     * Reassigned by several flows, so dismiss() always closes whichever dialog was created most
     * recently.
     */
    private AlertDialog progressDialog;
    private DBHelper dbHelper;
    /**
     * Opened in onCreate and closed in onDestroy, so it lives as long as the activity.
     */
    private Cursor cursor;
    private GuHuaUtils guHuaUtils;
    private LinearLayout guHuaLayout;
    /**
     * Replaced on every successful name fetch. All later callbacks build paths from it, so a
     * second shutter press before a flow ends changes the file they act on.
     */
    private FileNameEntity fileNameEntity;
    private Chronometer timer;
    private RelativeLayout photoLayout;
    private boolean uploading;
    //请求从系统相册中获取照片
    private int REQUEST_IMAGE = 2;

    private ToUploadCureInfoEntity toUploadEntity = new ToUploadCureInfoEntity();
    /**
     * Starts at 11 so that the first tick shows "10s". Every exit from the panel (cancel, expiry,
     * confirm, reset) puts it back to 11 for the next capture.
     */
    private int countdown = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        dbHelper = new DBHelper(this);
        cursor = dbHelper.queryAll();
        guHuaUtils = new GuHuaUtils();
        ossUtils = new OssUtils(this);
        cameraType = getIntent().getIntExtra("type", 0);
        cameraManager = CameraManager.getInstance(this);
        // Views must be looked up before they are bound to the camera manager and before listeners
        // are attached below.
        initViews();
        cameraManager.bindOptionViews(lightText, switchText, null, null);
        setClickListeners();
        // Runs last because camera initialisation happens only inside the grant callback.
        checkPermissions();
    }

    private void initViews() {
        cameraContainer = findViewById(R.id.camera_container);
        lightText = findViewById(R.id.camera_tv_light);
        pictureView = findViewById(R.id.camera_iv_picture);
        switchText = findViewById(R.id.camera_tv_switch);
        takeView = findViewById(R.id.camera_iv_take);
        flashView = findViewById(R.id.activity_camera_layout_flash_iv);
        guHuaLayout = findViewById(R.id.activity_camera_layout_guhua_ll);
        timer = findViewById(R.id.activity_camera_layout_chronomter);
        photoLayout = findViewById(R.id.ll_photo_layout);
    }

    private void setClickListeners() {
        takeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchFileName();
            }
        });
        switchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraContainer.switchCamera();
            }
        });
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                再去调用系统图库
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                //打开图库
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });

        flashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraContainer.switchFlashMode();
            }
        });
        // Registers this activity with CallbackUtils, so save-success and upload-success events
        // arrive at onPhotoSaveSuccess and onUploadSuccess.
        CallbackUtils.setOnPhotoSaveSuccessListener(this);
        CallbackUtils.setOnUploadSuccessListener(this);

    }

    private void checkPermissions() {
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionListener() {
            @Override
            public void onGranted(Context context) {
                // The camera container is initialised only once both storage and camera
                // permissions are granted.
                cameraContainer.init(CameraActivity.this);
            }

            @Override
            public void onDenied(Context context) {
                // The app settings screen opens only when both groups are permanently denied. In
                // every denial case the user sees a toast and the activity finishes.
                if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.CAMERA) && AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE)) {
                    AndPermission.with(context).runtime().setting().start();
                }
                Toast.makeText(context, context.getString(R.string.permission_camra_storage), Toast.LENGTH_SHORT).show();
                finish();
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//相册获取照片回调
        if (resultCode == RESULT_OK) {
            try {
                data.getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void saveComplete(String filePath) {
        // Freezes the preview once the picture is saved. Each path that leaves the confirmation
        // panel restarts it.
        cameraContainer.stopPreview();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The container is null-checked because callbacks can arrive before or after views are set
        // up.
        if (cameraContainer != null) {
            cameraContainer.startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview runs only while the activity is in the foreground and resumes in onResume.
        if (cameraContainer != null) {
            cameraContainer.stopPreview();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and the container, then closes the cursor opened in onCreate.
        cameraManager.releaseCamera();
        cameraContainer.release();
        cursor.close();
    }

    /**
     * Asks the server for a file name before any capture. A network failure, a null response or a
     * response without data ends here with no picture taken.
     */
    private void fetchFileName() {
        OkhttpUtil.okHttpGet("https://ips.example:10086/ips/cure/getFileName", null, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("init", "123");
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    fileNameEntity = new Gson().fromJson(response, FileNameEntity.class);
                    if (fileNameEntity.getData() == null) {
                        return;
                    }
                    // Type 1 shows an "uploading" dialog and captures in mode 1. The upload itself
                    // starts from onPhotoSaveSuccess once the file is saved.
                    if (cameraType == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("上传中");
                        progressDialog = builder.create();
                        progressDialog.show();
                        // The name is appended directly to picturePath to form file paths, so only
                        // a bare name with no directory parts is accepted.
                        if (isPlainFileName(fileNameEntity.getData().getFileName())) {
                            uploading = cameraContainer.takePicture(1, fileNameEntity.getData().getFileName(), CameraActivity.this);
                        }
                    } else {
                        // For other types the capture runs in mode 2, the photo controls are
                        // hidden and the confirmation panel is shown.
                        if (isPlainFileName(fileNameEntity.getData().getFileName())) {
                            cameraContainer.takePicture(2, fileNameEntity.getData().getFileName(), CameraActivity.this);
                            photoLayout.setVisibility(View.GONE);
                            guHuaUtils.bindViews(guHuaLayout).setOnCancleClickListener(new GuHuaUtils.OnCancleClickListener() {
                                @Override
                                public void onCancleClick() {
                                    // Cancelling stops the countdown and restores the camera
                                    // screen. It also deletes the just-captured file so it is not
                                    // left on disk.
                                    timer.stop();
                                    countdown = 11;
                                    guHuaLayout.setVisibility(View.GONE);
                                    photoLayout.setVisibility(View.VISIBLE);
                                    if (cameraContainer != null) {
                                        cameraContainer.startPreview();
                                    }
                                    FileUtils.deleteFile(AppConstants.picturePath + fileNameEntity.getData().getFileName() + ".jpg");
                                }
                            }).setOnConfirmClickListener(new GuHuaUtils.OnConfirmClickListener() {
                                @Override
                                public void onConfirmClick() {
                                    // The progress dialog is not cancelable, so the user cannot
                                    // leave it while the hash and metadata post are in flight.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
                                    builder.setTitle("提示");
                                    builder.setMessage("固化中，请稍后");
                                    builder.setCancelable(false);
                                    progressDialog = builder.create();
                                    progressDialog.show();
                                    // The timer is stopped before uploading so that expiry cannot
                                    // delete the file mid-upload.
                                    timer.stop();
                                    countdown = 11;
                                    prepareUpload(fileNameEntity);
                                }
                            }).show();
                            // The Chronometer ticks about once a second. Trace: 11 becomes 10 and
                            // shows "10s"; after ten ticks countdown hits 0 and the panel closes
                            // the same way as cancel, including deleting the photo.
                            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                @Override
                                public void onChronometerTick(Chronometer chronometer) {
                                    countdown--;
                                    timer.setText(countdown + "s");
                                    if (countdown == 0) {
                                        timer.stop();
                                        countdown = 11;
                                        guHuaLayout.setVisibility(View.GONE);
                                        photoLayout.setVisibility(View.VISIBLE);
                                        if (cameraContainer != null) {
                                            cameraContainer.startPreview();
                                        }
                                        FileUtils.deleteFile(AppConstants.picturePath + fileNameEntity.getData().getFileName() + ".jpg");
                                    }
                                }
                            });
                            timer.start();
                        }
                    }
                }
            }
        });
    }

    /**
     * Accepts a name only if it is non-empty, is not "." or "..", and equals its own last path
     * segment. For example, "abc" passes, while "a/b" fails because getName() returns "b".
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && new File(name).getName().equals(name);
    }

    /**
     * Works only when external storage is mounted; otherwise the screen is reset with no post. The
     * SHA-256 of the saved file goes into the hash field. If the file is missing, the hash stays
     * null and File.length() yields 0.
     */
    private void prepareUpload(FileNameEntity fileNameEntity) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String filePath = AppConstants.picturePath + File.separator + fileNameEntity.getData().getFileName() + ".jpg";
            String fileName = fileNameEntity.getData().getFileName() + ".jpg";
            File file = new File(filePath);
            String hex = null;
            try {
                hex = FileUtils.getFileSha256(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            toUploadEntity.setHash(hex);
            toUploadEntity.setFileSize(file.length());
            toUploadEntity.setCompanyname("张三");
            toUploadEntity.setCode("123123123123123");
            toUploadEntity.setEvidType("1");
            toUploadEntity.setEvidPlace("沈阳市铁西区第一商城");
            toUploadEntity.setEvidMark("取证");
            toUploadEntity.setLon("123.112233");//经度
            toUploadEntity.setLat("45.1233");//纬度
            toUploadEntity.setName(fileName);
            SharedPreferenceUtil.getString(CameraActivity.this, "uuid");
            toUploadEntity.setUUID(SharedPreferenceUtil.getString(CameraActivity.this, "uuid"));
            Gson gson = new Gson();
            // The entity is serialised to JSON with Gson and posted as the metadata body.
            String upload = gson.toJson(toUploadEntity);
            //上传固化信息
            postCureInfo(upload, AppConstants.picturePath, fileNameEntity.getData().getFileName());
        } else {
            resetUi();
        }
    }

    /**
     * filePath here is the picture directory, not a full path. A network failure resets the
     * screen. A response without data resets the screen, shows the server's message and deletes
     * the local photo.
     */
    private void postCureInfo(String upload, final String filePath, final String fileName) {
        OkhttpUtil.postJson("https://ips.example:10086/ips/cure/uploadCureInfo", upload, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("init", "123");
                resetUi();
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    Gson gson = new Gson();
                    UploadCureInfoEntity uploadCureInfoEntity = gson.fromJson(response, UploadCureInfoEntity.class);
                    if (uploadCureInfoEntity.getData() != null) {
                        // On success, the guhua listener is notified first and the file is
                        // recorded locally before the user chooses whether to upload.
                        CallbackUtils.guhuaSuccessListener.onGuhuaSuccess();
                        saveFileRecord();
                        // The in-progress dialog is dismissed before progressDialog is reassigned
                        // below. Otherwise its reference would be lost and it could no longer be
                        // closed.
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
                        builder.setTitle("固化成功");
                        builder.setMessage("是否上传");
                        builder.setCancelable(false);
                        builder.setPositiveButton("上传", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the OSS upload and returns to live preview. The timer was
                                // already stopped at confirm, so only the layouts and countdown
                                // are reset.
                                uploadToOss();
                                dialog.dismiss();
                                guHuaLayout.setVisibility(View.GONE);
                                photoLayout.setVisibility(View.VISIBLE);
                                countdown = 11;
                                if (cameraContainer != null) {
                                    cameraContainer.startPreview();
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the upload keeps the database record and the local
                                // file and just returns to preview.
                                dialog.dismiss();
                                resetUi();
                            }
                        });
                        progressDialog = builder.create();
                        progressDialog.show();
                    } else {
                        resetUi();
                        Toast.makeText(CameraActivity.this, uploadCureInfoEntity.getResultMsg(), Toast.LENGTH_SHORT).show();
                        FileUtils.deleteFile(filePath + fileNameEntity.getData().getFileName() + ".jpg");
                    }
                }
            }
        });
    }

    /**
     * Stores a record of the local photo in the database with upload state "0". The size is
     * measured in MB, so the long cast truncates it; for example, 2.7 MB is stored as 2 in the
     * expected-length field. The creation date uses the yyyy.MM.dd pattern.
     */
    private void saveFileRecord() {
        double fileSize = FileSizeUtils.getFileSize(AppConstants.picturePath + fileNameEntity.getData().getFileName() + ".jpg", FileSizeUtils.SIZETYPE_MB);
        UploadFileEntity uploadFileEntity = new UploadFileEntity();
        uploadFileEntity.setFileName(fileNameEntity.getData().getFileName());
        uploadFileEntity.setFileType("1");
        uploadFileEntity.setuFileState("0");
        uploadFileEntity.setFileSize(String.valueOf(fileSize));
        uploadFileEntity.setCreateTime(new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
        uploadFileEntity.setFileNote("取证描述");
        uploadFileEntity.setfUpload(10.0f);
        uploadFileEntity.setfDownload(10.0f);
        uploadFileEntity.setTotalExpectedEength((long) fileSize);
        uploadFileEntity.setObjectKey(fileNameEntity.getData().getFileName() + ".jpg");
        uploadFileEntity.setyFilePath(AppConstants.picturePath + fileNameEntity.getData().getFileName() + ".jpg");
        uploadFileEntity.setFilePath("fileResources/picture");
        uploadFileEntity.setIpsPath("certificate/picture");
        uploadFileEntity.setThumbnailUrl("");
        uploadFileEntity.setFileExt("jpg");
        dbHelper.insertFile(uploadFileEntity);
    }

    /**
     * The OSS object key is "fileResources/picture/" plus the name plus ".jpg", and the source is
     * the same-named file under picturePath. Completion is reported back through onUploadSuccess.
     */
    private void uploadToOss() {
        OssUtils ossUtils = new OssUtils(CameraActivity.this);
        ossUtils.uploadFile(-1, "example-bucket", "fileResources/picture/" + fileNameEntity.getData().getFileName() + ".jpg", AppConstants.picturePath + fileNameEntity.getData().getFileName() + ".jpg", fileNameEntity.getData().getFileName());
    }

    @Override
    public void saveFailure(String errorMsg) {

    }

    @Override
    public void onPhotoSaveSuccess() {
        // Chooses the OSS folder by cameraType. Values other than 1 and 2 do nothing here.
        switch (cameraType) {
            case 1:
                uploadPicture("fileResources/headPicture/");
                break;
            case 2:
                uploadPicture("fileResources/feedBackPicture/");
                break;
        }
    }

    // 上传头像或意见反馈图片，完成后交给调用方的监听并关闭页面
    private void uploadPicture(String folder) {
        // The dismiss listener is registered before the upload starts, so it is already in place
        // when OssUtils reports completion.
        String name = fileNameEntity.getData().getFileName();
        CallbackUtils.setOnDialogDismissListener(new CallbackUtils.OnDialogDismissListener() {
            @Override
            public void onDialogDismiss(OSS oss, String uploadName, String imgUrl) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Passes the OSS client, the uploaded name and the image URL to the caller's
                // listener, then closes the camera screen.
                CallbackUtils.uploadHeadSuccessListener.onUploadHeadSuccess(oss, uploadName, imgUrl);
                finish();
            }
        });
        ossUtils.uploadImage("example-bucket", folder + name + ".jpg", AppConstants.picturePath + name + ".jpg", name);
    }


    /**
     * Body for the status-update post. Gson serialises its private fields under the names uuid,
     * type and fileName.
     */
    class UploadEntity {
        private String uuid;
        private String type;
        private String fileName;

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Returns from any confirmation or upload state to live preview. It expects progressDialog to
     * have been created already, because it dismisses it without a null check.
     */
    private void resetUi() {
        progressDialog.dismiss();
        timer.stop();
        countdown = 11;
        guHuaLayout.setVisibility(View.GONE);
        photoLayout.setVisibility(View.VISIBLE);
        cameraContainer.startPreview();
    }

    @Override
    public void onUploadSuccess(String fileName) {
        UploadEntity uploadEntity = new UploadEntity();
        uploadEntity.setUuid(SharedPreferenceUtil.getString(this, "uuid"));
        uploadEntity.setType("1");
        uploadEntity.setFileName(fileName + ".jpg");
        String uploadInfo = new Gson().toJson(uploadEntity);
        OkhttpUtil.postJson("https://ips.example:10086/ips/evid/updateEvidStatus", uploadInfo, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onSuccess(String response) {
                Log.i("upload", response);
            }
        });
    }
}
