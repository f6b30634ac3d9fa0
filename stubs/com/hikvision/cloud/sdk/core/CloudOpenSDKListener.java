package com.hikvision.cloud.sdk.core;

/**
 * Stand-in for the SDK's listener types.
 */
public class CloudOpenSDKListener {

    public interface OnRealPlayListener {
        void onRealPlaySuccess();

        void onStopRealPlaySuccess();

        void onRealPlayFailed(int errorCode, String description, String moduleCode, String remoteUrl);

        void onVideoSizeChanged(int videoWidth, int videoHeight);
    }

    public interface OnVoiceTalkListener {
        void onStartVoiceTalkSuccess();

        void onStopVoiceTalkSuccess();

        void onVoiceTalkFail(int errorCode, String description, String moduleCode, String remoteUrl);
    }
}
