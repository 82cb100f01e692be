/*
 * Builds the device and configuration record as a JSON string. Each setter writes one key into an
 * insertion-ordered fastjson object, so toJson() emits keys in the order they were first set, and
 * keys that were never set are left out. A later call to the same setter replaces the value and
 * keeps the key's position.
 */
package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 初始化时交给检测引擎的设备与配置信息
 */
public class InitMsg {
    /**
     * The true argument makes fastjson keep insertion order in this map.
     */
    private final JSONObject json = new JSONObject(true);

    public void setSdkVersion(String sdkVersion) {
        json.put("sdkVersion", sdkVersion);
    }

    public void setOsVersion(String osVersion) {
        json.put("osVersion", osVersion);
    }

    public void setDeviceModel(String deviceModel) {
        json.put("deviceModel", deviceModel);
    }

    public void setAppName(String appName) {
        json.put("appName", appName);
    }

    public void setBundleId(String bundleId) {
        json.put("bundleId", bundleId);
    }

    public void setDeviceId(String deviceId) {
        json.put("deviceId", deviceId);
    }

    /**
     * Stored as a string, unlike useStrictMode (a number) and needVideo (a boolean).
     */
    public void setIsRoot(String isRoot) {
        json.put("isRoot", isRoot);
    }

    public void setUseStrictMode(int useStrictMode) {
        json.put("useStrictMode", useStrictMode);
    }

    public void setNeedVideo(boolean needVideo) {
        json.put("needVideo", needVideo);
    }

    public String toJson() {
        return json.toJSONString();
    }
}
