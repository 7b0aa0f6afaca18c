/*
 * Wraps a Context and reads device facts through SystemUtils, either the ID alone or all of them
 * as one JSON text.
 */
package com.dravevo.core.common;

import android.content.Context;

import com.dravevo.core.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息: the facts sent as deviceInfo to login and refresh.
 */
public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDevicesID() {
        return SystemUtils.getDevicesID(context);
    }

    /**
     * JSON text of this device's facts.
     */
    public String allInfo() {
        JSONObject info = new JSONObject();
        // If any put throws, the keys after it are skipped and the error is only logged, so the
        // text may hold fewer keys; the result is never null.
        try {
            info.put("deviceId", getDevicesID());
            info.put("deviceName", SystemUtils.getDevicesName());
            info.put("OS", "Android");
            info.put("OSVersion", SystemUtils.getSystemVersion());
            info.put("platform", SystemUtils.getPlatform(context));
            info.put("mac", SystemUtils.getMacAddress(context));
            info.put("operator", SystemUtils.getMobileOperator(context));
            info.put("kernelVersion", SystemUtils.getKernelVersion());
            info.put("isRooted", SystemUtils.isDeviceRooted());
            info.put("appVersion", SystemUtils.getVersionName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
