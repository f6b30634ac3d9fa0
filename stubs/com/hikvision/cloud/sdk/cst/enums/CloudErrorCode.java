package com.hikvision.cloud.sdk.cst.enums;

/**
 * Stand-in for the SDK's error codes (the stand-in's own numbers).
 */
public enum CloudErrorCode {
    SDK_TOKEN_EXPIRE_ERROR(1001),
    DEVICE_NOT_EXIST(1002);

    private final int code;

    CloudErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
