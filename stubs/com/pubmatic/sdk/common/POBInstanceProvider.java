/* Stand-in for the PubMatic OpenWrap SDK's instance provider: the device info of the running device. */
package com.pubmatic.sdk.common;

import android.content.Context;

public class POBInstanceProvider {
    public static POBDeviceInfo getDeviceInfo(Context context) {
        return new POBDeviceInfo(context);
    }
}
