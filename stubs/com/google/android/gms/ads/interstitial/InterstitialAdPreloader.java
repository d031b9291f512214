// Stand-in for Google Mobile Ads' interstitial preloader: keeps, per preload id, a buffer of loaded interstitials
// filled up to the configured size; a polled ad is replaced by a new load.
package com.google.android.gms.ads.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InterstitialAdPreloader {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, Buffer> buffers = new ConcurrentHashMap<>();

    private static class Buffer {
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<InterstitialAd> ads = new ArrayDeque<>();

        Buffer(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.configuration = configuration;
            this.callback = callback;
        }
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Buffer buffer = new Buffer(configuration, callback);
        buffers.put(preloadId, buffer);
        for (int i = 0; i < configuration.getBufferSize(); i++) fill(preloadId, buffer);
        return true;
    }

    private static void fill(String preloadId, Buffer buffer) {
        main.post(() -> {
            if (buffers.get(preloadId) != buffer) return;
            String adUnitId = buffer.configuration.getAdUnitId();
            if (adUnitId == null || adUnitId.isEmpty()) {
                buffer.callback.onAdFailedToPreload(preloadId, new AdError(1, "Invalid ad unit id"));
                return;
            }
            // Every fill with a unit id succeeds at once here, while the SDK loads each ad over
            // the network and can fail.
            InterstitialAd ad = new InterstitialAd(adUnitId, buffer.configuration.getAdRequest());
            synchronized (buffer.ads) {
                buffer.ads.add(ad);
            }
            buffer.callback.onAdPreloaded(preloadId, ad.getResponseInfo());
        });
    }

    public static boolean isAdAvailable(String preloadId) {
        return getNumAdsAvailable(preloadId) > 0;
    }

    public static int getNumAdsAvailable(String preloadId) {
        Buffer buffer = buffers.get(preloadId);
        if (buffer == null) return 0;
        synchronized (buffer.ads) {
            return buffer.ads.size();
        }
    }

    public static InterstitialAd pollAd(String preloadId) {
        Buffer buffer = buffers.get(preloadId);
        if (buffer == null) return null;
        InterstitialAd ad;
        synchronized (buffer.ads) {
            ad = buffer.ads.poll();
        }
        if (ad != null) fill(preloadId, buffer);
        else buffer.callback.onAdsExhausted(preloadId);
        return ad;
    }

    public static void destroy(String preloadId) {
        buffers.remove(preloadId);
    }
}
