/*
 * Stand-in for the PubMatic OpenWrap SDK's AppLovin MAX signal builder: the signal is the bid
 * request's JSON (OpenRTB "imp") with the device and the app's bundle id.
 */
package com.pubmatic.sdk.openwrap.core.signal;

import android.content.Context;

import com.pubmatic.sdk.common.POBDeviceInfo;
import com.pubmatic.sdk.openwrap.core.POBRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class POBALMAXSignalBuilder {
    private final Context context;
    private POBRequest request;
    private POBDeviceInfo deviceInfo;

    public POBALMAXSignalBuilder(Context context) {
        this.context = context;
    }

    public void setRequest(POBRequest request) {
        this.request = request;
    }

    public void setDeviceInfo(POBDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String build() {
        try {
            JSONObject signal = request != null ? request.toJson() : new JSONObject();
            signal.put("app", new JSONObject().put("bundle", context.getPackageName()));
            if (deviceInfo != null) signal.put("device", deviceInfo.toJson());
            return signal.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
