/*
 * Runs the screen for an incoming video intercom call from a device. It reads the call info and
 * two ids from the launching intent, then polls the device's call status every three seconds on a
 * background thread. The main thread turns each status into button visibility and a timestamped
 * status line. Answering sends an "answer" signal and on success builds a video player and a
 * voice-talk player; voice talk starts only after live video succeeds and the audio permission
 * check passes. Hanging up, rejecting, or the device going idle during playback closes the screen,
 * and a verification-code dialog retries playback after certain video failures.
 */
package com.teldarel.hik_flutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudOpenSDKListener;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;
import com.hikvision.cloud.sdk.util.LogUtils;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;

import g9.b;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import l8.AppConfig;
import l8.BaseActivity;
import l8.IntercomManager;
import l8.ResourceIds;

/**
 * 设备对讲动作
 */
public class VideoTalkActivity extends BaseActivity {

    /**
     * Replaced on every startPlayback call and null until the first one; a non-null value is the
     * only check used before stopping or releasing voiceTalkPlayer as well, so the two are always
     * created together.
     */
    public CloudVideoPlayer realPlayer;
    /**
     * Set in surfaceCreated and handed to each new video player, so playback started before the
     * surface exists gets a null holder.
     */
    public SurfaceHolder surfaceHolder;

    /**
     * 视频对讲详情
     */
    public TalkCallInfo talkCallInfo;

    public Button answerButton;
    public Button rejectButton;
    public Button hangupButton;
    public Button openGateButton;
    public ProgressBar progressBar;
    public TextView statusTextView;
    /**
     * Both come from the launching intent and are only forwarded in the open-gate request.
     */
    public String deviceId, holderId;
    /**
     * 是否已连接
     */
    public boolean realPlaying = false;
    /**
     * 区分是否已连接过对讲
     */
    public boolean verifyFlag;
    /**
     * true：要求输入校验码 false：不需要输入校验码
     */
    public boolean verifyCodeEnabled = true;
    /**
     * 设备当前状态
     */
    public static String state;
    /**
     * The current poller, or null when polling is stopped; each onResume replaces it with a new
     * thread.
     */
    public StatusPoller thread;
    public b permissions;
    /**
     * Built once in initView and shown by onRealPlayFailed; its confirm button stores the entered
     * code and restarts playback.
     */
    public AlertDialog verifyCodeDialog;
    /**
     * Created without an explicit Looper, so it runs on the thread that builds the activity; the
     * poller posts each status string here with what 0, and other message codes are ignored.
     */
    public Handler logHandler = new Handler(msg -> {
        if (msg.what == 0) {
            appendLog((String) msg.obj);
        }
        return false;
    });

    /**
     * Only used from appendLog on the main thread, which matters because SimpleDateFormat keeps
     * mutable state.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * 对讲
     */
    public CloudVideoPlayer voiceTalkPlayer;
    /**
     * 语音对讲监听
     */
    public CloudOpenSDKListener.OnVoiceTalkListener voiceTalkListener = new CloudOpenSDKListener.OnVoiceTalkListener() {
        @Override
        public void onStartVoiceTalkSuccess() {
        }

        @Override
        public void onStopVoiceTalkSuccess() {

        }

        // Voice-talk failures are not surfaced to the user; only live-video failures produce a
        // toast.
        @Override
        public void onVoiceTalkFail(int errorCode, final String description,
                                    String moduleCode, String remoteUrl) {
        }
    };
    /**
     * 实时预览监听
     */
    public CloudOpenSDKListener.OnRealPlayListener realPlayListener = new CloudOpenSDKListener.OnRealPlayListener() {
        @Override
        @SuppressLint("CheckResult")
        public void onRealPlaySuccess() {
            // Setting this before the next status poll lets the "onCall" branch show the hang-up
            // and open-gate buttons, and lets surfaceDestroyed remember that playback should
            // resume.
            realPlaying = true;
            progressBar.setVisibility(View.GONE);

            //语音对讲时，必须要提前获取下RECORD_AUDIO权限
            permissions.e(Manifest.permission.RECORD_AUDIO)
                    .i(permission -> {
                        if (permission.b) {
                            //动态授予权限
                            voiceTalkPlayer.startVoiceTalk();
                        } else if (permission.c) {
                            showToast("语音开启失败，拒绝权限，等待下次询问哦");
                        } else {
                            showToast("语音开启失败，不再弹出询问框，请前往APP应用设置中打开此权限");
                        }
                    });
        }

        @Override
        public void onStopRealPlaySuccess() {

        }

        @Override
        public void onRealPlayFailed(int errorCode, final String description,
                                     String moduleCode, String remoteUrl) {
            // The toast shows the numeric code and the module code, not the description text.
            showToast(String.format(Locale.CHINESE, "errorCode：%d, %s", errorCode, moduleCode));
            progressBar.setVisibility(View.GONE);
            // Only these two codes open the verification dialog, and the isShowing check stops
            // repeated failures from stacking dialogs; other codes just hide the progress bar.
            if ((errorCode == 400035 || errorCode == 400036) && !verifyCodeDialog.isShowing()) {
                verifyCodeDialog.show();
            }
        }

        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight) {

        }
    };
    /**
     * Reads the shared static state rather than the message, so each message applies whatever the
     * poller stored last; a value other than the three handled strings leaves the buttons
     * unchanged.
     */
    public Handler stateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (state) { // idle：空闲， ring：响铃， onCall：通话中
                case "ring":
                    hangupButton.setVisibility(View.GONE);
                    openGateButton.setVisibility(View.GONE);
                    answerButton.setVisibility(View.VISIBLE);
                    rejectButton.setVisibility(View.VISIBLE);
                    break;
                case "idle":
                    // Going idle while video is playing means the other side ended the call, so
                    // playback stops and the screen closes; when nothing is playing the buttons
                    // are only hidden.
                    if (realPlaying) {
                        showToast("对方已挂断");
                        stopPlayback();
                        finish();
                    }
                    hangupButton.setVisibility(View.GONE);
                    openGateButton.setVisibility(View.GONE);
                    answerButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    break;
                case "onCall":
                    // Without live video (for example before answering succeeds) the call buttons
                    // are hidden and the open-gate button keeps its current visibility.
                    if (realPlaying) {
                        openGateButton.setVisibility(View.VISIBLE);
                        hangupButton.setVisibility(View.VISIBLE);
                        answerButton.setVisibility(View.GONE);
                        rejectButton.setVisibility(View.GONE);
                    } else {
                        hangupButton.setVisibility(View.GONE);
                        answerButton.setVisibility(View.GONE);
                        rejectButton.setVisibility(View.GONE);
                    }
                    break;
            }
            return false;
        }


    });

    @Override
    public int getLayoutId() {
        return ResourceIds.Layouts.activity_video_talk;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView() {
        super.initView();
        // The call info from the "data" extra is needed by every signal, poll and player creation
        // in this class.
        talkCallInfo = (TalkCallInfo) getIntent().getSerializableExtra("data");
        holderId = getIntent().getStringExtra("holderId");
        deviceId = getIntent().getStringExtra("deviceId");
        // requireNonNull throws here if the activity has no action bar.
        Objects.requireNonNull(getActionBar()).setTitle(ResourceIds.Strings.videotalk_page_name);
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
        SurfaceView sv = findViewById(ResourceIds.Ids.videotalk_id_surface_v);
        progressBar = findViewById(ResourceIds.Ids.videotalk_id_pb);
        answerButton = findViewById(ResourceIds.Ids.answer_btn);
        openGateButton = findViewById(ResourceIds.Ids.open_gate_btn);
        rejectButton = findViewById(ResourceIds.Ids.reject_btn);
        hangupButton = findViewById(ResourceIds.Ids.hangup_btn);
        statusTextView = findViewById(ResourceIds.Ids.device_status_tv);
        View inputView = LayoutInflater.from(this).inflate(ResourceIds.Layouts.item_edit_view, null);
        EditText inputEditText = inputView.findViewById(ResourceIds.Ids.input_id_et);
        // The input starts with the last stored code, so confirming without editing retries with
        // the same value.
        inputEditText.setText(AppConfig.verifyCode);
        verifyCodeDialog = new AlertDialog.Builder(this)
                .setTitle("设备验证码")
                .setView(inputView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String s = inputEditText.getText().toString().trim();
                    // Blank or whitespace-only input only shows a toast and does not restart
                    // playback; a valid code is stored globally so every later player pair uses
                    // it.
                    if (s.length() > 0) {
                        AppConfig.verifyCode = s;
                        startPlayback(verifyCodeEnabled);
                        verifyCodeDialog.dismiss();
                    } else {
                        showToast("请输入设备验证码");
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> verifyCodeDialog.dismiss())
                .create();
        verifyCodeDialog.setCanceledOnTouchOutside(false);

        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // verifyFlag is false at first, so the first surface does not start video; it
                // becomes true only if video was playing when the surface was destroyed, which
                // restarts playback on the new holder, for example after returning from the
                // background.
                if (verifyFlag) {
                    startPlayback(verifyCodeEnabled);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Captures whether playback was live at the moment the surface went away, for use
                // in the next surfaceCreated.
                verifyFlag = realPlaying;
            }
        });
        permissions = new b(this);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        answerButton.setOnClickListener(v -> {
            // The click re-checks the latest polled state, since the visible buttons can lag a
            // poll behind.
            if ("ring".equals(state)) answerCall();
        });
        openGateButton.setOnClickListener(v -> {
            if ("onCall".equals(state)) {
                HashMap<String, Object> arg = new HashMap<>();
                arg.put("holderId", holderId);
                arg.put("deviceId", deviceId);
                // The gate request carries just the two intent ids and is sent only while the
                // polled state is "onCall".
                IntercomManager.instance.getController().call(arg);
            }
        });
        // Unlike the other buttons, hang-up sends its signal without checking the polled state.
        hangupButton.setOnClickListener(v -> hangUpCall());
        rejectButton.setOnClickListener(v -> {
            if ("ring".equals(state)) rejectCall();
        });
    }

    private void answerCall() {
        CloudOpenSDK.getInstance()
                .sendVideoIntercomCallSignal(talkCallInfo, "answer", new OnCommonCallBack() {
                    @Override
                    public void onSuccess() {
                        // Playback begins only after the answer signal succeeds; a failure just
                        // shows the exception message.
                        startPlayback(verifyCodeEnabled);
                        showToast("接听成功");
                    }

                    @Override
                    public void onFailed(Exception e) {
                        showToast(e.getMessage());
                    }
                });
    }

    private void hangUpCall() {
        CloudOpenSDK.getInstance()
                .sendVideoIntercomCallSignal(talkCallInfo, "hangUp", new OnCommonCallBack() {
                    @Override
                    public void onSuccess() {
                        // Stopping first ends the video and voice streams; the players themselves
                        // are released in onDestroy.
                        stopPlayback();
                        showToast("挂断成功");
                        finish();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        showToast(e.getMessage());
                    }
                });
    }

    private void rejectCall() {
        CloudOpenSDK.getInstance()
                .sendVideoIntercomCallSignal(talkCallInfo, "reject", new OnCommonCallBack() {
                    @Override
                    public void onSuccess() {
                        showToast("拒接成功");
                        // A rejected call never started video, so only the flag is cleared before
                        // closing.
                        realPlaying = false;
                        finish();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        showToast(e.getMessage());
                    }
                });
    }

    private void appendLog(String log) {
        // Appends a line of timestamp, colon and status to the existing trimmed text, for example
        // "ring" becomes "<yyyy-MM-dd HH:mm:ss>:ring"; the text grows by one line per poll.
        StringBuilder logBuilder = new StringBuilder(statusTextView.getText().toString().trim());
        logBuilder.append("\n");
        logBuilder.append(dateFormat
                .format(new Date()));
        logBuilder.append(":").append(log);
        statusTextView.setText(logBuilder.toString());

    }

    private void startPlayback(boolean verifyCode) {
        // Each call creates two new players for the same device and camera, one for video and one
        // for voice talk, after stopping and releasing the earlier pair. Voice talk is not started
        // here; onRealPlaySuccess starts it once the audio permission is granted.
        if (realPlayer != null) {
            // The previous pair is stopped and released before new players replace the references,
            // so no earlier stream keeps running.
            realPlayer.stopRealPlay();
            voiceTalkPlayer.stopVoiceTalk();
            realPlayer.release();
            voiceTalkPlayer.release();
        }
        // Both players are keyed by the calling device's serial and the configured camera number.
        realPlayer = CloudOpenSDK.getInstance().createPlayer(talkCallInfo.getDeviceSerial(), AppConfig.cameraNo);
        realPlayer.setSurfaceHolder(surfaceHolder);
        realPlayer.setOnRealPlayListener(realPlayListener);
        voiceTalkPlayer = CloudOpenSDK.getInstance().createPlayer(talkCallInfo.getDeviceSerial(), AppConfig.cameraNo);
        voiceTalkPlayer.setOnVoicTalkListener(voiceTalkListener);
        // When true, both players receive the code stored in AppConfig, including one just entered
        // in the dialog.
        if (verifyCode) {
            realPlayer.setPlayVerifyCode(AppConfig.verifyCode);
            voiceTalkPlayer.setPlayVerifyCode(AppConfig.verifyCode);
        }
        realPlayer.closeSound(); //关闭声音
        voiceTalkPlayer.closeSound(); //关闭声音
        // The outcome arrives in realPlayListener, whose success and failure callbacks both hide
        // this progress bar again.
        realPlayer.startRealPlay();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before the first playback; players stay allocated until the next startPlayback
     * or onDestroy.
     */
    private void stopPlayback() {
        if (realPlayer != null) {
            realPlayer.stopRealPlay();
            voiceTalkPlayer.stopVoiceTalk();
            realPlaying = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen directly and sends no call signal.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 开始轮询
        startStatusPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        // 停止轮询
        stopStatusPolling();
    }

    private void startStatusPolling() {
        // Stopping any existing poller first keeps repeated onResume calls from leaving earlier
        // threads looping.
        stopStatusPolling();
        thread = new StatusPoller(stateHandler);
        thread.start();
    }

    private void stopStatusPolling() {
        if (thread != null) {
            // The thread is not interrupted; it sees the volatile flag after its current poll or
            // its three-second sleep, so one more status request may still run.
            thread.running = false;
            thread = null;
        }
    }

    public class StatusPoller extends Thread {
        public Handler handler;
        public volatile boolean running = true;

        public StatusPoller(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                Exception exception = null;
                try {
                    // state is static and shared; it is written here on the poller thread and read
                    // by stateHandler and the click listeners on the main thread.
                    state = CloudOpenSDK.getInstance()
                            .getVideoIntercomCallStatus(talkCallInfo.getDeviceSerial());
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = state;
                    // The status line is logged on every poll, while the button update below is
                    // skipped once running has been cleared.
                    logHandler.sendMessage(msg);
                    LogUtils.deBug("设备的状态： " + state);
                    if (running) {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    exception = e;
                } finally {
                    // Any exception from the poll is kept and the loop continues; only
                    // BaseException gets its error details logged.
                    if (exception instanceof BaseException) {
                        BaseException e = (BaseException) exception;
                        // 返回错误码错误信息
                        ErrorInfo errorInfo = e.getErrorInfo();
                        LogUtils.error(errorInfo.description);
                        int errorCode = errorInfo.errorCode;
                        // On an expired token a refresh is requested with the configured app id
                        // and its result is ignored; the next poll three seconds later is the
                        // retry.
                        if (errorCode == CloudErrorCode.SDK_TOKEN_EXPIRE_ERROR.getCode()) {
                            CloudOpenSDK.getInstance().refreshToken(AppConfig.appId, new OnCommonCallBack() {
                                @Override
                                public void onFailed(Exception e) {

                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                    }
                }

                try {
                    // Sets the three-second gap between status requests, including after a failed
                    // one.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Interruption does not end the loop; only clearing running does.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both players are released here because stopPlayback and the call signals only stop them.
        if (realPlayer != null) {
            realPlayer.release();
        }
        if (voiceTalkPlayer != null) {
            voiceTalkPlayer.release();
        }
        if (stateHandler != null) {
            // Dropping pending status messages stops a queued button update from running on a
            // destroyed activity.
            stateHandler.removeCallbacksAndMessages(null);
        }
    }
}
