/*
 * Reads the device maker, model, Android release and SDK level once, when built, and hands them
 * out as a string map keyed manufacturer, model, os_version and sdk_version.
 */
package io.split.android.rum.internal.model;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The device the app runs on, read from android.os.Build when built.
 */
public class DeviceInfo {
    private final String mManufacturer;
    private final String mModel;
    private final String mOsVersion;
    private final int mSdkVersion;

    public DeviceInfo() {
        mManufacturer = Build.MANUFACTURER;
        mModel = Build.MODEL;
        mOsVersion = Build.VERSION.RELEASE;
        mSdkVersion = Build.VERSION.SDK_INT;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("manufacturer", mManufacturer);
        map.put("model", mModel);
        map.put("os_version", mOsVersion);
        // The int level becomes a decimal string, so 34 is stored as "34"; each call returns a new
        // map the caller may change.
        map.put("sdk_version", String.valueOf(mSdkVersion));
        return map;
    }
}
