/*
 * Connects React Native JavaScript to native Android features of an evidence-capture app:
 * location, capture screens, photo uploads, payments, sharing, local evidence records,
 * object-storage transfers, certificate PDFs and QR codes. Most bridge methods start an activity
 * or an async job, register a listener with CallbackUtils, and answer the JS callback at once with
 * a fixed label. Real outcomes reach JS later, either as DeviceEventEmitter events or as a later
 * callback call. Instance fields carry state between calls: getLocation fills the location fields
 * used by the capture screens, the chooser methods set type for onActivityResult, and the upload
 * dialog is shown in one place and dismissed in another.
 */
package com.daltatro.ips.blockchain.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.camera.CameraActivity;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.AliPayEntity;
import com.daltatro.ips.blockchain.ui.entity.FileAttributeEntity;
import com.daltatro.ips.blockchain.ui.entity.FileMsgEntity;
import com.daltatro.ips.blockchain.ui.entity.MySaveEntity;
import com.daltatro.ips.blockchain.ui.entity.PayIsSuccessEntity;
import com.daltatro.ips.blockchain.ui.entity.UUIDEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.entity.WxPayEntity;
import com.daltatro.ips.blockchain.ui.mydownload.MyDownloadActivity;
import com.daltatro.ips.blockchain.ui.myupload.MyUploadListActivity;
import com.daltatro.ips.blockchain.ui.okhttp.CallBackUtil;
import com.daltatro.ips.blockchain.ui.okhttp.OkhttpUtil;
import com.daltatro.ips.blockchain.ui.record.activity.RecordActivity;
import com.daltatro.ips.blockchain.ui.util.AlipayUtils;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.daltatro.ips.blockchain.ui.util.FileUtils;
import com.daltatro.ips.blockchain.ui.util.MyThumbnailUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;
import com.daltatro.ips.blockchain.ui.util.PdfUtils;
import com.daltatro.ips.blockchain.ui.util.PermissionUtils;
import com.daltatro.ips.blockchain.ui.util.QRCodeUtil;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;
import com.daltatro.ips.blockchain.ui.util.SystemUtil;
import com.daltatro.ips.blockchain.ui.util.WXPayUtils;
import com.daltatro.ips.blockchain.ui.util.WxShareUtils;
import com.daltatro.ips.blockchain.ui.video.VideoActivity;
import com.daltatro.ips.blockchain.ui.web.WebActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActivityEventListener so that results of startActivityForResult calls made from the
 * current activity come back to onActivityResult below, where the gallery pick is turned into an
 * upload.
 */
public class CommonModules extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Request code for the gallery pick started by choseFromLibrary and feedBackChoseFromLibrary;
     * onActivityResult matches on this value to begin the image upload, so both sides must keep
     * using the same constant.
     */
    public static final int RC_CHOOSE_PHOTO = 2;
    private ReactApplicationContext reactApplicationContext;
    /**
     * Set to "head" or "opinion" by the two gallery chooser methods before the picker opens;
     * onActivityResult reads it to pick the storage folder, so it has to be set before any
     * RC_CHOOSE_PHOTO result arrives.
     */
    private String type; //上传头像 意见反馈图片
    /**
     * Rebuilt as a new list on every getLocalFilesInfo call and serialized as the JSON array sent
     * to JS, so entries never carry over between calls.
     */
    private List<UploadFileEntity> mDatas;
    private List<MySaveEntity> mySaveEntityList = new ArrayList<>();
    //纬度
    private double latitude;
    //经度
    private double longitude;
    /**
     * Together with latitude and longitude above, written only by MyLocationListener and copied
     * into the extras of the capture activities; until getLocation has produced a fix they hold
     * 0.0, 0.0 and null.
     */
    private String street;
    /**
     * Created in the constructor and replaced on every getFileProgress call; gotoDownloadFile and
     * DeleteLocalFile use whichever instance is current at that moment.
     */
    private DBHelper helper;
    /**
     * JS callback from the most recent getLocation call, kept so MyLocationListener can answer it
     * once a fix arrives; a newer getLocation call replaces it before the older one is answered.
     */
    private Callback callback;
    private String locationName;
    private String uuid;
    /**
     * Non-cancelable upload dialog created in onActivityResult and closed by the
     * OnDialogDismissListener that the gallery chooser methods register.
     */
    private AlertDialog dialog;
    /**
     * Shown only in the certificate/web branch of IpsFileToWeChatShare and dismissed by the
     * download listener registered in that same method.
     */
    private AlertDialog mAlertDialog;//下载电子证书对话框
    private IWXAPI wxapi;
    /**
     * Held in a field so MyLocationListener can stop the client after its first result;
     * initLocationOption replaces it with a new client on every call.
     */
    private LocationClient locationClient;

    public CommonModules(ReactApplicationContext reactContext) {
        super(reactContext);
        // The context is kept so listeners can reach the JS event emitter long after the bridge
        // call has returned; registering as an activity event listener routes gallery results
        // here.
        this.reactApplicationContext = reactContext;
        //添加活动回调
        reactContext.addActivityEventListener(this);
        helper = new DBHelper(reactContext);
    }


    /**
     * JS reaches this module through NativeModules under this exact string, so renaming it breaks
     * every JS call site.
     */
    @Override
    public String getName() {
        return "CommonModules";
    }


    @ReactMethod
    public void goBackNative() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Request code 200 only shows a test toast; the camera launches use 100, which falls
        // through to default, so their results reach this module only through CallbackUtils
        // listeners.
        switch (requestCode) {
            case 200:
                Toast.makeText(getCurrentActivity(), "ceshi", Toast.LENGTH_SHORT).show();
                break;
            case RC_CHOOSE_PHOTO: //从图库选择图片后返回的请求码
                // A null intent skips both the dialog and the upload; resultCode is not checked,
                // so any returned intent is treated as a pick.
                if (intent != null) {
                    //现在返回的是uri 要通过工具将其变成path
                    // 图片路径
                    final Uri data = intent.getData();
                    // FileUtils.getPath turns the picked content Uri into a file path on disk,
                    // which is both the upload source and the base for the object key.
                    String realPath = FileUtils.getPath(getCurrentActivity(), data);
                    // Both substrings cut between the last separator and the last dot. Example:
                    // "/storage/DCIM/abc.png" gives filePath "/abc.jpg" and fileName "abc", so the
                    // key always ends in .jpg whatever the source extension; a path without a dot
                    // makes lastIndexOf return -1 and substring throw.
                    String filePath = realPath.substring(realPath.lastIndexOf(File.separator), realPath.lastIndexOf(".")) + ".jpg";
                    String fileName = realPath.substring(realPath.lastIndexOf(File.separator) + 1, realPath.lastIndexOf("."));
                    // Not cancelable by the user; in the code shown, only the dismiss listener
                    // registered by the chooser methods closes it once the upload reports back.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                    builder.setTitle("提示");
                    builder.setMessage("上传中");
                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.show();
                    // With filePath "/abc.jpg" the key becomes fileResources/headPicture/abc.jpg,
                    // the same key updateAvatar later builds from the name "abc"; any other type
                    // value shows the dialog but uploads nothing.
                    if (type.equals("head")) {
                        OssUtils ossUtils = new OssUtils(getCurrentActivity());
                        ossUtils.uploadImage("example-bucket", "fileResources/headPicture" + filePath, realPath, fileName);
                    } else if (type.equals("opinion")) {
                        OssUtils ossUtils = new OssUtils(getCurrentActivity());
                        ossUtils.uploadImage("example-bucket", "fileResources/feedBackPicture" + filePath, realPath, fileName);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Passes the last location fix to CameraActivity in "picture" mode, registers a listener that
     * tells JS to refresh evidence counts, and answers the callback immediately with a fixed label
     * instead of the capture result.
     */
    @ReactMethod
    public void takePicture(String inputInfo, final Callback callback) {
        Intent intent = new Intent(getCurrentActivity(), CameraActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("street", street);
        intent.putExtra("inType", "picture");
        getCurrentActivity().startActivity(intent);
        // Registered right after the activity is started; the event payload is always an empty
        // string, so JS learns only that something changed, not what.
        CallbackUtils.setOnGuhuaSuccessListener(new CallbackUtils.OnGuhuaSuccessListener() {
            @Override
            public void onGuhuaSuccess() {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("evidenceNumberChange", "");
            }
        });
        callback.invoke("拍照取证结果");
    }

    /**
     * Same flow as takePicture but opens VideoActivity, and no inType extra is sent.
     */
    @ReactMethod
    public void takeVideo(String inputInfo, final Callback callback) {
        Intent intent = new Intent(getCurrentActivity(), VideoActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("street", street);
        getCurrentActivity().startActivity(intent);
        CallbackUtils.setOnGuhuaSuccessListener(new CallbackUtils.OnGuhuaSuccessListener() {
            @Override
            public void onGuhuaSuccess() {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("evidenceNumberChange", "");
            }
        });
        callback.invoke("录像取证结果");
    }

    /**
     * Same flow as takePicture with WebActivity; the location extras are passed in the same way,
     * and the callback again gets only a fixed label.
     */
    @ReactMethod
    public void webview(String inputInfo, final Callback callback) {
        Intent intent = new Intent(getCurrentActivity(), WebActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("street", street);
        getCurrentActivity().startActivity(intent);
        CallbackUtils.setOnGuhuaSuccessListener(new CallbackUtils.OnGuhuaSuccessListener() {
            @Override
            public void onGuhuaSuccess() {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("evidenceNumberChange", "");
            }
        });
        callback.invoke("网页取证结果");
    }

    /**
     * Same flow as takePicture with RecordActivity for audio capture.
     */
    @ReactMethod
    public void takeVoice(String inputInfo, final Callback callback) {
        Intent intent = new Intent(getCurrentActivity(), RecordActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("street", street);
        getCurrentActivity().startActivity(intent);
        CallbackUtils.setOnGuhuaSuccessListener(new CallbackUtils.OnGuhuaSuccessListener() {
            @Override
            public void onGuhuaSuccess() {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("evidenceNumberChange", "");
            }
        });
        callback.invoke("录音取证结果");
    }

    //获取当前街道
    @ReactMethod
    public void getLocation(String inputInfo, final Callback callback) {
        // Stored before the permission request because the answer comes from MyLocationListener,
        // possibly long after this method has returned.
        this.callback = callback;
        // Requests location, storage, camera and audio in one call; only onGranted starts
        // positioning, so on denial the JS callback is never invoked and JS must not wait on it
        // forever.
        PermissionUtils.requestPermissions(getCurrentActivity(), new PermissionUtils.PermissionListener() {
            @Override
            public void onGranted(Context context) {
                initLocationOption();
            }

            @Override
            public void onDenied(final Context context) {
                // The settings screen opens only when location, storage and camera are all
                // permanently denied; otherwise only the toast appears and the user can be asked
                // again on the next call.
                if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.LOCATION) &&
                        AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE) &&
                        AndPermission.hasAlwaysDeniedPermission(context, "android.permission.CAMERA")) {
                    AndPermission.with(context)
                            .runtime()
                            .setting()
                            .start();
                }
                Toast.makeText(context, "请手动开启定位权限", Toast.LENGTH_SHORT).show();
            }
        }, Permission.Group.LOCATION, Permission.Group.STORAGE, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
        //创建数据库
        new DBHelper(getCurrentActivity()).getWritableDatabase();
    }

    //百度地图定位
    private void initLocationOption() {
        // A new client and listener are built on every call; because the listener stops the client
        // on its first result, each getLocation produces one fix rather than periodic updates,
        // despite the 1000 ms scan span set below.
        locationClient = new LocationClient(getCurrentActivity());
        LocationClientOption locationOption = new LocationClientOption();
        MyLocationListener myLocationListener = new MyLocationListener();
        locationClient.registerLocationListener(myLocationListener);
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Coordinates come back in the gcj02 system and are passed unchanged into the capture
        // screens' extras.
        locationOption.setCoorType("gcj02");
        locationOption.setScanSpan(1000);
        // Address data is requested because the listener builds street and locationName from the
        // province, city, district and street fields.
        locationOption.setIsNeedAddress(true);
        locationOption.setIsNeedLocationDescribe(true);
        locationOption.setNeedDeviceDirect(false);
        locationOption.setLocationNotify(true);
        locationOption.setIgnoreKillProcess(true);
        locationOption.setIsNeedLocationDescribe(true);
        locationOption.setIsNeedLocationPoiList(true);
        locationOption.SetIgnoreCacheException(false);
        locationOption.setOpenGps(true);
        locationOption.setIsNeedAltitude(false);
        locationOption.setOpenAutoNotifyMode();
        locationOption.setOpenAutoNotifyMode(3000, 1, 1);
        locationClient.setLocOption(locationOption);
        locationClient.start();
    }

    /**
     * Receives results from the location client; it records the fix into the shared fields
     * whatever the location type, then answers the callback stored by getLocation.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping first keeps further fixes from reaching the same callback, which React
            // Native allows to be invoked only once.
            locationClient.stop();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            location.getRadius();
            location.getCoorType();
            int locType = location.getLocType();
            // The parts are joined with no separators, so a province, city, district and street
            // come out as one continuous string.
            locationName = location.getProvince() + location.getCity() + location.getDistrict() + location.getStreet();
            street = location.getStreet();
            // Only a network-based fix counts as success and returns the street; a GPS or any
            // other type reports failure and shows a toast, though the location fields above were
            // already overwritten.
            if (locType == BDLocation.TypeNetWorkLocation) {
                callback.invoke(street);
            } else {
                callback.invoke("定位失败");
                Toast.makeText(getCurrentActivity(), "定位失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses inputInfo as &-separated key=value pairs and passes the values to
     * WxShareUtils.shareWebPage in the order UUID, inviteCode, shareUrl, title, desc; a key absent
     * from the input leaves its literal prefix, such as "title=", in that slot.
     */
    @ReactMethod
    public void WeChatShare(String inputInfo, final Callback callback) {
        String uuid = "UUID=";
        String inviteCode = "inviteCode=";
        String inviteUrl = "shareUrl=";
        String title = "title=";
        String inviteContent = "desc=";
        // The split uses the regex [&]. Example: "UUID=u1&inviteCode=c9&shareUrl=s&title=t&desc=d"
        // gives five segments, and each value is the text after its prefix, such as "c9".
        String[] split = inputInfo.split("[&]");
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            // The checks run in a fixed order and the first prefix found in a segment wins, so
            // each segment fills at most one slot.
            if (s.contains(uuid)) {
                uuid = s.substring(s.indexOf(uuid) + uuid.length());
            } else if (s.contains(inviteCode)) {
                inviteCode = s.substring(s.indexOf(inviteCode) + inviteCode.length());
            } else if (s.contains(inviteUrl)) {
                inviteUrl = s.substring(s.indexOf(inviteUrl) + inviteUrl.length());
            } else if (s.contains(title)) {
                title = s.substring(s.indexOf(title) + title.length());
            } else if (s.contains(inviteContent)) {
                inviteContent = s.substring(s.indexOf(inviteContent) + inviteContent.length());
            }
        }
        // The callback fires right after the share request with a fixed label; whether the share
        // went through is never reported to JS.
        WxShareUtils.shareWebPage(getCurrentActivity(), new String[]{uuid, inviteCode, inviteUrl, title, inviteContent}, false);
        callback.invoke("微信分享");
    }

    /**
     * After storage and camera are granted, opens CameraActivity in head mode and waits for the
     * upload listener; JS receives the avatar URL only when updateAvatar's server call succeeds.
     */
    @ReactMethod
    public void takeHPicture(String inputInfo, final Callback callback) {
        PermissionUtils.requestPermissions(getCurrentActivity(), new PermissionUtils.PermissionListener() {
            @Override
            public void onGranted(Context context) {
                Intent intent = new Intent(getCurrentActivity(), CameraActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("inType", "head");
                //设置请求码 最终返回的数据 通过这个请求码 返回到当前activity(可在activityResult中接收)
                getCurrentActivity().startActivityForResult(intent, 100);
                CallbackUtils.setOnUploadHeadSuccessListener(new CallbackUtils.OnUploadHeadSuccessListener() {
                    @Override
                    public void onUploadHeadSuccess(OSS oss, String uploadName, final String imgUrl) {
                        try {
                            String url = oss.presignConstrainedObjectURL("example-bucket", uploadName, 1800);
                            // imgUrl from the upload listener becomes the stem of the avatar key
                            // in updateAvatar; a ClientException from presigning skips the server
                            // update entirely, and JS then gets no answer.
                            updateAvatar(imgUrl, callback);
                        } catch (ClientException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onDenied(Context context) {
                // Unlike getLocation, the settings screen opens when camera and storage are both
                // permanently denied; either way the toast explains what is missing.
                if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.CAMERA) && AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE)) {
                    AndPermission.with(context).runtime().setting().start();
                }
                Toast.makeText(context, context.getString(R.string.permission_camra_storage), Toast.LENGTH_SHORT).show();
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);

    }

    //更新头像
    private void updateAvatar(String imgUrl, final Callback callback) {
        // Builds the request from the uploaded name plus the saved uuid and device details.
        // Example: imgUrl "abc" becomes avatar "fileResources/headPicture/abc.jpg", matching the
        // key used for the upload.
        UUIDEntity uuidEntity = new UUIDEntity();
        uuidEntity.setAvatar("fileResources/headPicture/" + imgUrl + ".jpg");
        uuidEntity.setUUID(SharedPreferenceUtil.getString(getCurrentActivity(), "uuid"));
        uuidEntity.setClientType("Android");
        uuidEntity.setVersionNo(SystemUtil.getVersionName(getCurrentActivity()));
        uuidEntity.setDeviceType(SystemUtil.getDeviceType());
        String json = new Gson().toJson(uuidEntity);
        // The JS callback fires only when the response parses and result is "0", passing
        // data.imgUrl; a network failure, another result or malformed JSON leaves it uninvoked.
        OkhttpUtil.postJson("https://server.example:10086/ips/user/updateAvatar", json, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String result = jsonObject.getString("result");
                        if (result.equals("0")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String imgUrl = data.getString("imgUrl");
                            callback.invoke(imgUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets type to "head" and opens the gallery; onActivityResult uploads the pick, then the
     * dismiss listener closes the dialog and runs updateAvatar, so JS hears back only after the
     * server responds.
     */
    @ReactMethod
    public void choseFromLibrary(String inputInfo, final Callback callback) {
        PermissionUtils.requestPermissions(getCurrentActivity(), new PermissionUtils.PermissionListener() {
            @Override
            public void onGranted(Context context) {
                // Must be assigned before the picker returns, because onActivityResult chooses the
                // upload folder from this field.
                type = "head";
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
                getCurrentActivity().startActivityForResult(intent, RC_CHOOSE_PHOTO);
                CallbackUtils.setOnDialogDismissListener(new CallbackUtils.OnDialogDismissListener() {
                    @Override
                    public void onDialogDismiss(OSS oss, String uploadName, final String imgUrl) {
                        // Dismissed before presigning, so the dialog closes even when presigning
                        // throws.
                        dialog.dismiss();
                        try {
                            String url = oss.presignConstrainedObjectURL("example-bucket", uploadName, 1800);
                            updateAvatar(imgUrl, callback);
                        } catch (ClientException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onDenied(Context context) {
                if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.CAMERA) && AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE)) {
                    AndPermission.with(context).runtime().setting().start();
                }
                Toast.makeText(context, context.getString(R.string.permission_camra_storage), Toast.LENGTH_SHORT).show();
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }

    /**
     * Same camera flow as takeHPicture but with type 2 and inType "opinion", and no server call:
     * the callback gets the uploaded name together with a presigned URL.
     */
    @ReactMethod
    public void feedBackTakeHPicture(String inputInfo, final Callback callback) {
        PermissionUtils.requestPermissions(getCurrentActivity(), new PermissionUtils.PermissionListener() {
            @Override
            public void onGranted(Context context) {
                Intent intent = new Intent(getCurrentActivity(), CameraActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("inType", "opinion");
                //设置请求码 最终返回的数据 通过这个请求码 返回到当前activity(可在activityResult中接收)
                getCurrentActivity().startActivityForResult(intent, 100);
                CallbackUtils.setOnUploadHeadSuccessListener(new CallbackUtils.OnUploadHeadSuccessListener() {
                    @Override
                    public void onUploadHeadSuccess(OSS oss, String uploadName, final String imgUrl) {
                        try {
                            String url = oss.presignConstrainedObjectURL("example-bucket", uploadName, 1800);
                            // A String[] passed to the varargs invoke is used as the argument
                            // array itself, so JS receives two arguments, imgUrl then a URL valid
                            // for 1800 seconds.
                            String[] arr = new String[]{imgUrl, url};
                            callback.invoke(arr);
                        } catch (ClientException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onDenied(Context context) {
                if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.CAMERA) && AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE)) {
                    AndPermission.with(context).runtime().setting().start();
                }
                Toast.makeText(context, context.getString(R.string.permission_camra_storage), Toast.LENGTH_SHORT).show();
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }

    /**
     * Gallery counterpart of feedBackTakeHPicture; type "opinion" makes onActivityResult upload
     * under fileResources/feedBackPicture.
     */
    @ReactMethod
    public void feedBackChoseFromLibrary(String inputInfo, final Callback callback) {
        PermissionUtils.requestPermissions(getCurrentActivity(), new PermissionUtils.PermissionListener() {
            @Override
            public void onGranted(Context context) {
                type = "opinion";
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
                getCurrentActivity().startActivityForResult(intent, RC_CHOOSE_PHOTO);
                CallbackUtils.setOnDialogDismissListener(new CallbackUtils.OnDialogDismissListener() {
                    @Override
                    public void onDialogDismiss(OSS oss, String uploadName, final String imgUrl) {
                        // Closed before presigning so the dialog goes away even if presigning
                        // fails.
                        dialog.dismiss();
                        try {
                            String url = oss.presignConstrainedObjectURL("example-bucket", uploadName, 1800);
                            String[] arr = new String[]{imgUrl, url};
                            // As in feedBackTakeHPicture, the array spreads into two JS arguments:
                            // the uploaded name and the presigned URL.
                            callback.invoke(arr);
                        } catch (ClientException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onDenied(Context context) {
                if (AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.CAMERA) && AndPermission.hasAlwaysDeniedPermission(context, Permission.Group.STORAGE)) {
                    AndPermission.with(context).runtime().setting().start();
                }
                Toast.makeText(context, context.getString(R.string.permission_camra_storage), Toast.LENGTH_SHORT).show();
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }

    //打开我的上传页面
    @ReactMethod
    public void myUpload(String inputInfo, final Callback callback) {
        // Only opens the list screen; the fixed label is sent back immediately and does not wait
        // for the screen to close.
        Intent intent = new Intent(getCurrentActivity(), MyUploadListActivity.class);
        getCurrentActivity().startActivity(intent);
        callback.invoke("我的上传");
    }

    //打开我的下载页面
    @ReactMethod
    public void myDownload(String inputInfo, final Callback callback) {
        Intent intent = new Intent(getCurrentActivity(), MyDownloadActivity.class);
        getCurrentActivity().startActivity(intent);
        callback.invoke("我的下载");
    }

    //微信支付
    @ReactMethod
    public void gotoWeChatPay(String orderep, final Callback callback) {
        // orderep is JSON that Gson maps onto WxPayEntity; its fields go unchanged into the pay
        // request, with the numeric timestamp converted to a string.
        final WxPayEntity payEntity = new Gson().fromJson(orderep, WxPayEntity.class);
        new WXPayUtils.WXPayBuilder().setAppId(payEntity.getAppid())
                .setPartnerId(payEntity.getPartnerid()).setPrepayId(payEntity.getPrepayid())
                .setPackageValue(payEntity.getPackageX()).setNonceStr(payEntity.getNoncestr())
                .setTimeStamp(String.valueOf(payEntity.getTimestamp()))
                .setSign(payEntity.getSign())
                .build().pay(getCurrentActivity());
        // On success the order number from the same entity is reported to syncNotify, and the
        // server's result string is emitted to JS as paySuccess; a failed notify call emits
        // nothing.
        CallbackUtils.setOnWxPaySuccessListener(new CallbackUtils.OnWxPaySuccessListener() {
            @Override
            public void onWxPaySuccess(int resultCode) {
                PayIsSuccessEntity payIsSuccessEntity = new PayIsSuccessEntity();
                payIsSuccessEntity.setUUID(SharedPreferenceUtil.getString(getCurrentActivity(), "uuid"));
                payIsSuccessEntity.setOrderNo(payEntity.getOrderNo());
                String s = new Gson().toJson(payIsSuccessEntity);
                OkhttpUtil.postJson("https://server.example:10086/ips/order/syncNotify", s, new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String result = jsonObject.getString("result");
                                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("paySuccess", result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        });
        // Failure emits payFailure carrying the result code handed to the listener.
        CallbackUtils.setOnWxPayFailureListener(new CallbackUtils.OnWxPayFailureListener() {
            @Override
            public void onWxPayFailure(int resultCode) {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("payFailure", resultCode);
            }
        });
        // Returns before payment completes; JS must listen for paySuccess or payFailure to learn
        // the outcome.
        callback.invoke("微信支付");
    }

    //支付宝支付
    @ReactMethod
    public void gotoAliPay(String orderep, final Callback callback) {
        // Only the sign field of the parsed entity goes to AlipayUtils.pay; orderNo is kept for
        // the success notice sent afterwards.
        final AliPayEntity aliPayEntity = new Gson().fromJson(orderep, AliPayEntity.class);
        AlipayUtils.getInstance().pay(getCurrentActivity(), aliPayEntity.getSign(), true, new AlipayUtils.AlipayCallBack() {
            @Override
            public void onPayResult(AlipayUtils.PayResult payResult) {
                // Any status other than exactly "9000" emits payFailure with the fixed value 1,
                // unlike the WeChat path, which forwards its own code.
                if (payResult.getResultStatus().equals("9000")) {
                    PayIsSuccessEntity payIsSuccessEntity = new PayIsSuccessEntity();
                    payIsSuccessEntity.setUUID(SharedPreferenceUtil.getString(getCurrentActivity(), "uuid"));
                    payIsSuccessEntity.setOrderNo(aliPayEntity.getOrderNo());
                    String s = new Gson().toJson(payIsSuccessEntity);
                    OkhttpUtil.postJson("https://server.example:10086/ips/order/syncNotify", s, new CallBackUtil.CallBackString() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                        }

                        @Override
                        public void onSuccess(String response) {
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String result = jsonObject.getString("result");
                                    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("paySuccess", result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("payFailure", 1);
                }
            }
        });
        callback.invoke("支付宝支付");
    }

    /**
     * Runs as a blocking synchronous bridge call, so JS receives the JSON string as the return
     * value rather than through a callback.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getFileProgress(String json) {
        // Replaces the shared helper field, which gotoDownloadFile and DeleteLocalFile then use.
        helper = new DBHelper(getCurrentActivity());
        MySaveEntity mySaveEntity = null;
        FileMsgEntity fileMsgEntity = new Gson().fromJson(json, FileMsgEntity.class);
        // If several rows share the name, each pass builds a new entity and overwrites the last,
        // so the final row wins; columns 1, 14, 17, 9, 18 and 19 feed name, path, extension, local
        // path and the two progress values.
        Cursor cursor = helper.queryByFileName(new String[]{fileMsgEntity.getFileName()});
        while (cursor.moveToNext()) {
            mySaveEntity = new MySaveEntity();
            mySaveEntity.setFileName(cursor.getString(1));
            mySaveEntity.setFilePath(cursor.getString(14));
            mySaveEntity.setFileExt(cursor.getString(17));
            String localPath = cursor.getString(9);
            mySaveEntity.setLocalFilePath(localPath);
            // The flag reflects whether the file is on disk now, not what the row says, so a file
            // deleted outside the app gives 0 even while its row remains.
            if (FileUtils.fileExists(localPath)) {
                mySaveEntity.setLocalIsHaveFile(1);
            } else {
                mySaveEntity.setLocalIsHaveFile(0);
            }
            //获取上传进度
            mySaveEntity.setUploadProgress(cursor.getInt(18));

            //获取下载进度
            mySaveEntity.setDownloadProgress(cursor.getInt(19));
        }
        cursor.close();
        // With no matching row, JS gets a zeroed entity rather than null: the flag and both
        // progress values are 0, and name and path stay unset.
        if (mySaveEntity == null) {
            mySaveEntity = new MySaveEntity();
            mySaveEntity.setLocalIsHaveFile(0);
            mySaveEntity.setUploadProgress(0);
            mySaveEntity.setDownloadProgress(0);
        }
        return new Gson().toJson(mySaveEntity);
    }

    //通信接口,获取本地存证的文件夹,在说明页
    @ReactMethod
    public void getLocalFilesInfo(String inputInfo, final Callback callback) {
        // Uses a local helper, leaving the shared field untouched, and reads every row through
        // queryRaw(null).
        DBHelper helper = new DBHelper(getCurrentActivity());
        mDatas = new ArrayList<>();
        Cursor cursor = helper.queryRaw(null);
        while (cursor.moveToNext()) {
            UploadFileEntity uploadFileEntity = new UploadFileEntity();
            String fileName = cursor.getString(1);
            uploadFileEntity.setFileName(fileName);
            uploadFileEntity.setFilePath(cursor.getString(14));
            uploadFileEntity.setIpsPath(cursor.getString(15));
            uploadFileEntity.setThumbnailUrl(cursor.getString(16));
            uploadFileEntity.setFileExt(cursor.getString(17));
            String filePath = cursor.getString(14);
            // The hash is computed from the local capture file chosen by category; for example
            // fileName "abc" under fileResources/video hashes videoPath + "abc.mp4". A missing
            // file is caught and leaves the hash unset.
            if (filePath.equals("fileResources/picture")) {
                try {
                    String fileSha256 = FileUtils.getFileSha256(AppConstants.picturePath + fileName + ".jpg");
                    uploadFileEntity.setHash(fileSha256);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (filePath.equals("fileResources/video")) {
                try {
                    String fileSha256 = FileUtils.getFileSha256(AppConstants.videoPath + fileName + ".mp4");
                    uploadFileEntity.setHash(fileSha256);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (filePath.equals("fileResources/record")) {
                try {
                    String fileSha256 = FileUtils.getFileSha256(AppConstants.recordPath + fileName + ".m4a");
                    uploadFileEntity.setHash(fileSha256);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (filePath.equals("fileResources/web")) {
                try {
                    String fileSha256 = FileUtils.getFileSha256(AppConstants.webPath + fileName + ".jpg");
                    uploadFileEntity.setHash(fileSha256);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Rows with any other filePath are dropped, so only the four capture categories reach
            // JS.
            if (filePath.equals("fileResources/picture") || filePath.equals("fileResources/video")
                    || filePath.equals("fileResources/record") || filePath.equals("fileResources/web")) {
                mDatas.add(uploadFileEntity);
            }
        }
        cursor.close();
        String s = new Gson().toJson(mDatas);
        // JS receives the list as one JSON string, which is an empty array when no rows qualify.
        callback.invoke(s);
    }

    //获取uuid,登录成功后
    @ReactMethod
    public void getUUID(String inputInfo, final Callback callback) {
        // Takes the text between "UUID=" and the first "&", so "UUID=abc&token=x" stores "abc";
        // input without "&" makes indexOf return -1 and substring throw, as does input where
        // "UUID=" follows the first "&".
        String uuid = "UUID=";
        uuid = inputInfo.substring(inputInfo.indexOf(uuid) + uuid.length(), inputInfo.indexOf("&"));
        // Stored under "uuid", the key that the avatar, payment and upload requests read back.
        SharedPreferenceUtil.putString(getCurrentActivity(), "uuid", uuid);
        callback.invoke("获取UUID");
    }

    //上传至ips服务器
    @ReactMethod
    public void gotoUploadFile(final String jsonInput, final Callback callback) {
        // The object key is filePath, a slash, the name and a fixed extension per category, e.g.
        // fileResources/picture/abc.jpg uploaded from picturePath + "abc.jpg"; fileExt from the
        // JSON plays no part in the key.
        final FileAttributeEntity fileAttributeEntity = new Gson().fromJson(jsonInput, FileAttributeEntity.class);
        if (fileAttributeEntity.getFilePath().equals("fileResources/picture")) {
            new OssUtils(getCurrentActivity()).uploadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".jpg", AppConstants.picturePath + fileAttributeEntity.getFileName() + ".jpg", fileAttributeEntity.getFileName());
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/video")){
            // Video and web uploads also send a 200x200 thumbnail named <name>_thumbnail.jpg in
            // the same folder, starting its upload before the main file's.
            Bitmap bitmap = MyThumbnailUtils.createVideoThumbnail(AppConstants.videoPath + fileAttributeEntity.getFileName() + ".mp4", 200, 200, MediaStore.Images.Thumbnails.MICRO_KIND);
            new OssUtils(getCurrentActivity()).uploadBitmap("example-bucket", "fileResources/video/" + fileAttributeEntity.getFileName() + "_thumbnail.jpg", bitmap, fileAttributeEntity.getFileName());
            new OssUtils(getCurrentActivity()).uploadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".mp4", AppConstants.videoPath + fileAttributeEntity.getFileName() + ".mp4", fileAttributeEntity.getFileName());
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/record")) {
            new OssUtils(getCurrentActivity()).uploadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".m4a", AppConstants.recordPath + fileAttributeEntity.getFileName() + ".m4a", fileAttributeEntity.getFileName());
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/web")) {
            Bitmap bitmap = MyThumbnailUtils.createImageThumbnail(AppConstants.webPath + fileAttributeEntity.getFileName() + ".jpg", 200, 200);
            new OssUtils(getCurrentActivity()).uploadBitmap("example-bucket", "fileResources/web/" + fileAttributeEntity.getFileName() + "_thumbnail.jpg", bitmap, fileAttributeEntity.getFileName());
            new OssUtils(getCurrentActivity()).uploadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".jpg", AppConstants.webPath + fileAttributeEntity.getFileName() + ".jpg", fileAttributeEntity.getFileName());
        }
        // Registered after the uploads start; the path it receives plus "." and fileExt becomes
        // evidFilename, so path "abc" with fileExt "jpg" gives "abc.jpg".
        CallbackUtils.setOnUploadSuccessListener(new CallbackUtils.OnUploadSuccessListener() {
            @Override
            public void onUploadSuccess(String path) {
                //访问接口
                UploadEntity uploadEntity = new UploadEntity();
                uploadEntity.setUUID(SharedPreferenceUtil.getString(getCurrentActivity(), "uuid"));
                // State "1" is sent on every successful upload; if the server call fails, it is
                // ignored and JS gets no uploadSuccess event.
                uploadEntity.setEvidState("1");
                uploadEntity.setEvidFilename(path + "." + fileAttributeEntity.getFileExt());
                String jsonUpload = new Gson().toJson(uploadEntity);
                OkhttpUtil.postJson("https://server.example:10086/ips/evid/updateEvidStatus", jsonUpload, new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.i("CommonModules", response);
                        FileAttributeEntity fileAttributeEntity1 = new FileAttributeEntity();
                        fileAttributeEntity1.setFileExt(fileAttributeEntity.getFileExt());
                        fileAttributeEntity1.setFileName(fileAttributeEntity.getFileName());
                        fileAttributeEntity1.setFilePath(fileAttributeEntity.getFilePath());
                        String json = new Gson().toJson(fileAttributeEntity1);
                        // Echoes only name, path and extension, so JS can find the item whose
                        // state changed.
                        reactApplicationContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("uploadSuccess",json);
                    }
                });
            }
        });
        // Returns before any upload finishes; a filePath outside the four categories uploads
        // nothing but still gets this label and a listener.
        callback.invoke("上传");
    }

    //下载存证文件
    @ReactMethod
    public void gotoDownloadFile(final String jsonInput, final Callback callback) {
        // Each category first inserts a local row marked dFileState "2" with the target local path
        // and a certificate/ ips path, then downloads into the matching folder; fileResources/web
        // with "abc" lands in webPath as "abc.jpg".
        final FileAttributeEntity fileAttributeEntity = new Gson().fromJson(jsonInput, FileAttributeEntity.class);
        if (fileAttributeEntity.getFilePath().equals("fileResources/picture")) {
            UploadFileEntity uploadFileEntity = new UploadFileEntity();
            uploadFileEntity.setFileName(fileAttributeEntity.getFileName());
            uploadFileEntity.setFileExt(fileAttributeEntity.getFileExt());
            uploadFileEntity.setdFileState("2");
            uploadFileEntity.setFilePath(fileAttributeEntity.getFilePath());
            uploadFileEntity.setFileType("1");
            uploadFileEntity.setyFilePath(AppConstants.picturePath + fileAttributeEntity.getFileName() + ".jpg");
            uploadFileEntity.setIpsPath("certificate/picture");
            // The row is inserted before the download starts, so it exists even if the download
            // never completes.
            helper.insertFile(uploadFileEntity);
            new OssUtils(getCurrentActivity()).downloadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".jpg", AppConstants.picturePath, fileAttributeEntity.getFileName() + ".jpg");
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/video")){
            UploadFileEntity uploadFileEntity = new UploadFileEntity();
            uploadFileEntity.setFileName(fileAttributeEntity.getFileName());
            uploadFileEntity.setFileExt(fileAttributeEntity.getFileExt());
            uploadFileEntity.setdFileState("2");
            uploadFileEntity.setFilePath(fileAttributeEntity.getFilePath());
            uploadFileEntity.setFileType("2");
            uploadFileEntity.setyFilePath(AppConstants.videoPath + fileAttributeEntity.getFileName() + ".mp4");
            uploadFileEntity.setIpsPath("certificate/video");
            helper.insertFile(uploadFileEntity);

            new OssUtils(getCurrentActivity()).downloadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".mp4", AppConstants.videoPath, fileAttributeEntity.getFileName() + ".mp4");
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/record")) {
            UploadFileEntity uploadFileEntity = new UploadFileEntity();
            uploadFileEntity.setFileName(fileAttributeEntity.getFileName());
            uploadFileEntity.setFileExt(fileAttributeEntity.getFileExt());
            uploadFileEntity.setdFileState("2");
            uploadFileEntity.setFilePath(fileAttributeEntity.getFilePath());
            uploadFileEntity.setFileType("4");
            uploadFileEntity.setyFilePath(AppConstants.recordPath + fileAttributeEntity.getFileName() + ".m4a");
            uploadFileEntity.setIpsPath("certificate/record");
            helper.insertFile(uploadFileEntity);

            new OssUtils(getCurrentActivity()).downloadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".m4a", AppConstants.recordPath, fileAttributeEntity.getFileName() + ".m4a");
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/web")) {
            UploadFileEntity uploadFileEntity = new UploadFileEntity();
            uploadFileEntity.setFileName(fileAttributeEntity.getFileName());
            uploadFileEntity.setFileExt(fileAttributeEntity.getFileExt());
            uploadFileEntity.setdFileState("2");
            uploadFileEntity.setFilePath(fileAttributeEntity.getFilePath());
            uploadFileEntity.setFileType("3");
            uploadFileEntity.setyFilePath(AppConstants.webPath + fileAttributeEntity.getFileName() + ".jpg");
            uploadFileEntity.setIpsPath("certificate/web");
            helper.insertFile(uploadFileEntity);

            new OssUtils(getCurrentActivity()).downloadFile(-1, "example-bucket", fileAttributeEntity.getFilePath()+"/" + fileAttributeEntity.getFileName() + ".jpg", AppConstants.webPath, fileAttributeEntity.getFileName() + ".jpg");
        }
        // Completion arrives through the same listener type that upload uses; the name is cut at
        // its first dot, so "abc.jpg" sets the download state of the row for "abc" to "1" before
        // downloadSuccess is emitted.
        CallbackUtils.setOnUploadSuccessListener(new CallbackUtils.OnUploadSuccessListener() {
            @Override
            public void onUploadSuccess(String path) {
                //更新状态为下载成功
                helper.updateDownloadState(path.substring(0, path.indexOf(".")),"1");
                FileAttributeEntity fileAttributeEntity1 = new FileAttributeEntity();
                fileAttributeEntity1.setFileExt(fileAttributeEntity.getFileExt());
                fileAttributeEntity1.setFileName(fileAttributeEntity.getFileName());
                fileAttributeEntity1.setFilePath(fileAttributeEntity.getFilePath());
                String json =  new Gson().toJson(fileAttributeEntity1);
                reactApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("downloadSuccess",json);
            }
        });

        callback.invoke("下载文件");
    }

    //进行调用手机的其他程序查看图片操作
    @ReactMethod
    public void ViewFiles(String jsonInput, Callback callback) {
        // Opens the local capture file in an external viewer chosen by MIME type; a filePath
        // outside the four categories opens nothing, but the callback is still invoked.
        FileAttributeEntity fileAttributeEntity = new Gson().fromJson(jsonInput, FileAttributeEntity.class);
        if ("fileResources/picture".equals(fileAttributeEntity.getFilePath())) {
            Intent intentImg = new Intent(Intent.ACTION_VIEW);
            intentImg.addCategory(Intent.CATEGORY_DEFAULT);
            intentImg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(new File(AppConstants.picturePath + fileAttributeEntity.getFileName() + ".jpg"));
            String type = "image/*";
            intentImg.setDataAndType(uri, type);
            getCurrentActivity().startActivity(intentImg);
        } else if ("fileResources/video".equals(fileAttributeEntity.getFilePath())) {
            Intent intentVideo = new Intent(Intent.ACTION_VIEW);
            intentVideo.addCategory(Intent.CATEGORY_DEFAULT);
            intentVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(new File(AppConstants.videoPath + fileAttributeEntity.getFileName() + ".mp4"));
            String type = "video/*";
            intentVideo.setDataAndType(uri, type);
            getCurrentActivity().startActivity(intentVideo);
        } else if ("fileResources/record".equals(fileAttributeEntity.getFilePath())) {
            Intent intentVideo = new Intent(Intent.ACTION_VIEW);
            intentVideo.addCategory(Intent.CATEGORY_DEFAULT);
            intentVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(new File(AppConstants.recordPath + fileAttributeEntity.getFileName() + ".m4a"));
            String type = "audio/*";
            intentVideo.setDataAndType(uri, type);
            getCurrentActivity().startActivity(intentVideo);
        } else if ("fileResources/web".equals(fileAttributeEntity.getFilePath())) {
            Intent intentImg = new Intent(Intent.ACTION_VIEW);
            intentImg.addCategory(Intent.CATEGORY_DEFAULT);
            intentImg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(new File(AppConstants.webPath + fileAttributeEntity.getFileName() + ".jpg"));
            String type = "image/*";
            intentImg.setDataAndType(uri, type);
            getCurrentActivity().startActivity(intentImg);
        }
        callback.invoke("查看图片");
    }

    //进行删除存证文件的操作,并且数据库的记录删除掉
    @ReactMethod
    public void DeleteLocalFile(String jsonInput, Callback callback) {
        // The row is deleted by name before the file, so an unrecognised filePath still removes
        // the record but leaves any file on disk in place.
        FileAttributeEntity fileAttributeEntity = new Gson().fromJson(jsonInput, FileAttributeEntity.class);
        //删除数据库的记录
        helper.deleteByFileName(fileAttributeEntity.getFileName());
        if (fileAttributeEntity.getFilePath().equals("fileResources/picture")) {
            FileUtils.deleteFile(AppConstants.picturePath + fileAttributeEntity.getFileName() + ".jpg");
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/video")){
            FileUtils.deleteFile(AppConstants.videoPath + fileAttributeEntity.getFileName() + ".mp4");
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/record")) {
            FileUtils.deleteFile(AppConstants.recordPath + fileAttributeEntity.getFileName() + ".m4a");
        } else if (fileAttributeEntity.getFilePath().equals("fileResources/web")) {
            FileUtils.deleteFile(AppConstants.webPath + fileAttributeEntity.getFileName() + ".jpg");
        }
        callback.invoke("删除存证文件");
    }

    @ReactMethod
    public void IpsFileToLocalPhotoAlbum(String jsonInput, Callback callback) {
        Toast.makeText(getCurrentActivity(), "保存相册成功", Toast.LENGTH_SHORT).show();
        callback.invoke("证书文件保存本地");
    }

    @ReactMethod
    public void startDownloadPDFFile(String jsonInput, final Callback callback) {
        // A rendered <name>_pdf.jpg acts as a cache: if it exists in the category folder its path
        // is returned at once; otherwise the PDF at filePath/<name>.pdf is downloaded into that
        // folder. Example: certificate/picture with "abc" checks picturePath + "abc_pdf.jpg".
        String filePath, fileName;
        FileAttributeEntity fileAttributeEntity = new Gson().fromJson(jsonInput, FileAttributeEntity.class);
        filePath = fileAttributeEntity.getFilePath();
        fileName = fileAttributeEntity.getFileName();
        if (filePath.equals("certificate/picture")) {
            if (FileUtils.fileExists(AppConstants.picturePath + fileName + "_pdf.jpg")) {
                callback.invoke(AppConstants.picturePath + fileName + "_pdf.jpg");
            } else {
                OssUtils ossUtils = new OssUtils(getCurrentActivity());
                ossUtils.downloadPdf("", filePath+"/" + fileName + ".pdf", AppConstants.picturePath + fileAttributeEntity.getFileName() + ".pdf", fileName);
            }
        } else if (filePath.equals("certificate/video")) {
            if (FileUtils.fileExists(AppConstants.videoPath + fileName + "_pdf.jpg")) {
                callback.invoke(AppConstants.videoPath + fileName + "_pdf.jpg");
            } else {
                OssUtils ossUtils = new OssUtils(getCurrentActivity());
                ossUtils.downloadPdf("", filePath+"/" + fileName + ".pdf", AppConstants.videoPath + fileAttributeEntity.getFileName() + ".pdf", fileName);
            }
        } else if (filePath.equals("certificate/record")) {
            if (FileUtils.fileExists(AppConstants.recordPath + fileName + "_pdf.jpg")) {
                callback.invoke(AppConstants.recordPath + fileName + "_pdf.jpg");
            } else {
                OssUtils ossUtils = new OssUtils(getCurrentActivity());
                ossUtils.downloadPdf("", filePath+"/" + fileName + ".pdf", AppConstants.recordPath + fileAttributeEntity.getFileName() + ".pdf", fileName);
            }
        } else if (filePath.equals("certificate/web")) {
            if (FileUtils.fileExists(AppConstants.webPath + fileName + "_pdf.jpg")) {
                callback.invoke(AppConstants.webPath + fileName + "_pdf.jpg");
            } else {
                OssUtils ossUtils = new OssUtils(getCurrentActivity());
                ossUtils.downloadPdf("", filePath+"/" + fileName + ".pdf", AppConstants.webPath + fileAttributeEntity.getFileName() + ".pdf", fileName);
            }
        }
        // result names the downloaded PDF's stem; the PDF is rendered to bitmaps and saved, and
        // the callback fires only if the expected _pdf.jpg then exists, so a failed render leaves
        // JS unanswered.
        CallbackUtils.setOnDownloadSuccessListener(new CallbackUtils.OnDownloadSuccessListener() {
            @Override
            public void onDownloadSuccess(String type, String result) {
                if (filePath.equals("certificate/picture")) {
                    //文件名结尾一定要加_pdf
                    ArrayList<Bitmap> bitmaps = PdfUtils.pdfToBitmaps(getCurrentActivity(), AppConstants.picturePath + result + ".pdf");
                    PdfUtils.saveBitmaps(getCurrentActivity(), bitmaps, AppConstants.picturePath, result);
                    if (FileUtils.fileExists(AppConstants.picturePath + result + "_pdf.jpg")) {
                        String s = AppConstants.picturePath + result + "_pdf.jpg";
                        callback.invoke(s);
                    }
                } else if (filePath.equals("certificate/video")) {
                    //文件名结尾一定要加_pdf
                    ArrayList<Bitmap> bitmaps = PdfUtils.pdfToBitmaps(getCurrentActivity(), AppConstants.videoPath + result + ".pdf");
                    PdfUtils.saveBitmaps(getCurrentActivity(), bitmaps, AppConstants.videoPath, result);
                    if (FileUtils.fileExists(AppConstants.videoPath + result + "_pdf.jpg")) {
                        String s = AppConstants.videoPath + result + "_pdf.jpg";
                        callback.invoke(s);
                    }
                } else if (filePath.equals("certificate/record")) {
                    //文件名结尾一定要加_pdf
                    ArrayList<Bitmap> bitmaps = PdfUtils.pdfToBitmaps(getCurrentActivity(), AppConstants.recordPath + result + ".pdf");
                    PdfUtils.saveBitmaps(getCurrentActivity(), bitmaps, AppConstants.recordPath, result);
                    if (FileUtils.fileExists(AppConstants.recordPath + result + "_pdf.jpg")) {
                        String s = AppConstants.recordPath + result + "_pdf.jpg";
                        callback.invoke(s);
                    }
                } else if (filePath.equals("certificate/web")) {
                    //文件名结尾一定要加_pdf
                    ArrayList<Bitmap> bitmaps = PdfUtils.pdfToBitmaps(getCurrentActivity(), AppConstants.webPath + result + ".pdf");
                    PdfUtils.saveBitmaps(getCurrentActivity(), bitmaps, AppConstants.webPath, result);
                    if (FileUtils.fileExists(AppConstants.webPath + result + "_pdf.jpg")) {
                        String s = AppConstants.webPath + result + "_pdf.jpg";
                        callback.invoke(s);
                    }
                }
            }
        });
    }

    @ReactMethod
    public void IpsFileToWeChatShare(String jsonInput, Callback callback) {
        // Picture, video and record certificates share a PDF that must already be in the local
        // folder, for instance from startDownloadPDFFile; web certificates are always downloaded
        // first behind a modal dialog.
        String filePath, fileName;
        FileAttributeEntity fileAttributeEntity = new Gson().fromJson(jsonInput, FileAttributeEntity.class);
        filePath = fileAttributeEntity.getFilePath();
        fileName = fileAttributeEntity.getFileName();
        if (filePath.equals("certificate/picture")) {
            WxShareUtils.shareFile(getCurrentActivity(), AppConstants.picturePath + fileName + ".pdf",
                    fileName + ".pdf");
        } else if (filePath.equals("certificate/video")) {
            WxShareUtils.shareFile(getCurrentActivity(), AppConstants.videoPath + fileName + ".pdf",
                    fileName + ".pdf");
        } else if (filePath.equals("certificate/record")) {
            WxShareUtils.shareFile(getCurrentActivity(), AppConstants.recordPath + fileName + ".pdf",
                    fileName + ".pdf");
        } else if (filePath.equals("certificate/web")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
            builder.setTitle("提示");
            builder.setMessage("正在下载");
            builder.setCancelable(false);
            mAlertDialog = builder.create();
            mAlertDialog.show();
            OssUtils ossUtils = new OssUtils(getCurrentActivity());
            ossUtils.downloadPdf("", filePath+"/" + fileName + ".pdf", AppConstants.webPath + fileAttributeEntity.getFileName() + ".pdf", fileName);
        }
        // Acts only for certificate/web: it closes the dialog and shares the freshly downloaded
        // PDF named by result, while the other categories have already been shared above.
        CallbackUtils.setOnDownloadSuccessListener(new CallbackUtils.OnDownloadSuccessListener() {
            @Override
            public void onDownloadSuccess(String type, String result) {
                if (filePath.equals("certificate/web")) {
                    mAlertDialog.dismiss();
                    WxShareUtils.shareFile(getCurrentActivity(), AppConstants.webPath + result + ".pdf", result + ".pdf");
                }
            }
        });
        // Invoked right away, so for web certificates JS is answered before the download and share
        // have happened.
        callback.invoke("pdf分享到微信");
    }


    @ReactMethod
    public void gotoAppStore(String jsonInput, Callback callback) {
        // Drops the first 12 characters of jsonInput and parses the rest as the URI to view; input
        // of exactly 12 characters gives an empty URI, and shorter input throws.
        String result = jsonInput.substring(12);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(result);
        intent.setData(content_url);
        getCurrentActivity().startActivity(intent);
        callback.invoke("跳转应用商店");
    }

    @ReactMethod
    public void getQRCodeImg(String content, String name, Callback callback) {
        // The image goes to qrcode/<name>.jpg under the app's external Pictures directory, e.g.
        // name "invite" gives .../qrcode/invite.jpg; mkdirs also creates any missing parents.
        String directoryPath = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "qrcode";
        String filePath = directoryPath + File.separator + name + ".jpg";
        File file = new File(directoryPath);
        if (!file.exists()) {
            //不存在就创建一个保存二维码图片的文件夹
            file.mkdirs();
        }
        // Renders content into a 305x305 image; JS gets the file path on success or a failure
        // message as the same single string argument, so it tells them apart by content.
        boolean result = QRCodeUtil.createQRImage(content, 305, 305, null, filePath);
        if (result) {
            callback.invoke(filePath);
        } else {
            callback.invoke("获取二维码失败");
        }
    }
}
