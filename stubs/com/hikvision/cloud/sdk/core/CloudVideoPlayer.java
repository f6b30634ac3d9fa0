package com.hikvision.cloud.sdk.core;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.hikvision.cloud.sdk.CloudOpenSDK;

/**
 * Stand-in for the SDK's player of one device camera. No video is decoded or drawn: the surface is only
 * kept. The door station's verification code is -Dhik.verifyCode (default ABCDEF). Listeners are
 * called on the main thread after a round trip of {@link CloudOpenSDK#ROUND_TRIP_MS}.
 */
public class CloudVideoPlayer {
    private final Handler main;
    private SurfaceHolder surfaceHolder;
    private CloudOpenSDKListener.OnRealPlayListener realPlayListener;
    private CloudOpenSDKListener.OnVoiceTalkListener voiceTalkListener;
    private String verifyCode;
    private boolean soundOpen = true;
    private boolean released;

    public CloudVideoPlayer(Handler main) {
        this.main = main;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setOnRealPlayListener(CloudOpenSDKListener.OnRealPlayListener listener) {
        realPlayListener = listener;
    }

    public void setOnVoicTalkListener(CloudOpenSDKListener.OnVoiceTalkListener listener) {
        voiceTalkListener = listener;
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void closeSound() {
        // In this stub this only clears a flag that nothing reads, whereas the SDK player mutes
        // its audio.
        soundOpen = false;
    }

    public void startRealPlay() {
        String deviceCode = System.getProperty("hik.verifyCode", "ABCDEF");
        int errorCode = verifyCode == null || verifyCode.isEmpty() ? 400035
                : !verifyCode.equals(deviceCode) ? 400036 : 0;
        later(() -> {
            if (errorCode == 0) {
                realPlayListener.onRealPlaySuccess();
            } else {
                realPlayListener.onRealPlayFailed(errorCode, "verify code", "", "");
            }
        });
    }

    public void stopRealPlay() {
        later(() -> realPlayListener.onStopRealPlaySuccess());
    }

    public void startVoiceTalk() {
        later(() -> voiceTalkListener.onStartVoiceTalkSuccess());
    }

    public void stopVoiceTalk() {
        later(() -> voiceTalkListener.onStopVoiceTalkSuccess());
    }

    public void release() {
        // In this stub this only sets a flag, and later calls still post callbacks, whereas the
        // SDK player frees its resources.
        released = true;
    }

    private void later(Runnable callback) {
        main.postDelayed(callback, CloudOpenSDK.ROUND_TRIP_MS);
    }
}
