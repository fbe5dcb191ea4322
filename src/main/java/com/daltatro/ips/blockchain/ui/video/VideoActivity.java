/*
 * Records a video, gives the user a countdown to confirm or discard it, registers the file's hash
 * and details with a server, stores a local record and optionally uploads the video and its
 * thumbnail. The record button first asks the server for a file name, and recording starts only
 * from that reply. Stopping starts a countdown beside a confirm panel. Confirming hashes the file
 * and posts the details; a reply with data saves a database row and offers the upload, and a later
 * upload-success callback reports the new status to the server. The callbacks share recordState,
 * countdownSeconds, fileNameInfo and progressDialog. fileNameInfo must already be set by
 * requestFileName before any later step reads it.
 */
package com.daltatro.ips.blockchain.ui.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.daltatro.ips.blockchain.R;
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
import com.daltatro.ips.blockchain.ui.util.MyThumbnailUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;
import com.daltatro.ips.blockchain.ui.util.PermissionUtils;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;
import com.daltatro.ips.blockchain.ui.video.entity.SpinnerChooseEntity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;

public class VideoActivity extends AppCompatActivity implements SurfaceHolder.Callback, CallbackUtils
		.OnUploadSuccessListener {
	private static final String TAG = "PlayActivity";
	int recordState = 0; // 录制状态,未录制为0,录制为1
	private FileNameEntity fileNameInfo;
	private SurfaceView surfaceView;
	private VideoUtils videoUtils;
	private RelativeLayout photoLayout;
	private LinearLayout cameraGuhuaLayout;
	private ImageView takeVideoButton;
	private ImageView cameraButton;
	private ImageView cameraSwitchButton;
	private ImageView flashButton;
	private ImageView closeButton;
	private GuHuaUtils guHuaUtils;
	private AlertDialog progressDialog;
	private OssUtils ossUtils;
	private ArrayList<SpinnerChooseEntity> qualityEntities;
	private TextView qualityButton;
	private LinearLayout topLayout;
	/**
	 * One instance serves every confirmation; prepareUpload overwrites each field it sets before
	 * serializing it.
	 */
	private ToUploadCureInfoEntity toUploadCureInfo = new ToUploadCureInfoEntity();
	private Chronometer recordTimer;

	private Cursor cursor;
	private DBHelper dbHelper;

	/**
	 * Decremented before display on every tick, so from 11 the timer shows 10s first and reaches 0
	 * on the eleventh tick; every exit path puts it back to 11.
	 */
	private int countdownSeconds = 11;

	private String[] permissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_layout);
		Log.d(TAG, "onCreate: ");
		dbHelper = new DBHelper(VideoActivity.this);
		cursor = dbHelper.queryAll();
		// initViews creates videoUtils, which the lifecycle and surface callbacks use. guHuaUtils
		// is created after initViews but is read only inside click handlers, so this order holds.
		initViews();
		guHuaUtils = new GuHuaUtils();
		ossUtils = new OssUtils(this);
	}

	/**
	 * 控件初始化
	 */
	private void initViews() {
		photoLayout = findViewById(R.id.ll_photo_layout);
		cameraGuhuaLayout = findViewById(R.id.activity_camera_layout_guhua_ll);
		topLayout = findViewById(R.id.activity_video_top_ll);
		qualityButton = findViewById(R.id.quality_btn);
		takeVideoButton = findViewById(R.id.activity_video_layout_take_video_iv);
		cameraButton = findViewById(R.id.camera);
		cameraSwitchButton = findViewById(R.id.activity_video_layout_camera_iv);
		surfaceView = findViewById(R.id.surfaceView);
		flashButton = findViewById(R.id.activity_video_layout_flash_iv);
		closeButton = findViewById(R.id.activity_video_layout_close_iv);
		recordTimer = findViewById(R.id.activity_camera_layout_chronomter);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				videoUtils.toggleFlash(flashButton);
			}
		});

		videoUtils = new VideoUtils();
		videoUtils.initSurface(surfaceView, this);

		/*
		 *录制视频
		 */
		takeVideoButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
				// Recording does not start here: requestFileName starts it in the server reply,
				// and recordState stays 0 until then.
				if (recordState == 0) {
					requestFileName();
				} else if (recordState == 1) { // 停止录像
					videoUtils.stopRecord();
					takeVideoButton.setImageResource(R.drawable.zyl_take_video_start);
					recordState = 0;
					// After stopping, the user has until the countdown reaches zero to confirm;
					// reaching zero deletes the recording.
					photoLayout.setVisibility(View.GONE);

					// Setting a new tick listener on each stop replaces the previous one, so only
					// one countdown handler is ever active.
					recordTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
						@Override
						public void onChronometerTick(Chronometer chronometer) {
							countdownSeconds--;
							recordTimer.setText(countdownSeconds + "s");
							if (countdownSeconds == 0) {
								photoLayout.setVisibility(View.VISIBLE);
								cameraGuhuaLayout.setVisibility(View.GONE);
								recordTimer.stop();
								countdownSeconds = 11;
								// The path joins AppConstants.videoPath and the name with no
								// separator, so it matches the recorded file only if videoPath
								// ends with one; the same holds for the other deletes and paths
								// built this way.
								FileUtils.deleteFile(AppConstants.videoPath + fileNameInfo.getData().getFileName() + ".mp4");
							}
						}
					});
					recordTimer.start();
					// Cancel does the same cleanup as a timeout, without waiting for the
					// countdown.
					guHuaUtils.bindViews(cameraGuhuaLayout).setOnCancleClickListener(new GuHuaUtils.OnCancleClickListener() {
						@Override
						public void onCancleClick() {
							cameraGuhuaLayout.setVisibility(View.GONE);
							photoLayout.setVisibility(View.VISIBLE);
							recordTimer.stop();
							countdownSeconds = 11;
							FileUtils.deleteFile(AppConstants.videoPath + fileNameInfo.getData().getFileName() + ".mp4");
						}
					}).setOnConfirmClickListener(new GuHuaUtils.OnConfirmClickListener() {
						@Override
						public void onConfirmClick() {
							// A dialog that cannot be cancelled covers the screen while the hash
							// and network call run; progressDialog is later dismissed by
							// resetRecordUi or by the success path.
							AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
							builder.setTitle("提示");
							builder.setMessage("固化中，请稍后");
							builder.setCancelable(false);
							progressDialog = builder.create();
							progressDialog.show();
							// Stopping the timer here keeps the countdown from reaching zero and
							// deleting the file while it is being hashed and uploaded.
							recordTimer.stop();
							// 固化上传
							prepareUpload(fileNameInfo);
						}
					}).show();
				}
			}
		});

		/*
		 *拍照
		 */
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every photo uses the same fixed name, name.png, in videoPath.
				videoUtils.takePhoto(AppConstants.videoPath, "name.png");
			}
		});

		/*
		 * 切换摄像头
		 */
		cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoUtils.switchCamera();
			}
		});

		/*
		 * 切换录制清晰度
		 */
		qualityEntities = new ArrayList<>();
		SpinnerChooseEntity fhd1080P = new SpinnerChooseEntity();
		fhd1080P.setName("FHD 1080p(高品质)");
		SpinnerChooseEntity hd720P = new SpinnerChooseEntity();
		hd720P.setName("HD 720p(中品质)");
		SpinnerChooseEntity vga480P = new SpinnerChooseEntity();
		vga480P.setName("VGA 640x480(低品质)");
		qualityEntities.add(fhd1080P);
		qualityEntities.add(hd720P);
		qualityEntities.add(vga480P);
		qualityButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new SpinnerUtils and popup are built on every click; the picked quality only
				// changes qualityButton's text here.
				SpinnerUtils spinnerUtils = new SpinnerUtils(VideoActivity.this, qualityButton, topLayout, qualityEntities);
				spinnerUtils.showPopup();

			}
		});

		// Registers this activity, so onUploadSuccess below receives upload completions reported
		// through CallbackUtils.
		CallbackUtils.setOnUploadSuccessListener(VideoActivity.this);
	}


	/**
	 * Returns the screen to idle after a failed confirmation without deleting the file. It
	 * dismisses progressDialog, so it must only run after onConfirmClick has created that dialog.
	 */
	private void resetRecordUi() {
		progressDialog.dismiss();
		cameraGuhuaLayout.setVisibility(View.GONE);
		photoLayout.setVisibility(View.VISIBLE);
		recordTimer.stop();
		countdownSeconds = 11;
	}

	/**
	 * Camera, audio and storage permissions are requested together. A grant opens the camera and
	 * starts the preview. Any denial toasts and finishes the activity, and the app settings screen
	 * opens first only when both the camera and storage groups are permanently denied.
	 */
	private void checkPermissions() {
		PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionListener() {
			@Override
			public void onGranted(Context context) {
				videoUtils.initCamera();
				if (videoUtils.camera != null) {
					videoUtils.camera.startPreview();
				}
			}

			@Override
			public void onDenied(Context context) {
				if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.CAMERA)
						&& AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE)) {
					AndPermission.with(context).runtime().setting().start();
				}
				Toast.makeText(context, context.getString(R.string.permission_camra_storage), Toast.LENGTH_SHORT).show();
				finish();
			}
		}, "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause: ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop: ");
		videoUtils.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy: ");
		videoUtils.onDestroy();
		cursor.close();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The surface is recreated whenever the activity returns to the foreground, so permissions
		// are checked again and the camera reopened on each return.
		checkPermissions();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
		// While permission is still pending the camera is null, and a surface change does nothing.
		if (videoUtils.camera != null) {
			videoUtils.camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		/*释放相机资源*/
		if (videoUtils.camera != null) {
			// The camera is released and nulled, so the null checks in the other callbacks skip it
			// until initCamera runs again.
			videoUtils.camera.stopPreview();
			videoUtils.camera.release();
			videoUtils.camera = null;
		}
	}


	private void requestFileName() {
		// Posted with no body; on failure the reply is only logged, so recording never starts and
		// the button stays in its idle state.
		OkhttpUtil.post("https://server.example:10086/ips/cure/getFileName", null, new CallBackUtil.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				Log.i("init", "123");
			}

			@Override
			public void onSuccess(String response) {
				if (response != null) {
					// The reply must carry data.fileName. That name is the base for the video
					// file, the hash record, the database row and the storage keys, so recording
					// starts only when it is a single plain path component.
					fileNameInfo = new Gson().fromJson(response, FileNameEntity.class);
					if (fileNameInfo.getData() != null && fileNameInfo.getData().getFileName() != null
							&& isPlainFileName(fileNameInfo.getData().getFileName())) {
						videoUtils.startRecord(AppConstants.videoPath, fileNameInfo.getData().getFileName());
						takeVideoButton.setImageResource(R.drawable.zyl_take_video_stop);
						recordState = 1;
					}
				}
			}
		});
	}


	private static boolean isPlainFileName(String name) {
		// File.getName keeps only the part after the last separator: "abc123" passes, while "a/b"
		// gives "b", which differs from the input and fails; "." and ".." are rejected separately.
		return !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
	}


	private void prepareUpload(FileNameEntity fileNamedata) {
		// hash stays null if the file cannot be read, and that null is still serialized and sent.
		String hash = null;
		boolean sdCardExist =
				Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Without mounted external storage nothing is hashed or sent; the UI goes back to idle.
		if (sdCardExist) {
			Environment.getExternalStorageDirectory();
			// This path puts File.separator between the directory and the name.
			String videoPath = AppConstants.videoPath + File.separator + fileNamedata.getData().getFileName() + ".mp4";
			String videoName = fileNamedata.getData().getFileName() + ".mp4";
			File videoFile = new File(videoPath);
			try {
				hash = FileUtils.getFileSha256(videoPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			toUploadCureInfo.setHash(hash);
			// File.length returns 0 for a missing file, so a lost recording is reported with size
			// 0.
			toUploadCureInfo.setFileSize(videoFile.length());
			toUploadCureInfo.setCompanyname("张三");
			toUploadCureInfo.setCode("123123123123123");
			toUploadCureInfo.setEvidType("2");
			toUploadCureInfo.setEvidPlace("示例市示例区示例路1号");
			toUploadCureInfo.setEvidMark("取证");
			toUploadCureInfo.setLon("123.112233");
			toUploadCureInfo.setLat("45.1233");
			toUploadCureInfo.setName(videoName);
			// The same stored uuid identifies the user again in onUploadSuccess.
			toUploadCureInfo.setUUID(SharedPreferenceUtil.getString(this, "uuid"));

			// path receives videoPath without the name; it is used only to delete the file when
			// the server rejects it.
			uploadCureInfoJsonData(new Gson().toJson(toUploadCureInfo), AppConstants.videoPath, fileNamedata.getData().getFileName());
		} else {
			resetRecordUi();
		}
	}


	/**
	 * A failed request resets the UI but keeps the video. A reply whose data is non-null counts as
	 * accepted; one with null data resets the UI, deletes the video and shows the server's
	 * resultMsg.
	 */
	public void uploadCureInfoJsonData(String toUploadCureInfoJson, final String path, String name) {
		OkhttpUtil.postJson("https://server.example:10086/ips/cure/uploadCureInfo", toUploadCureInfoJson, new CallBackUtil
				.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				Log.i("init", "123");
				resetRecordUi();
			}

			@Override
			public void onSuccess(String response) {
				if (response != null) {
					cameraGuhuaLayout.setVisibility(View.GONE);
					photoLayout.setVisibility(View.VISIBLE);
					recordTimer.stop();
					countdownSeconds = 11;
					UploadCureInfoEntity uploadCureInfoEntity = new Gson().fromJson(response, UploadCureInfoEntity.class);
					if (uploadCureInfoEntity.getData() != null) {
						// CallbackUtils.guhuaSuccessListener is a static field that must be set
						// before this point, or this line throws.
						CallbackUtils.guhuaSuccessListener.onGuhuaSuccess();
						//固化成功，将数据库保存到本地
						saveToDatabase();
						// The progress dialog is dismissed before progressDialog is reassigned to
						// the upload prompt, so the old dialog is not left on screen with no
						// reference to it.
						progressDialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
						builder.setTitle("固化成功");
						builder.setMessage("是否上传");
						builder.setCancelable(false);
						builder.setPositiveButton("上传", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uploading happens only on this button; "取消" keeps the local file
								// and the row saved with uFileState "0".
								uploadToOss();
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						progressDialog = builder.create();
						progressDialog.show();
					} else {
						resetRecordUi();
						//删除文件
						FileUtils.deleteFile(path + fileNameInfo.getData().getFileName() + ".mp4");
						Toast.makeText(VideoActivity.this, uploadCureInfoEntity.getResultMsg(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * fileType=2为视频
	 */
	private void saveToDatabase() {
		// The size is in megabytes; the cast to long further down truncates it, so 3.7 MB is
		// stored as a total length of 3.
		double fileSize = FileSizeUtils.getFileSize(AppConstants.videoPath + fileNameInfo.getData().getFileName() + ".mp4", FileSizeUtils.SIZETYPE_MB);
		UploadFileEntity uploadFileEntity = new UploadFileEntity();
		uploadFileEntity.setFileName(fileNameInfo.getData().getFileName());
		uploadFileEntity.setFileType("2");
		uploadFileEntity.setuFileState("0");
		uploadFileEntity.setFileSize(String.valueOf(fileSize));
		uploadFileEntity.setCreateTime(new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
		uploadFileEntity.setFileNote("取证描述");
		uploadFileEntity.setfUpload(10.0F);
		uploadFileEntity.setfDownload(10.0F);
		uploadFileEntity.setTotalExpectedEength((long) fileSize);
		// objectKey holds only the file name, while uploadToOss places the object under the
		// fileResources/video/ prefix stored in filePath.
		uploadFileEntity.setObjectKey(fileNameInfo.getData().getFileName() + ".mp4");
		uploadFileEntity.setyFilePath(AppConstants.videoPath + fileNameInfo.getData().getFileName() + ".mp4");
		uploadFileEntity.setFilePath("fileResources/video");
		uploadFileEntity.setIpsPath("certificate/video");
		uploadFileEntity.setThumbnailUrl("");
		uploadFileEntity.setFileExt("mp4");
		dbHelper.insertFile(uploadFileEntity);
	}

	private void uploadToOss() {
		final Uri imageUri = Uri.fromFile(new File(AppConstants.videoPath + fileNameInfo.getData().getFileName() + ".mp4"));
		FileUtils.getPath(this, imageUri);
		// 保存缩略图
		Bitmap thumbnailBitmap = MyThumbnailUtils.createVideoThumbnail(AppConstants.videoPath + fileNameInfo.getData().getFileName
				() + ".mp4", 200, 200, MediaStore.Images.Thumbnails.MINI_KIND);
		// A 200x200 thumbnail taken from the video goes into the same bucket and folder, named
		// with an _thumbnail.jpg suffix. Both uploads pass the bare file name last;
		// onUploadSuccess adds .mp4 to the name it receives.
		new OssUtils(this).uploadBitmap("example-bucket", "fileResources/video/" + fileNameInfo.getData()
				.getFileName() + "_thumbnail.jpg", thumbnailBitmap, fileNameInfo.getData().getFileName());
		new OssUtils(this).uploadFile(-1, "example-bucket", "fileResources/video/" + fileNameInfo.getData()
				.getFileName() + ".mp4", AppConstants.videoPath + fileNameInfo.getData().getFileName() + ".mp4",
				fileNameInfo.getData().getFileName());
	}

	@Override
	public void onUploadSuccess(String fileName) {
		UploadEntity uploadEntity = new UploadEntity();
		uploadEntity.setUuid(SharedPreferenceUtil.getString(this, "uuid"));
		uploadEntity.setStatus("1");
		uploadEntity.setFileName(fileName + ".mp4");
		OkhttpUtil.postJson("https://server.example:10086/ips/evid/updateEvidStatus", new Gson().toJson(uploadEntity), new CallBackUtil
				.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
			}

			@Override
			public void onSuccess(String response) {
				Log.i("devlog", response);
			}
		});
	}

	/**
	 * JSON body for the status update; Gson serializes the private fields by name, so these exist
	 * only to be set and sent.
	 */
	class UploadEntity {
		private String uuid;
		private String status;
		private String fileName;

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	}
}
