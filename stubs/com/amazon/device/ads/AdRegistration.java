// Stand-in for Amazon Publisher Services' registration: keeps the app key, which bid requests need; the network,
// MRAID, test and log settings have nothing to act on without network.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) instance = new AdRegistration(appKey);
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null && !instance.appKey.isEmpty();
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void enableTesting(boolean enabled) {
    }

    public static void enableLogging(boolean enabled) {
    }
}
