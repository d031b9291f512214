// Stand-in for Google Mobile Ads' AdapterResponseInfo.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceInstanceId;

    AdapterResponseInfo(String adSourceInstanceId) {
        this.adSourceInstanceId = adSourceInstanceId;
    }

    /**
     * Fixed; the SDK's varies per source.
     */
    public String getAdSourceName() {
        return "AdMob Network";
    }

    public String getAdSourceInstanceId() {
        return adSourceInstanceId;
    }
}
