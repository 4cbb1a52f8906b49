package com.calrolin.bdarenaconnector.data;

import org.json.JSONObject;

/**
 * The local player as the ad server's auth reply describes it. Ad requests send its device
 * fields along.
 */
public class BDArenaPlayerData {

    private String deviceSystemName;
    private String deviceSystemVersion;
    private String deviceModel;

    public BDArenaPlayerData(JSONObject playerJson) {
        deviceSystemName = playerJson.optString("device_system_name");
        deviceSystemVersion = playerJson.optString("device_system_version");
        deviceModel = playerJson.optString("device_model");
    }

    public String getDeviceSystemName() {
        return deviceSystemName;
    }

    public String getDeviceSystemVersion() {
        return deviceSystemVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }
}
