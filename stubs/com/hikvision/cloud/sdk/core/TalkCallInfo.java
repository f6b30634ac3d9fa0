package com.hikvision.cloud.sdk.core;

import java.io.Serializable;

/**
 * Stand-in for the SDK's incoming-call details.
 */
public class TalkCallInfo implements Serializable {
    private final String deviceSerial;

    public TalkCallInfo(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }
}
