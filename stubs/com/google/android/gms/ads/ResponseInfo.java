// Stand-in for Google Mobile Ads' ResponseInfo: a response id per load and the ad source that filled it.
package com.google.android.gms.ads;

import java.util.concurrent.atomic.AtomicInteger;

public class ResponseInfo {
    private static final AtomicInteger responses = new AtomicInteger();
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(String adUnitId) {
        responseId = "response-" + responses.incrementAndGet();
        loadedAdapterResponseInfo = new AdapterResponseInfo(adUnitId);
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
