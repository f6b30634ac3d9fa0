package com.hikvision.cloud.sdk;

import android.os.Handler;
import android.os.Looper;

import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.hikvision.cloud.sdk.cst.enums.CloudErrorCode;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud SDK and the door stations behind it; no server or device is reached.
 * Each device's call state is kept by serial: a device not yet signalled is ringing. The token lives
 * for -Dhik.tokenSeconds (default two hours) from its issue; an expired one stays expired until
 * refreshToken. Callbacks arrive on the main thread after a round trip, as the SDK's do.
 */
public class CloudOpenSDK {
    public static final long ROUND_TRIP_MS = 100;
    private static final CloudOpenSDK INSTANCE = new CloudOpenSDK();

    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long tokenIssuedAt = -1;
    private boolean tokenExpired;

    public static CloudOpenSDK getInstance() {
        return INSTANCE;
    }

    public synchronized String getVideoIntercomCallStatus(String deviceSerial) throws BaseException {
        long now = System.currentTimeMillis();
        if (tokenIssuedAt < 0) {
            tokenIssuedAt = now;
        }
        if (tokenExpired || now - tokenIssuedAt >= Long.getLong("hik.tokenSeconds", 7200) * 1000) {
            tokenExpired = true;
            throw new BaseException(new ErrorInfo(CloudErrorCode.SDK_TOKEN_EXPIRE_ERROR.getCode(), "token expired"));
        }
        if (deviceSerial == null || deviceSerial.trim().isEmpty()) {
            throw new BaseException(new ErrorInfo(CloudErrorCode.DEVICE_NOT_EXIST.getCode(), "no such device"));
        }
        return states.getOrDefault(deviceSerial, "ring");
    }

    public synchronized void refreshToken(String appId, OnCommonCallBack callBack) {
        if (appId == null || appId.trim().isEmpty()) {
            post(callBack, "appId is blank");
            return;
        }
        tokenIssuedAt = System.currentTimeMillis();
        tokenExpired = false;
        post(callBack, null);
    }

    public void sendVideoIntercomCallSignal(TalkCallInfo info, String command, OnCommonCallBack callBack) {
        String serial = info.getDeviceSerial();
        String state = states.getOrDefault(serial, "ring");
        String next = null;
        if ("answer".equals(command) && "ring".equals(state)) {
            next = "onCall";
        } else if ("reject".equals(command) && "ring".equals(state)
                || "hangUp".equals(command) && !"idle".equals(state)) {
            next = "idle";
        }
        if (next == null) {
            post(callBack, "cannot " + command + " while the device is " + state);
            return;
        }
        states.put(serial, next);
        post(callBack, null);
    }

    /**
     * Both arguments are ignored in this stub, and every player only posts to the main thread,
     * whereas the SDK's player plays the given device camera and channel.
     */
    public CloudVideoPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new CloudVideoPlayer(main);
    }

    private void post(OnCommonCallBack callBack, String error) {
        main.postDelayed(() -> {
            if (error == null) {
                callBack.onSuccess();
            } else {
                callBack.onFailed(new Exception(error));
            }
        }, ROUND_TRIP_MS);
    }
}
