package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) privacy switches: the device data
 * the X5 core may read. The system WebView that stands in for the core reads none of it, so the
 * switches are only kept.
 */
public enum TbsPrivacyAccess {
    DeviceId, Imsi, AndroidId, AndroidVersion, MacAddress, AppList, DeviceModel;

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
