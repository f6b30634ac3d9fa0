package com.hikvision.cloud.sdk.util;

import android.util.Log;

/**
 * Stand-in for the SDK's logger.
 */
public class LogUtils {
    private static final String TAG = "CloudOpenSDK";

    public static void deBug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
