/* Stand-in for the PubMatic OpenWrap SDK's device info: the device fields of a bid request (OpenRTB "device"). */
package com.pubmatic.sdk.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class POBDeviceInfo {
    private final DisplayMetrics metrics;

    POBDeviceInfo(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("make", Build.MANUFACTURER).put("model", Build.MODEL).put("os", "Android")
                .put("osv", Build.VERSION.RELEASE).put("w", metrics.widthPixels).put("h", metrics.heightPixels)
                .put("pxratio", metrics.density).put("language", Locale.getDefault().getLanguage());
    }
}
