/*
 * Records microphone audio to M4A files, lists and plays them back, and submits a chosen recording
 * as evidence to a remote service. Holding the start button records to a timestamp-named file. The
 * record icon first asks the server for a file name and then records under it, for at most one
 * hour. Recorder setup runs on one background thread, stopping waits for that setup, and results
 * reach the views as messageHandler codes. After an icon-path stop, a countdown panel either
 * deletes the file or uploads its hash and metadata, downloads certificate files, stores a local
 * row and opens BlockChainActivity.
 */
package com.daltatro.ips.blockchain.ui.record.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.blockchainview.BlockChainActivity;
import com.daltatro.ips.blockchain.ui.cameralibrary.util.FileUtil;
import com.daltatro.ips.blockchain.ui.constant.AppConstants;
import com.daltatro.ips.blockchain.ui.db.DBHelper;
import com.daltatro.ips.blockchain.ui.entity.EvidTypeEntity;
import com.daltatro.ips.blockchain.ui.entity.FileNameEntity;
import com.daltatro.ips.blockchain.ui.entity.ToUploadCureInfoEntity;
import com.daltatro.ips.blockchain.ui.entity.UUIDEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadCureInfoEntity;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;
import com.daltatro.ips.blockchain.ui.entity.UserInfoEntity;
import com.daltatro.ips.blockchain.ui.okhttp.CallBackUtil;
import com.daltatro.ips.blockchain.ui.okhttp.OkhttpUtil;
import com.daltatro.ips.blockchain.ui.record.adapter.AudioAdapter;
import com.daltatro.ips.blockchain.ui.record.base.BaseActivity;
import com.daltatro.ips.blockchain.ui.record.model.FileBean;
import com.daltatro.ips.blockchain.ui.util.CallbackUtils;
import com.daltatro.ips.blockchain.ui.util.FileSizeUtils;
import com.daltatro.ips.blockchain.ui.util.FileUtils;
import com.daltatro.ips.blockchain.ui.util.GuHuaUtils;
import com.daltatro.ips.blockchain.ui.util.OssUtils;
import com.daltatro.ips.blockchain.ui.util.PdfUtils;
import com.daltatro.ips.blockchain.ui.util.SharedPreferenceUtil;
import com.daltatro.ips.blockchain.ui.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Call;

/**
 * Registers itself with CallbackUtils in initListeners, so upload and download completions come
 * back to onUploadSuccess and onDownloadSuccess.
 */
public class RecordActivity extends BaseActivity implements CallbackUtils.OnDownloadSuccessListener, CallbackUtils.OnUploadSuccessListener {

    private Button startButton;
    private ListView listView;
    /**
     * Created and started on the executor thread in prepareRecording, then stopped on the UI
     * thread in stopRecording; null means no recorder is held.
     */
    private MediaRecorder mediaRecorder;
    /**
     * At most one player exists at a time: playRecording releases the previous one, and
     * finishPlayback nulls the field.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set to null when setup fails or the recording is shorter than one second.
     */
    private File recordFile;
    /**
     * 录音开始时间
     */
    private long recordStartTime;
    /**
     * 录音结束时间
     */
    private long recordEndTime;

    /**
     * Holds the recordings kept by stopRecording, in the order audioAdapter shows them, so a list
     * position indexes this list directly.
     */
    private List<FileBean> fileBeans;

    private Context context;

    private AudioAdapter audioAdapter;

    /**
     * A single thread, so the recorder release and setup queued by successive starts never
     * overlap.
     */
    private ExecutorService executor;

    /**
     * Holds only the latest setup task; stopRecording waits on it so that mediaRecorder is
     * assigned before it is read.
     */
    private Future<?> recordTask;

    private volatile boolean playing;

    /**
     * The next recording's name without extension: a millisecond timestamp on the button path, or
     * the server-issued name on the icon path.
     */
    private String fileBaseName;
    // tag 为 1 表示可开始录音，为 2 表示正在录音
    private ImageView recordView;
    private Chronometer recordTimer;
    private ImageView resetButton;
    private ImageView closeView;
    private LinearLayout guHuaLayout;
    private LinearLayout takeMediaLayout;
    private Chronometer guHuaTimer;
    private DBHelper dbHelper;
    private Cursor cursor;
    private TextView forensicsNumberView;
    private TextView phoneSizeView;
    /**
     * The server reply naming the current evidence recording; the .m4a, .pdf and thumbnail paths
     * are built from it, so it must be set before the panel's buttons act.
     */
    private FileNameEntity fileNameEntity;
    private AlertDialog progressDialog;
    private TextView tipView;
    /**
     * One instance is reused across submissions; submitEvidence overwrites every field it sends.
     */
    private ToUploadCureInfoEntity toUploadCureInfo = new ToUploadCureInfoEntity();
    private double longitude;
    private double latitude;
    private String street;
    private GuHuaUtils guHuaHelper;
    private ImageView guHuaOkView;
    // 固化弹窗的倒计时秒数
    private int countdown = 11;
    // 录音一小时后自动停止的计时器
    private CountDownTimer hourTimer;

    /**
     * Builds the layout and the non-view state: database, executor, recording list and panel
     * helper.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_record_layout);

        context = this;
        Intent intent = getIntent();
        // The capture location comes from the launching Intent and defaults to 0.0 when absent;
        // submitEvidence sends it with the evidence.
        longitude = intent.getDoubleExtra("longitude", 0.0);
        latitude = intent.getDoubleExtra("latitude", 0.0);
        street = intent.getStringExtra("street");

        dbHelper = new DBHelper(this);
        // Stays open for the activity's lifetime and is closed together with dbHelper in
        // onDestroy.
        cursor = dbHelper.queryAll();

        executor = Executors.newSingleThreadExecutor();
        fileBeans = new ArrayList<>();

        guHuaHelper = new GuHuaUtils();
    }

    /**
     * Binds the views, puts the record icon in its ready state, shows free storage and requests
     * the user's remaining count.
     */
    @Override
    protected void initData() {
        startButton = findViewById(R.id.start_tv);
        listView = findViewById(R.id.listview);
        closeView = findViewById(R.id.activity_media_layout_close_iv);
        recordView = findViewById(R.id.activity_media_layout_start_record_iv);
        // Tag 1 is the ready state the click handler checks. It must be an Integer, because the
        // handler casts the tag to int.
        recordView.setTag(1);
        recordTimer = findViewById(R.id.activity_media_layout_chronometer);
        resetButton = findViewById(R.id.activity_media_layout_reset_iv);
        guHuaLayout = findViewById(R.id.activity_camera_layout_guhua_ll);
        takeMediaLayout = findViewById(R.id.activity_media_layout_take_media_ll);
        guHuaTimer = findViewById(R.id.activity_camera_layout_chronomter);

        forensicsNumberView = findViewById(R.id.forensics_number);
        phoneSizeView = findViewById(R.id.phone_size);
        String spaceText = FileUtil.getFreeSpaceText(this);
        phoneSizeView.setText(spaceText);

        // Fills forensicsNumberView asynchronously, once the server answers.
        loadUserInfo();

        guHuaOkView = findViewById(R.id.guhua_ok_iv);
    }

    @Override
    protected void initListeners() {

        // Push-to-talk: a press starts a recording, and a release or cancel stops it.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // A timestamp keeps button recordings distinct; for example, a press at
                        // 1234 ms writes 1234.m4a.
                        fileBaseName = String.valueOf(System.currentTimeMillis());
                        // Runtime permission checks apply only above API 22 (LOLLIPOP_MR1); older
                        // devices start recording directly.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            checkPermissionsAndRecord();
                        } else {
                            startRecording();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        stopRecording();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording();
                        break;
                }
                // Returning true keeps the touch stream, so ACTION_UP and ACTION_CANCEL reach this
                // listener.
                return true;
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                // The position indexes fileBeans directly, because the adapter is built over that
                // same list.
                playRecording(fileBeans.get(position).getFile());
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordActivity.this.finish();
            }
        });

        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tag 1 begins a new evidence recording; any other tag stops the current one and
                // shows the confirmation panel.
                if ((int) recordView.getTag() == 1) {
                    // Recording starts only after the server supplies a file name (see
                    // requestFileName); the hour timer below starts at once.
                    requestFileName();

                    // 3600000 ms with 1000 ms ticks gives the one-hour cap. onTick is empty, so
                    // only onFinish matters.
                    hourTimer = new CountDownTimer(3600000, 1000) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            // 停止录音
                            stopRecording();
                            // Restores the ready state the same way the manual stop does: start
                            // icon, tag 1, and the chronometer reset to zero and halted.
                            recordView.setImageResource(R.drawable.zyl_start_recoed);
                            recordView.setTag(1);
                            recordTimer.setBase(SystemClock.elapsedRealtime());
                            recordTimer.stop();

                            // 显示固化弹窗
                            guHuaHelper.bindViews(guHuaLayout).setOnCancleClickListener(new GuHuaUtils.OnCancleClickListener() {
                                // Cancel discards the evidence: it stops the countdown, brings
                                // back the capture controls, resets countdown and deletes the
                                // recording.
                                @Override
                                public void onCancleClick() {
                                    guHuaTimer.stop();
                                    guHuaLayout.setVisibility(View.GONE);
                                    takeMediaLayout.setVisibility(View.VISIBLE);
                                    countdown = 11;
                                    // The path is recordPath plus the server name plus .m4a, which
                                    // is the file prepareRecording wrote for this recording.
                                    FileUtils.deleteFile(AppConstants.recordPath + fileNameEntity.getData().getFileName()+".m4a");
                                }
                            }).setOnConfirmClickListener(new GuHuaUtils.OnConfirmClickListener() {
                                @Override
                                public void onConfirmClick() {
                                    // Stopping the countdown first means the tick handler can no
                                    // longer close the panel while the upload is in progress.
                                    guHuaTimer.stop();
                                    // 显示进度dialog
                                    if (progressDialog == null) {
                                        // Created once and then reused. resetUi and
                                        // onDownloadSuccess dismiss it, so it must exist before
                                        // submitEvidence runs.
                                        progressDialog = new AlertDialog.Builder(RecordActivity.this, R.style.CustomProgressDialog).create();
                                    }
                                    // A fresh view is inflated each time, and tipView is rebound
                                    // to it so that uploadCureInfo updates the visible text.
                                    View dialogView = LayoutInflater.from(RecordActivity.this).inflate(R.layout.custom_progress_dialog_view, null);
                                    progressDialog.setView(dialogView, 0, 0, 0, 0);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    tipView = dialogView.findViewById(R.id.tvTip);
                                    tipView.setText("取证正在固化，请保持网络畅通");
                                    progressDialog.show();

                                    guHuaLayout.setVisibility(View.GONE);
                                    takeMediaLayout.setVisibility(View.VISIBLE);

                                    // Passes the field itself, so submitEvidence's parameter and
                                    // this.fileNameEntity are the same object here.
                                    submitEvidence(fileNameEntity);
                                }
                            }).show();

                            // Hides the capture controls while the panel is shown; every path that
                            // closes the panel makes them visible again.
                            takeMediaLayout.setVisibility(View.GONE);

                            // The chronometer ticks about once a second. The first tick moves
                            // countdown from 11 to 10 and shows "10s". After 11 ticks it reaches
                            // 0, and the panel closes without deleting or submitting anything.
                            guHuaTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                @Override
                                public void onChronometerTick(Chronometer chronometer) {
                                    countdown--;
                                    guHuaTimer.setText(countdown + "s");
                                    if (countdown == 0) {
                                        guHuaTimer.stop();
                                        guHuaLayout.setVisibility(View.GONE);
                                        takeMediaLayout.setVisibility(View.VISIBLE);
                                        countdown = 11;
                                    }
                                }
                            });
                            // The listener is replaced each time a panel is shown, so only one
                            // countdown logic runs.
                            guHuaTimer.start();
                        }
                    }.start();

                } else {
                    // 停止录音
                    hourTimer.cancel();
                    // The hour timer is cancelled just before this, so its onFinish cannot stop
                    // the recording and show the panel a second time.
                    stopRecording();
                    recordView.setImageResource(R.drawable.zyl_start_recoed);
                    recordView.setTag(1);
                    recordTimer.setBase(SystemClock.elapsedRealtime());
                    recordTimer.stop();

                    // 显示固化弹窗
                    guHuaHelper.bindViews(guHuaLayout).setOnCancleClickListener(new GuHuaUtils.OnCancleClickListener() {
                        // Same cancel and confirm handlers as in the timeout path inside onFinish;
                        // any change must be made to both copies.
                        @Override
                        public void onCancleClick() {
                            guHuaTimer.stop();
                            guHuaLayout.setVisibility(View.GONE);
                            takeMediaLayout.setVisibility(View.VISIBLE);
                            countdown = 11;
                            FileUtils.deleteFile(AppConstants.recordPath + fileNameEntity.getData().getFileName()+".m4a");
                        }
                    }).setOnConfirmClickListener(new GuHuaUtils.OnConfirmClickListener() {
                        @Override
                        public void onConfirmClick() {
                            guHuaTimer.stop();
                            // 显示进度dialog
                            if (progressDialog == null) {
                                progressDialog = new AlertDialog.Builder(RecordActivity.this, R.style.CustomProgressDialog).create();
                            }
                            View dialogView = LayoutInflater.from(RecordActivity.this).inflate(R.layout.custom_progress_dialog_view, null);
                            progressDialog.setView(dialogView, 0, 0, 0, 0);
                            progressDialog.setCanceledOnTouchOutside(false);
                            tipView = dialogView.findViewById(R.id.tvTip);
                            tipView.setText("取证正在固化，请保持网络畅通");
                            progressDialog.show();

                            guHuaLayout.setVisibility(View.GONE);
                            takeMediaLayout.setVisibility(View.VISIBLE);

                            submitEvidence(fileNameEntity);
                        }
                    }).show();

                    takeMediaLayout.setVisibility(View.GONE);

                    // Same 11-tick countdown as the timeout path.
                    guHuaTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            countdown--;
                            guHuaTimer.setText(countdown + "s");
                            if (countdown == 0) {
                                guHuaTimer.stop();
                                guHuaLayout.setVisibility(View.GONE);
                                takeMediaLayout.setVisibility(View.VISIBLE);
                                countdown = 11;
                            }
                        }
                    });
                    guHuaTimer.start();
                }
            }
        });

        // Stops recording without showing the panel. The file written so far stays on disk, and it
        // is added to the list if it is at least one second long.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 停止录音
                if (hourTimer != null) {
                    // Null until the first icon click, because a reset can come before any timer
                    // exists.
                    hourTimer.cancel();
                }
                stopRecording();
                recordView.setImageResource(R.drawable.zyl_start_recoed);
                recordView.setTag(1);
                recordTimer.setBase(SystemClock.elapsedRealtime());
                recordTimer.stop();
            }
        });

        // Routes upload and download results from CallbackUtils to this activity's listener
        // methods.
        CallbackUtils.setOnUploadSuccessListener(this);
        CallbackUtils.setOnDownloadSuccessListener(this);
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Updates the button on the caller's thread, then queues the setup so the slow recorder
        // start stays off the UI thread.
        startButton.setText(R.string.stop_by_up);
        startButton.setBackgroundResource(R.drawable.bg_gray_round);
        Runnable runn = new Runnable() {
            @Override
            public void run() {
                // Releases any leftover recorder first, because prepareRecording always creates a
                // new one.
                releaseRecorder();
                prepareRecording();
            }
        };
        // Overwrites recordTask, so stopRecording waits only on the newest setup.
        recordTask = executor.submit(runn);
    }

    /**
     * record error
     */
    private void onRecordError() {
        // Runs on the executor thread, so the failure toast is posted through messageHandler with
        // code 101 instead of being shown directly.
        recordFile = null;
        releaseRecorder();
        messageHandler.sendEmptyMessage(101);
    }

    /**
     * 初始化并开始录音
     */
    private void prepareRecording() {
        // Runs on the executor thread.
        mediaRecorder = new MediaRecorder();
        File dir = new File(AppConstants.recordPath);
        if (!dir.exists()) {
            // Creates the whole record directory tree on first use.
            dir.mkdirs();
        }
        // The file is the record directory plus fileBaseName plus .m4a; for example, fileBaseName
        // 1234 gives .../1234.m4a. fileBaseName must be set before this task runs.
        recordFile = new File(dir.getAbsolutePath()
                + File.separator
                + fileBaseName
                + ".m4a");
        try {
            recordFile.createNewFile();
            // MediaRecorder requires this order: source, output format, encoder settings, output
            // file, prepare, then start. Calls made out of order throw IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Produces 44.1 kHz AAC at 96 kbit/s in an MPEG-4 container, which matches the .m4a
            // extension.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioSamplingRate(44100);// 设置采样频率
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(96000);// 设置音频编码比特率
            mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // 录音开始时间
            recordStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            // Any failure in file creation or recorder setup ends in onRecordError, which clears
            // recordFile and releases the recorder.
            e.printStackTrace();
            onRecordError();
        }
    }

    /**
     * 停止录音并释放资源
     */
    private void stopRecording() {
        // The button is restored first, so the view resets even when there is no recording to
        // stop.
        startButton.setText(R.string.speak_by_press);
        startButton.setBackgroundResource(R.drawable.bg_white_round);

        // get() blocks the UI thread until the setup finishes, so mediaRecorder below reflects the
        // latest start or failure.
        if (recordTask != null) {
            try {
                // 等待工作线程上的录音准备完成
                recordTask.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Also null after a failed setup, so the method returns before touching the timing or the
        // list.
        if (mediaRecorder == null) {
            // 没有正在进行的录音
            return;
        }
        try {
            // Catching the exception lets the timing and the release below still run.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 开始后立即停止时没有录到数据
            e.printStackTrace();
        }
        // 录音结束时间
        recordEndTime = System.currentTimeMillis();
        // Integer division truncates. A 1999 ms recording gives 1 second and is kept; a 999 ms
        // recording gives 0 and triggers message 102. The short file is not deleted, only its
        // reference is cleared.
        int seconds = (int) ((recordEndTime - recordStartTime) / 1000);
        if (seconds >= 1) {
            FileBean file = new FileBean();
            file.setFile(recordFile);
            file.setDuration(seconds);
            fileBeans.add(file);
            // Message 100 rebinds the adapter on the UI thread, so the new entry appears.
            messageHandler.sendEmptyMessage(100);
        } else {
            recordFile = null;
            messageHandler.sendEmptyMessage(102);
        }
        // Release comes last, so the recorder is freed on every path that gets this far.
        releaseRecorder();
    }

    /**
     * Safe to call repeatedly: nulling the field lets later calls, and stopRecording's null check,
     * see that no recorder is held.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so that its onFinish cannot touch views after destruction.
        if (hourTimer != null) {
            hourTimer.cancel();
        }
        releaseRecorder();
        // shutdownNow drops queued setup tasks and interrupts the running one.
        executor.shutdownNow();
        // The cursor opened in initViews is closed before its helper is closed.
        cursor.close();
        dbHelper.close();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * Worker-thread and player code posts these codes instead of touching views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // setAdapter is called again even when the adapter already exists, which rebinds
                // the list to the grown fileBeans.
                case 100:
                    if (audioAdapter == null) {
                        audioAdapter = new AudioAdapter(RecordActivity.this, fileBeans, R.layout.file_item_layout);
                    }
                    listView.setAdapter(audioAdapter);
                    break;
                case 101:
                    showToast(getString(R.string.record_fail));
                    break;
                case 102:
                    showToast(getString(R.string.time_too_short));
                    break;
                case 103:
                    showToast(getString(R.string.play_over));
                    break;
                case 104:
                    showToast(getString(R.string.play_error));
                    break;
                // Opens BlockChainActivity with the same extras as onDownloadSuccess, built from
                // the current server file name.
                case 273:
                    guHuaOkView.setVisibility(View.GONE);
                    // 启动区块链界面
                    Intent blockChainIntent = new Intent();
                    blockChainIntent.setClass(RecordActivity.this, BlockChainActivity.class);
                    blockChainIntent.putExtra("pdfFileName", fileNameEntity.getData().getFileName() + ".pdf");
                    blockChainIntent.putExtra("pdfPath", AppConstants.recordPath + fileNameEntity.getData().getFileName() + ".pdf");
                    blockChainIntent.putExtra("pdfThumbnail", AppConstants.recordPath + fileNameEntity.getData().getFileName() + "_pdf.jpg");
                    blockChainIntent.putExtra("fileName", fileNameEntity.getData().getFileName());
                    blockChainIntent.putExtra("inType", "record");
                    startActivity(blockChainIntent);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * 检测是否有录音权限
     */
    private void checkPermissionsAndRecord() {

        // Both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE must be granted. Otherwise both are
        // requested with code 1, and recording waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(RecordActivity.this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(RecordActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            //所要申请的权限
            String[] permission = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(RecordActivity.this, permission, 1);
        }
    }

    /**
     * 处理权限申请的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Code 1 matches checkPermissionsAndRecord. Only grantResults[0], which is RECORD_AUDIO as
        // the first requested permission, decides whether recording starts; other codes go to the
        // superclass.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 播放录音
     */
    void playRecording(File audioFile) {
        // Called from list clicks and from PlayRecordingRunnable. Any current playback is released
        // first, so only one player exists.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            // Completion and error both end in finishPlayback, which posts 103 or 104 and frees
            // the player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    finishPlayback(true);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    finishPlayback(false);
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    return true;
                }
            });
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(false);
            // prepare is synchronous and blocks the calling thread until the file is ready. An
            // unreadable file throws IOException and ends in finishPlayback(false).
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            finishPlayback(false);
        }
    }

    private void finishPlayback(boolean success) {

        playing = false;
        if (success) {
            messageHandler.sendEmptyMessage(103);
        } else {
            messageHandler.sendEmptyMessage(104);
        }
        if (mediaPlayer != null) {
            // Listeners are detached before stop, reset and release, so the player being torn down
            // cannot call back into this method.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Asks the server for the evidence file name. The recording, the icon state and fileNameEntity
     * change only inside onSuccess.
     */
    private void requestFileName() {
        EvidTypeEntity evidTypeEntity = new EvidTypeEntity();
        // The evidence type "3" is the same value that submitEvidence sends.
        evidTypeEntity.setEvidType("3");
        evidTypeEntity.setClientType("Android");
        evidTypeEntity.setVersionNo(SystemUtil.getVersionName(this));
        evidTypeEntity.setDeviceType(SystemUtil.getDeviceType());
        OkhttpUtil.postJson("https://api.example:10086/ips/cure/getFileName", new Gson().toJson(evidTypeEntity), new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("init", "123");
                // The click handler has already started the hour timer, so it is cancelled here;
                // no recording began.
                hourTimer.cancel();
                showToast(getString(R.string.record_fail));
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    FileNameEntity entity = new Gson().fromJson(response, FileNameEntity.class);
                    // A reply without data cancels the timer and reports failure, and nothing is
                    // recorded.
                    if (entity.getData() == null) {
                        hourTimer.cancel();
                        showToast(getString(R.string.record_fail));
                        return;
                    }
                    String name = entity.getData().getFileName();
                    // A name that would resolve outside the record directory, such as one
                    // containing "../", is dropped: fileNameEntity is not updated and no recording
                    // starts.
                    if (name != null && !isInRecordDir(name + ".m4a")) {
                        return;
                    }
                    // Stored before recording starts, so the panel handlers and submitEvidence use
                    // this name.
                    fileNameEntity = entity;
                    // A null name leaves the icon in its ready state with nothing recorded.
                    if (fileNameEntity.getData().getFileName() != null) {
                        fileBaseName = fileNameEntity.getData().getFileName();
                        // fileBaseName is set first, because the queued setup reads it when it
                        // builds the file path.
                        startRecording();

                        recordView.setImageResource(R.drawable.zyl_stop_record);// 更改图标为停止录音
                        recordView.setTag(2);
                        // Setting the base to now before start makes the chronometer count from
                        // 00:00.
                        recordTimer.setBase(SystemClock.elapsedRealtime());
                        recordTimer.start();
                    }
                }
            }
        });
    }

    /**
     * Posts the evidence metadata as JSON. On success it starts the certificate downloads; on
     * failure it resets the panel and the dialog.
     */
    private void uploadCureInfo(String toUploadCureInfo, final String filePath, final String fileName) {
        OkhttpUtil.postJson("https://api.example:10086/ips/cure/uploadCureInfo", toUploadCureInfo, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.i("init", "123");
                // resetUi dismisses progressDialog, which the confirm handler created before
                // submitEvidence ran.
                resetUi();
                showToast("取证失败，请保持网络畅通");
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    // The panel closes and countdown resets on any non-null reply, before the
                    // reply's contents are checked.
                    guHuaLayout.setVisibility(View.GONE);
                    takeMediaLayout.setVisibility(View.VISIBLE);
                    countdown = 11;
                    UploadCureInfoEntity uploadCureInfoEntity = new Gson().fromJson(response, UploadCureInfoEntity.class);
                    // Success requires data and a PDF name that stays inside the record directory.
                    // A name that leaves it takes the failure branch, which deletes the recording.
                    if (uploadCureInfoEntity.getData() != null
                            && isInRecordDir(uploadCureInfoEntity.getData().getFileName() + ".pdf")) {
                        // 固化成功
                        CallbackUtils.guhuaSuccessListener.onGuhuaSuccess();
                        // tipView belongs to the current dialog, which stays open until
                        // onDownloadSuccess dismisses it.
                        tipView.setText("正在下载认证证书");
                        OssUtils ossUtils = new OssUtils(RecordActivity.this);
                        // Saved as recordPath plus name plus .pdf, with type "pdf", the only type
                        // onDownloadSuccess acts on.
                        ossUtils.downloadFile("pdf", uploadCureInfoEntity.getData().getPdfUrl(), AppConstants.recordPath + uploadCureInfoEntity.getData().getFileName() + ".pdf", uploadCureInfoEntity.getData().getFileName());

                        // The local row is written right after the downloads are requested, not
                        // after they finish.
                        saveUploadFileRecord();

                        // The .ips file is requested only when the reply has an ipsUrl, and its
                        // type is empty rather than "pdf".
                        if (uploadCureInfoEntity.getData().getIpsUrl() != null) {
                            OssUtils ossUtilsIps = new OssUtils(RecordActivity.this);
                            ossUtilsIps.downloadFile("", uploadCureInfoEntity.getData().getIpsUrl(), AppConstants.recordPath + uploadCureInfoEntity.getData().getFileName() + ".ips", uploadCureInfoEntity.getData().getFileName());
                        }
                    } else {
                        resetUi();

                        // 取证出错或失败
                        Toast.makeText(RecordActivity.this, uploadCureInfoEntity.getResultMsg(), Toast.LENGTH_SHORT).show();
                        // filePath is AppConstants.recordPath, so this deletes the same .m4a the
                        // cancel button would.
                        FileUtils.deleteFile(filePath + fileNameEntity.getData().getFileName() + ".m4a");
                    }
                }
            }
        });
    }

    /**
     * Resolves both paths canonically, collapsing ".." and symlinks, and requires the target to
     * start with the base plus a separator. For example, base /data/rec with a.m4a gives
     * /data/rec/a.m4a, which is accepted; ../a.m4a gives /data/a.m4a, which is rejected. The added
     * separator stops /data/record from matching /data/rec. An IOException counts as outside.
     */
    private static boolean isInRecordDir(String name) {
        try {
            String base = new File(AppConstants.recordPath.isEmpty() ? "." : AppConstants.recordPath).getCanonicalPath();
            String target = new File(AppConstants.recordPath + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Requires progressDialog to be non-null. Restores the capture controls and the countdown, as
     * the other paths that close the panel do.
     */
    private void resetUi() {
        progressDialog.dismiss();
        guHuaTimer.stop();
        countdown = 11;
        guHuaLayout.setVisibility(View.GONE);
        takeMediaLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores a local database row for the recording. The size here is in MB, while submitEvidence
     * sends bytes.
     */
    private void saveUploadFileRecord() {
        double fileLength = FileSizeUtils.getFileSize(AppConstants.recordPath + fileNameEntity.getData().getFileName() + ".m4a", FileSizeUtils.SIZETYPE_MB);
        UploadFileEntity uploadFileEntity = new UploadFileEntity();
        uploadFileEntity.setFileName(fileNameEntity.getData().getFileName());
        uploadFileEntity.setFileType("4");
        uploadFileEntity.setuFileState("0");
        uploadFileEntity.setFileSize(String.valueOf(fileLength));
        uploadFileEntity.setCreateTime("2019.01.01");
        uploadFileEntity.setFileNote("取证描述");
        uploadFileEntity.setfUpload(10.0f);
        uploadFileEntity.setfDownload(10.0f);
        // The cast drops the fraction, so 2.7 MB is stored as 2.
        uploadFileEntity.setTotalExpectedEength((long) fileLength);
        // The object key and the local path both use the server name plus .m4a.
        uploadFileEntity.setObjectKey(fileNameEntity.getData().getFileName() + ".m4a");
        uploadFileEntity.setyFilePath(AppConstants.recordPath + fileNameEntity.getData().getFileName() + ".m4a");
        uploadFileEntity.setFilePath("fileResources/record");
        uploadFileEntity.setIpsPath("certificate/record");
        uploadFileEntity.setThumbnailUrl("");
        uploadFileEntity.setFileExt("m4a");
        dbHelper.insertFile(uploadFileEntity);
    }

    private void submitEvidence(FileNameEntity fileNameEntity) {
        // Nothing is sent unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String filePath = AppConstants.recordPath + fileNameEntity.getData().getFileName() + ".m4a";
            String fileName = fileNameEntity.getData().getFileName() + ".m4a";
            String sha256 = null;
            try {
                // If the file is missing, FileNotFoundException leaves the hash null, and the
                // request is still sent.
                sha256 = FileUtils.getFileSha256(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            toUploadCureInfo.setHash(sha256);
            // The size in bytes, truncated to a long.
            double fileLength = FileSizeUtils.getFileSize(AppConstants.recordPath + this.fileNameEntity.getData().getFileName() + ".m4a", FileSizeUtils.SIZETYPE_B);
            toUploadCureInfo.setFileSize((long) fileLength);
            toUploadCureInfo.setEvidType("3");
            toUploadCureInfo.setEvidPlace(street);
            toUploadCureInfo.setEvidMark("");
            toUploadCureInfo.setLon(String.valueOf(longitude));
            toUploadCureInfo.setLat(String.valueOf(latitude));
            toUploadCureInfo.setName(fileName);
            // The same stored uuid is also sent by loadUserInfo and onUploadSuccess.
            toUploadCureInfo.setUUID(SharedPreferenceUtil.getString(this, "uuid"));
            String terminalType = SystemUtil.getDeviceType();
            toUploadCureInfo.setTerminalType(terminalType);
            toUploadCureInfo.setClientType("Android");
            toUploadCureInfo.setVersionNo(SystemUtil.getVersionName(this));
            toUploadCureInfo.setDeviceType(SystemUtil.getDeviceType());

            String toUploadCure = new Gson().toJson(toUploadCureInfo);
            // Passes recordPath as the directory, so the failure branch can delete the recording.
            uploadCureInfo(toUploadCure, AppConstants.recordPath, this.fileNameEntity.getData().getFileName());
        }
    }

    /**
     * Acts only on "pdf" downloads. It renders the PDF pages to bitmaps saved beside the PDF,
     * closes the dialog and opens BlockChainActivity with the paths it needs.
     */
    @Override
    public void onDownloadSuccess(String fileType, final String fileName) {
        if (fileType.equals("pdf")) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // runOnUiThread runs at once when already on the UI thread and is queued
                    // otherwise. In the queued case, the activity below may start before the
                    // thumbnail exists.
                    ArrayList<Bitmap> pdfBitmaps = PdfUtils.pdfToBitmaps(RecordActivity.this, AppConstants.recordPath + fileName + ".pdf");
                    PdfUtils.saveBitmaps(RecordActivity.this, pdfBitmaps, AppConstants.recordPath, fileName);
                }
            });
            progressDialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(this, BlockChainActivity.class);
            intent.putExtra("pdfFileName", fileNameEntity.getData().getFileName() + ".pdf");
            intent.putExtra("pdfPath", AppConstants.recordPath + fileNameEntity.getData().getFileName() + ".pdf");
            intent.putExtra("pdfThumbnail", AppConstants.recordPath + fileNameEntity.getData().getFileName() + "_pdf.jpg");
            intent.putExtra("fileName", fileNameEntity.getData().getFileName());
            intent.putExtra("inType", "record");
            startActivity(intent);
        }
    }

    /**
     * Reports status "1" for the name plus .m4a. The reply is only logged, and failures are
     * ignored.
     */
    @Override
    public void onUploadSuccess(String fileName) {
        UploadEntity uploadEntity = new UploadEntity();
        uploadEntity.setUuid(SharedPreferenceUtil.getString(this, "uuid"));
        uploadEntity.setStatus("1");
        uploadEntity.setFileName(fileName + ".m4a");
        String uploadInfo = new Gson().toJson(uploadEntity);
        OkhttpUtil.postJson("https://api.example:10086/ips/evid/updateEvidStatus", uploadInfo, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onSuccess(String response) {
                Log.i("dev", response);
            }
        });
    }

    /**
     * Request body for the status update. Gson serializes its three fields by name, so only
     * setters are needed.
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

    /**
     * Fetches the user's remaining count and shows it. A reply without data shows the server's
     * message instead, and a network failure leaves the view unchanged.
     */
    private void loadUserInfo() {
        UUIDEntity uuidEntity = new UUIDEntity();
        uuidEntity.setUUID(SharedPreferenceUtil.getString(this, "uuid"));
        uuidEntity.setClientType("Android");
        uuidEntity.setVersionNo(SystemUtil.getVersionName(this));
        uuidEntity.setDeviceType(SystemUtil.getDeviceType());
        String uuidEntityStr = new Gson().toJson(uuidEntity);
        OkhttpUtil.postJson("https://api.example:10086/ips/user/getUserinfo", uuidEntityStr, new CallBackUtil.CallBackString() {

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    UserInfoEntity userInfoEntity = new Gson().fromJson(response, UserInfoEntity.class);
                    if (userInfoEntity.getData() != null) {
                        forensicsNumberView.setText(userInfoEntity.getData().getAvaiTimes());
                    } else {
                        Toast.makeText(RecordActivity.this, userInfoEntity.getResultMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {

            }
        });
    }
}
