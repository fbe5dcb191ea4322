/*
 * Lets the user open a web page, capture the whole rendered page as a JPEG, and submit it as
 * evidence to a remote service, then fetch the resulting certificate files. Control runs from a
 * click or keyboard action through URL checks, the page capture, and a server request for a file
 * name. It continues through the local save, an 11-second confirm window, and a SHA-256 hash and
 * metadata upload, ending in downloads whose completion comes back through the CallbackUtils
 * listeners. The fileNameEntity field carries the server-issued name between these asynchronous
 * steps, so each later step works on the most recent capture. Flags set by the WebView client
 * decide when a capture is allowed.
 */
package com.daltatro.ips.blockchain.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.blockchainview.BlockChainActivity;
import com.daltatro.ips.blockchain.ui.camera.c.widget.CameraContainer;
import com.daltatro.ips.blockchain.ui.cameralibrary.util.FileUtil;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.EvidTypeEntity;
import com.daltatro.ips.blockchain.ui.entity.FileNameEntity;
import com.daltatro.ips.blockchain.ui.entity.ToUploadCureInfoEntity;
import com.daltatro.ips.blockchain.ui.entity.UUIDEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadCureInfoEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.entity.UserInfoEntity;
import com.daltatro.ips.blockchain.ui.okhttp.CallBackUtil;
import com.daltatro.ips.blockchain.ui.okhttp.OkhttpUtil;
import com.daltatro.ips.blockchain.ui.record.base.BaseActivity;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.daltatro.ips.blockchain.ui.util.FileSizeUtils;
import com.daltatro.ips.blockchain.ui.util.FileUtils;
import com.daltatro.ips.blockchain.ui.util.GuHuaUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;
import com.daltatro.ips.blockchain.ui.util.PdfUtils;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;
import com.daltatro.ips.blockchain.ui.util.SystemUtil;
import com.daltatro.ips.blockchain.ui.web.lib.Screenshot;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * The activity registers itself as the CallbackUtils upload and download listener in initViews, so
 * download completions for any capture reach onDownloadSuccess here.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, CallbackUtils.OnDownloadSuccessListener, CallbackUtils.OnUploadSuccessListener {

    /**
     * Holds the most recent full-page capture and is overwritten by every takeScreenshot call.
     */
    private Bitmap pageBitmap;
    private int stage;
    /**
     * Server response holding the name for the current capture; the handler, save, submit, record
     * and download steps all read the name from here rather than receiving it as an argument.
     */
    private FileNameEntity fileNameEntity;
    /**
     * One instance is reused for every submission; submitCureInfo overwrites every field it sets
     * before serializing, so those fields never carry values from an earlier capture.
     */
    private ToUploadCureInfoEntity toUploadCureInfo = new ToUploadCureInfoEntity();
    private OssUtils ossUtils;
    private Context context;
    private TextView tipText, forensicsNumberText, phoneSizeText;
    /**
     * Seconds left in the confirm window. Each tick decrements before displaying, so the first
     * value shown is 10s and the window closes on the tick that reaches 0, after which the value
     * is set back to 11.
     */
    private int countdown = 11;//倒计时
    private LinearLayout takeLayout, guhuaLayout;
    private ImageView guhuaOkImageView;
    private ProgressBar progressBar = null;
    private android.support.v7.app.AlertDialog progressDialog;
    private Chronometer chronometer;
    /**
     * False from the moment each page starts loading until that page finishes; a capture only
     * proceeds while it is true.
     */
    private boolean pageFinished = false;
    /**
     * Stays 1 until the WebView client sees a page load start and sets it to 2, so nothing can be
     * captured before a page has been requested. Nothing in this class sets it back to 1.
     */
    private int pageType = 1;
    private String street;
    private double longitude, latitude;
    private GuHuaUtils guhuaUtils;
    private X5WebView webView;
    private TextView screenshotsText, gotoText;
    private ImageView backImageView;
    private CameraContainer cameraContainer;
    private Screenshot screenshot;
    /**
     * 地址输入框
     */
    private EditText urlEdit;
    /**
     * Local database that saveUploadFileRecord writes one row into for each capture the server
     * accepts.
     */
    private DBHelper dbHelper;
    /**
     * Looked up with the same view id as urlEdit in initViews, so both fields refer to one
     * EditText and reading either gives the same text.
     */
    private EditText searchEdit;

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
    }

    /**
     * Returning true marks the long press as consumed, so no further long-press handling runs for
     * a view using this listener.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * On message code 0x0111, hides the check mark and opens the certificate screen with the same
     * extras that onDownloadSuccess sends. It reads fileNameEntity, so a name must already have
     * been received before such a message is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x0111){
                    stage=0;
                    guhuaOkImageView.setVisibility(View.GONE);
                final Intent intent = new Intent();
                intent.setClass(WebActivity.this, BlockChainActivity.class);
              intent.putExtra("pdfFileName", fileNameEntity.getData().getFileName() + ".pdf");
                intent.putExtra("pdfPath", AppConstants.webPath+fileNameEntity.getData().getFileName() + ".pdf");
                intent.putExtra("pdfThumbnail", AppConstants.webPath+fileNameEntity.getData().getFileName() + "_pdf.jpg");
                intent.putExtra("fileName", fileNameEntity.getData().getFileName());
                intent.putExtra("inType", "web");
                startActivity(intent);
            }

        }
    };

    @Override
    protected void initViews() {
        // enableSlowWholeDocumentDraw has to be called before any WebView is created, which is why
        // it comes before setContentView inflates the layout. It lets the platform WebView draw
        // the whole document, not only the visible part, when a picture is captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_webview);
        context = this;

        // Location values default to 0 when the starting intent carries no extras; they are sent
        // along with each submission, together with street.
        longitude = getIntent().getDoubleExtra("longitude", 0);
        latitude = getIntent().getDoubleExtra("latitude", 0);
        street = getIntent().getStringExtra("street");
        dbHelper = new DBHelper(this);
        guhuaUtils=new GuHuaUtils();
        ossUtils = new OssUtils(this);
        webView = findViewById(R.id.web_view);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        screenshotsText = findViewById(R.id.activity_webview_screenshots_tv);
        screenshotsText.setOnClickListener(this);
        searchEdit = findViewById(R.id.webview_title_layout_search_et);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the icon is sized
        // to 40 x 40 pixels first.
        Drawable drawable = getResources().getDrawable(R.drawable.zyl_search);
        drawable.setBounds(0, 0, 40, 40);
        searchEdit.setCompoundDrawables(drawable, null, null, null);
        guhuaLayout = findViewById(R.id.activity_camera_layout_guhua_ll);
        chronometer = findViewById(R.id.activity_camera_layout_chronomter);
        gotoText = findViewById(R.id.webview_title_layout_goto_tv);
        gotoText.setOnClickListener(this);
        urlEdit = findViewById(R.id.webview_title_layout_search_et);
        cameraContainer = findViewById(R.id.camera_container);
        backImageView = findViewById(R.id.webview_title_layout_back_iv);
        backImageView.setOnClickListener(this);
        takeLayout = findViewById(R.id.take_quzheng_ll);
        // Both listeners are set through static setters, which is the only path by which download
        // and upload completions reach this screen.
        CallbackUtils.setOnUploadSuccessListener(this);
        CallbackUtils.setOnDownloadSuccessListener(this);
        // initWebView uses the webView field, so it must run after the view is looked up above.
        initWebView();
        forensicsNumberText = findViewById(R.id.forensics_number);
        phoneSizeText = findViewById(R.id.phone_size);
        String sizeString = FileUtil.getFreeSpaceText(this);
        phoneSizeText.setText("手机可用空间：" + sizeString);
        // The reply to this asynchronous request writes into forensicsNumberText, which is looked
        // up just before the call.
        loadUserInfo();
        guhuaOkImageView = findViewById(R.id.guhua_ok_iv);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action loads a page. Returning false leaves the action unconsumed,
                // so the system's default handling of it still runs.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    final String url = searchEdit.getText().toString().trim();

                    if (!Patterns.WEB_URL.matcher(url).matches()) {
                        Toast.makeText(WebActivity.this, "请输入正确网址", Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        String startString = searchEdit.getText().toString();
                        if (startString.contains("http") || startString.contains("https")) {
                            webView.loadUrl(urlEdit.getText().toString().trim());
                        } else {
                            String loadUrl = "http://" + searchEdit.getText().toString().trim();
                            webView.loadUrl(loadUrl);
                        }
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Writes the capture to the web folder and, only when a non-empty file results, opens the
     * confirm window whose buttons either discard the file or submit it.
     */
    private void saveBitmapToFile(Bitmap bitmap, String fileName, Context context) {
        File rootFile = new File(AppConstants.webPath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        // The path is built from the absolute folder path plus a separator, while the checks below
        // use webPath + fileName directly; both name the same file when webPath ends with a
        // separator.
        String imageFileName = rootFile.getAbsolutePath() + File.separator + fileName + ".jpg";
        File imageFile = new File(imageFileName);
        try {
            if (!imageFile.exists()) {
                imageFile.getParentFile().mkdirs();
                imageFile.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            if (bitmap != null) {
                // Quality 10 keeps the JPEG small. The hash and size sent later are computed from
                // these compressed bytes. With a null bitmap the file is left empty, and the size
                // check below then deletes it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outputStream);
            }
            outputStream.flush();
            outputStream.close();
            Log.i("qwe", "===file_size===" + FileSizeUtils.getFileSize(AppConstants.webPath + fileName + ".jpg", FileSizeUtils.SIZETYPE_B));
            // A missing or zero-byte file means nothing usable was written, so it is deleted and
            // no confirm window opens.
            if (FileUtils.fileExists(AppConstants.webPath + fileName + ".jpg")&&FileSizeUtils.getFileSize(AppConstants.webPath + fileName + ".jpg", FileSizeUtils.SIZETYPE_B)>0) {
                chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        countdown--;
                        WebActivity.this.chronometer.setText(countdown + "s");
                        // Reaching 0 closes the window the same way cancel does, but unlike the
                        // cancel button it leaves the JPEG on disk.
                        if (countdown == 0) {
                            guhuaLayout.setVisibility(View.GONE);
                            takeLayout.setVisibility(View.VISIBLE);
                            WebActivity.this.chronometer.stop();
                            countdown = 11;
                        }
                    }
                });
                chronometer.start();
                guhuaUtils.bindViews(guhuaLayout).setOnCancleClickListener(new GuHuaUtils.OnCancleClickListener() {
                    @Override
                    public void onCancleClick() {
                        takeLayout.setVisibility(View.VISIBLE);
                        guhuaLayout.setVisibility(View.GONE);
                        countdown = 11;
                        chronometer.stop();
                      // A cancelled capture is removed so that it is never hashed or uploaded.
                      FileUtils.deleteFile(AppConstants.webPath + fileName + ".jpg");
                    }
                }).setOnConfirmClickListener(new GuHuaUtils.OnConfirmClickListener() {
                    @Override
                    public void onConfirmClick() {
                        // 1.创建一个Dialog
                        if (progressDialog == null) {
                            progressDialog = new android.support.v7.app.AlertDialog.Builder(WebActivity.this, R.style.CustomProgressDialog).create();
                        }
                        // 2.传入Layout布局
                        View dialogView = LayoutInflater.from(WebActivity.this).inflate(R.layout.custom_progress_dialog_view, null);
                        progressDialog.setView(dialogView, 0, 0, 0, 0);
                        progressDialog.setCanceledOnTouchOutside(false);
                        tipText = dialogView.findViewById(R.id.tvTip);
                        tipText.setText("取证正在固化，请保持网络畅通");
                        //提交固化，上传
                        progressDialog.show();
                        // Stopping the chronometer before submitting keeps the timeout from firing
                        // and resetting the layouts while the upload runs.
                        chronometer.stop();
                        countdown = 11;
                        takeLayout.setVisibility(View.VISIBLE);
                        guhuaLayout.setVisibility(View.GONE);
                        // The name is read from the field, which still refers to the capture just
                        // confirmed as long as no new capture has received a name in between.
                        submitCureInfo(fileNameEntity);
                    }
                }).show();
                takeLayout.setVisibility(View.GONE);
            } else {
                FileUtils.deleteFile(AppConstants.webPath + fileName + ".jpg");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    void initWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 0：始终允许混合内容
            webView.getSettings().setMixedContentMode(0);
        }
        WebViewClient mWebClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Together with onPageStarted below, this keeps pageFinished true only between a
                // page finishing and the next navigation starting.
                pageFinished = true;
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                pageFinished = false;
                pageType = 2;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView, s);
            }

            // Cancelling the handler aborts the load of any page whose certificate fails
            // validation instead of continuing with it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        };
        webView.setWebViewClient(mWebClient);
        webView.getSettings().setJavaScriptEnabled(true);
    }


    /**
     * capturePicture records the whole content, and the bitmap is sized to that picture. At 4
     * bytes per pixel in ARGB_8888, a 1080 x 10000 page needs 43,200,000 bytes, so memory use
     * grows with page length.
     */
    private Bitmap capturePage(WebView webview) {
        Log.i("qwe", "webview===" + webview);
        Picture pic = webview.capturePicture();
        Bitmap bitmap = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        pic.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap is captured before the file-name request is sent, so page changes while the
     * request is pending do not change what gets saved.
     */
    private void takeScreenshot() {
        pageBitmap = this.capturePage(webView);
        fetchFileNameAndSave(pageBitmap);
    }

    //截取网络图片保存到本地
    public void savePicture(final String name, String url) {
        // Glide loads the URL as a bitmap and re-encodes it into a byte array, which savaFileToSD
        // then writes out; any exception from the write is only printed.
        Glide.with(WebActivity.this)
                .load(url)//图片地址
                .asBitmap()
                .toBytes()
                .into(new SimpleTarget<byte[]>() {
                    @Override
                    public void onResourceReady(byte[] bitmap, GlideAnimation<? super byte[]> glideAnimation) {
                        try {
                            savaFileToSD(name, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    //命名和保存文件
    public void savaFileToSD(String filename, byte[] bitmap) throws Exception {
        //如果手机已插入sd卡
        String filePath;
        // Writing only happens while external storage is mounted; otherwise the user just sees a
        // toast.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // These files go to a "Test" folder under the external storage root, not into webPath.
            filePath = Environment.getExternalStorageDirectory().getCanonicalPath() + "/Test";
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            filePath = filePath + "/" + filename;
            FileOutputStream outputStream = new FileOutputStream(filePath);
            outputStream.write(bitmap);
            outputStream.close();
            // The toast names the folder, not the full file path.
            Toast.makeText(WebActivity.this, "图片已成功保存到" + file, Toast.LENGTH_SHORT).show();
            try {
                // insertImage adds a copy to the media store; a missing file is only printed, and
                // the scan broadcast below is still sent.
                MediaStore.Images.Media.insertImage(this.getContentResolver(), filePath, filename, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(                    //调用系统相册-在图库中更新该照片
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(new File(filePath)));
            WebActivity.this.sendBroadcast(intent);//这个广播的目的就是更新图库，发了这个广播进入相册就可以找到你保存的图片了

        } else {
            Toast.makeText(this, "SD卡不存在或者不可读写", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The trimmed text is read once here and shared by every branch below.
        final String url = searchEdit.getText().toString().trim();
        switch (v.getId()) {
            case R.id.activity_webview_screenshots_tv:
                Log.i("qwe", "type===" + pageType + "===isFinish===" + pageFinished);
                // The checks run in order: empty text, invalid address, no page requested yet,
                // page still loading. A capture starts only when all of them pass.
                if (url.equals("")) {
                    Toast.makeText(this, "请输入网址", Toast.LENGTH_SHORT).show();
                } else if (!Patterns.WEB_URL.matcher(url).matches()) {
                    Toast.makeText(this, "请输入正确网址", Toast.LENGTH_SHORT).show();
                } else if (pageType == 1) {
                    Toast.makeText(this, "请跳转网址后进行取证", Toast.LENGTH_SHORT).show();
                } else if (pageFinished) {
                    takeScreenshot();
                } else {
                    Toast.makeText(this, "正在加载", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.webview_title_layout_back_iv:
                finish();
                break;
            case R.id.webview_title_layout_goto_tv:
                if (!url.equals("")) {
                    if (!Patterns.WEB_URL.matcher(url).matches()) {
                        Toast.makeText(this, "请输入正确网址", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        String startString = searchEdit.getText().toString();
                        // Writing the prefixed address back matters because submitCureInfo later
                        // sends the field's text as the page address, so the submitted value
                        // includes the scheme.
                        if (startString.contains("http") || startString.contains("https")) {
                            webView.loadUrl(urlEdit.getText().toString().trim());
                        } else {
                            String loadUrl = "http://" + searchEdit.getText().toString().trim();
                            searchEdit.setText(loadUrl);
                            webView.loadUrl(loadUrl);
                        }
                    }
                    // The keyboard is hidden only after a valid address; an invalid one breaks out
                    // earlier and leaves the keyboard open.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    Toast.makeText(this, "请输入网址", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;

        }
    }

    /**
     * 根据URL获取网络图片
     */
    public Bitmap getBitmap(String urlString) {
        Bitmap bm = null;
        try {
            URL iconUrl = new URL(urlString);
            URLConnection conn = iconUrl.openConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            bm = BitmapFactory.decodeStream(in);
        } catch (
                IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenshot != null) {
            screenshot.release();
        }
    }

    private void fetchFileNameAndSave(final Bitmap bitmap) {
        EvidTypeEntity evidTypeEntity = new EvidTypeEntity();
        // Evidence type "4" is also sent with the submission in submitCureInfo, so the name
        // request and the upload are sent with the same type.
        evidTypeEntity.setEvidType("4");
        evidTypeEntity.setClientType("Android");
        evidTypeEntity.setVersionNo(SystemUtil.getVersionName(this));
        evidTypeEntity.setDeviceType(SystemUtil.getDeviceType());
        final String fetchFileNameUrl = "https://api.example:10086/ips/cure/getFileName";
        Gson gson = new Gson();
        String fetchJson = gson.toJson(evidTypeEntity);
        OkhttpUtil.postJson(fetchFileNameUrl, fetchJson, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("init", "123");
                Toast.makeText(WebActivity.this, "取证失败，请保持网络畅通", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                // A null response is ignored without any message to the user.
                if (response != null) {
                    fileNameEntity = new Gson().fromJson(response, FileNameEntity.class);
                    // The name is used to build file paths, so it must be present and must resolve
                    // inside webPath; otherwise the capture is dropped and a failure toast is
                    // shown.
                    if (fileNameEntity.getData() != null && fileNameEntity.getData().getFileName() != null && isInsideFileDir(fileNameEntity.getData().getFileName())) {
                        Log.i("qwe", "akldjfbitmap===" + String.valueOf(bitmap));
                        saveBitmapToFile(bitmap, fileNameEntity.getData().getFileName(), WebActivity.this);
                    } else {
                        Toast.makeText(WebActivity.this, "取证失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Builds the submission from the saved JPEG and the current screen state; nothing is sent when
     * external storage is not mounted.
     */
    private void submitCureInfo(FileNameEntity fileNameEntity) {
        String hash = null;
        //判断sd卡状态：
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String fileName = fileNameEntity.getData().getFileName();
            String filePath = AppConstants.webPath+ File.separator + fileName + ".jpg";
            String thumbnailName = fileNameEntity.getData().getFileName() + ".jpg";
            try {
                // If the file cannot be opened, the hash stays null, and Gson's default settings
                // then leave that field out of the JSON.
                hash = FileUtils.getFileSha256(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            toUploadCureInfo.setHash(hash);
            double file_size = FileSizeUtils.getFileSize(AppConstants.webPath + fileNameEntity.getData().getFileName() + ".jpg", FileSizeUtils.SIZETYPE_B);
            // The byte size is truncated to a whole number; for example 52340.0 bytes becomes
            // 52340.
            toUploadCureInfo.setFileSize((long) file_size);
            toUploadCureInfo.setEvidType("4");
            toUploadCureInfo.setEvidPlace(street);
            toUploadCureInfo.setEvidMark("");
            toUploadCureInfo.setLon(String.valueOf(longitude));
            toUploadCureInfo.setLat(String.valueOf(latitude));
            toUploadCureInfo.setName(thumbnailName);
            toUploadCureInfo.setUUID(SharedPreferenceUtil.getString(this, "uuid"));
            String terminalType = SystemUtil.getDeviceType();
            toUploadCureInfo.setTerminalType(terminalType);
            // The address comes from the search field at submit time, so any edit made after the
            // capture is what gets sent.
            toUploadCureInfo.setWebUrl(searchEdit.getText().toString().trim());
            toUploadCureInfo.setClientType("Android");
            toUploadCureInfo.setVersionNo(SystemUtil.getVersionName(this));
            toUploadCureInfo.setDeviceType(SystemUtil.getDeviceType());
            Gson gson = new Gson();
            String json = gson.toJson(toUploadCureInfo);
            // Only the folder and the bare name are passed; postCureInfo appends the extensions
            // itself.
            postCureInfo(json, AppConstants.webPath, fileNameEntity.getData().getFileName());
        }
    }

    private void postCureInfo(String json, final String filePath, final String fileName) {
        OkhttpUtil.postJson("https://api.example:10086/ips/cure/uploadCureInfo", json, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("init", "123");
                // On a network failure the dialog closes and the JPEG is deleted, so a failed
                // capture leaves no file behind.
                progressDialog.dismiss();
                Toast.makeText(WebActivity.this, "取证失败，请保持网络畅通", Toast.LENGTH_SHORT).show();
                //因取证失败，删除所取原文件
                FileUtils.deleteFile(filePath + fileName + ".jpg");
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    UploadCureInfoEntity uploadCureInfoEntity = new Gson().fromJson(response, UploadCureInfoEntity.class);
                    if (uploadCureInfoEntity.getData() != null) {
                        // Calls whatever listener is stored in CallbackUtils.guhuaSuccessListener,
                        // so that field must be set before a successful reply arrives.
                        CallbackUtils.guhuaSuccessListener.onGuhuaSuccess();
                        tipText.setText("正在下载认证证书");
                        //下载pdf
                        OssUtils ossUtils = new OssUtils(WebActivity.this);
                        // The PDF is fetched only when the server's name resolves inside webPath.
                        // The "pdf" type is what makes onDownloadSuccess handle its completion.
                        if (isInsideFileDir(uploadCureInfoEntity.getData().getFileName())) {
                            ossUtils.downloadFile("pdf", uploadCureInfoEntity.getData().getPdfUrl(), AppConstants.webPath + uploadCureInfoEntity.getData().getFileName() + ".pdf", uploadCureInfoEntity.getData().getFileName());
                        }
                        // The database record is written as soon as the downloads are started,
                        // without waiting for them to finish.
                        saveUploadFileRecord();
                        //下载ips文件
                        if (uploadCureInfoEntity.getData().getIpsUrl() != null) {
                            // The ips file is named from fileNameEntity rather than from the
                            // response and is requested with an empty type, so onDownloadSuccess
                            // ignores its completion.
                            WebActivity.this.ossUtils.downloadFile("", uploadCureInfoEntity.getData().getIpsUrl(), filePath + WebActivity.this.fileNameEntity.getData().getFileName() + ".ips", WebActivity.this.fileNameEntity.getData().getFileName());
                        }
                    } else {
                        // The server returned no data: the window is reset, the server's message
                        // is shown, and the JPEG is deleted as in the failure branch.
                        resetCountdown();
                        progressDialog.dismiss();
                        Toast.makeText(WebActivity.this, uploadCureInfoEntity.getResultMsg(), Toast.LENGTH_SHORT).show();
                        //因取证失败，删除所取原文件
                        FileUtils.deleteFile(filePath + fileNameEntity.getData().getFileName() + ".jpg");
                    }
                }
            }
        });
    }

    private void saveUploadFileRecord() {
        // Size is measured in megabytes here. The string field keeps the fraction, while the cast
        // for the expected length truncates it; for example 2.7 becomes 2 and 0.4 becomes 0.
        double file_size = FileSizeUtils.getFileSize(AppConstants.webPath + fileNameEntity.getData().getFileName() + ".jpg", FileSizeUtils.SIZETYPE_MB);
        UploadFileEntity uploadFileEntity = new UploadFileEntity();
        uploadFileEntity.setFileName(WebActivity.this.fileNameEntity.getData().getFileName());
        uploadFileEntity.setFileType("3");
        uploadFileEntity.setuFileState("0");
        uploadFileEntity.setFileSize(String.valueOf(file_size));
        uploadFileEntity.setCreateTime("2019.01.01");
        uploadFileEntity.setFileNote("取证描述");
        uploadFileEntity.setfUpload(10);
        uploadFileEntity.setfDownload(10);
        uploadFileEntity.setTotalExpectedEength((long) file_size);
        uploadFileEntity.setObjectKey(WebActivity.this.fileNameEntity.getData().getFileName() + ".jpg");
        // The local JPEG path is stored next to the remote folder names used for the file and its
        // certificate.
        uploadFileEntity.setyFilePath(AppConstants.webPath + WebActivity.this.fileNameEntity.getData().getFileName() + ".jpg");
        uploadFileEntity.setFilePath("fileResources/web");
        uploadFileEntity.setIpsPath("certificate/web");
        uploadFileEntity.setThumbnailUrl("");
        uploadFileEntity.setFileExt("jpg");
        dbHelper.insertFile(uploadFileEntity);
    }

    @Override
    public void onDownloadSuccess(final String fileType, final String fileName) {
        // Only the PDF completion triggers the hand-off; completions of other types arrive here
        // too and are ignored.
        if (fileType.equals("pdf")) {
            // runOnUiThread runs the rendering at once when already on the UI thread and queues it
            // otherwise. The dismissal and navigation below do not wait for it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Renders the downloaded PDF's pages to bitmaps and saves them next to it,
                    // using the same folder and name that the extras below point at.
                    ArrayList<Bitmap> bitmaps = PdfUtils.pdfToBitmaps(WebActivity.this, AppConstants.webPath + fileName + ".pdf");
                    PdfUtils.saveBitmaps(WebActivity.this, bitmaps, AppConstants.webPath, fileName);
                }
            });
            progressDialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(this, BlockChainActivity.class);
            intent.putExtra("pdfFileName", fileNameEntity.getData().getFileName() + ".pdf");
            intent.putExtra("pdfPath", AppConstants.webPath + fileNameEntity.getData().getFileName() + ".pdf");
            intent.putExtra("pdfThumbnail", AppConstants.webPath + fileNameEntity.getData().getFileName() + "_pdf.jpg");
            intent.putExtra("fileName", fileNameEntity.getData().getFileName());
            intent.putExtra("inType", "web");
            startActivity(intent);
        }
    }

    @Override
    public void onUploadSuccess(String fileName) {
        UploadEntity uploadEntity = new UploadEntity();
        uploadEntity.setUUID(SharedPreferenceUtil.getString(this, "uuid"));
        uploadEntity.setEvidState("1");
        uploadEntity.setEvidFilename(fileName + ".jpg");
        Gson gson = new Gson();
        String uploadJson = gson.toJson(uploadEntity);
        OkhttpUtil.postJson("https://api.example:10086/ips/evid/updateEvidStatus", uploadJson, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onSuccess(String response) {
                Log.i("evid", response);
            }
        });
    }

    /**
     * Accepts a name only if the resolved path lies strictly below webPath. For a folder that
     * resolves to /data/web, "abc" gives /data/web/abc and passes, while "../abc" resolves to
     * /data/abc and fails.
     */
    private static boolean isInsideFileDir(String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            String base = new File(AppConstants.webPath).getCanonicalPath();
            // Canonical paths collapse ".." segments and resolve symbolic links before the
            // comparison, so neither can lead a name out of the folder.
            String target = new File(base, fileName).getCanonicalPath();
            // Adding the separator stops sibling folders from matching. For example, "../web2/x"
            // resolves to /data/web2/x, which starts with /data/web but not with /data/web/.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the screen back into its capture-ready state, matching what the cancel button and the
     * timeout do, but without deleting any file.
     */
    private void resetCountdown() {
        chronometer.stop();
        countdown = 11;
        guhuaLayout.setVisibility(View.GONE);
        takeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the stored uuid and device details and shows the remaining capture count from the
     * reply. A network failure is ignored, and a reply without data shows the server's message.
     */
    private void loadUserInfo() {
        UUIDEntity uuidEntity = new UUIDEntity();
        uuidEntity.setUUID(SharedPreferenceUtil.getString(this, "uuid"));
        uuidEntity.setClientType("Android");
        uuidEntity.setVersionNo(SystemUtil.getVersionName(this));
        uuidEntity.setDeviceType(SystemUtil.getDeviceType());
        Gson gson = new Gson();
        String uuidEntityStr = gson.toJson(uuidEntity);
        OkhttpUtil.postJson("https://api.example:10086/ips/user/getUserinfo", uuidEntityStr, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    UserInfoEntity userInfoEntity = new Gson().fromJson(response, UserInfoEntity.class);
                    if (userInfoEntity.getData() != null) {
                        forensicsNumberText.setText("可用取证次数：" + userInfoEntity.getData().getAvaiTimes());
                    } else {
                        Toast.makeText(WebActivity.this, userInfoEntity.getResultMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
