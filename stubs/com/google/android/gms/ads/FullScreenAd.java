// Stand-in for what Google Mobile Ads' interstitial and rewarded ads share: a loaded ad that shows once. Showing
// reports, on the main thread, shown, impression and the paid value the request's floor set, and when the ad has run
// its length (rewarded: 30 s, others 5 s) the reward (rewarded only) and dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final ResponseInfo responseInfo;
    private final long valueMicros;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId, AdRequest request) {
        responseInfo = new ResponseInfo(adUnitId);
        valueMicros = request.valueMicros();
    }

    /** Loads on the main thread: an ad unit id is needed, as the real service needs one it knows. */
    protected static void load(Context context, String adUnitId, Runnable loaded, LoadFailed failed) {
        main.post(() -> {
            if (context == null || adUnitId == null || adUnitId.isEmpty()) failed.onFailed(new LoadAdError(1, "Invalid ad unit id"));
            else loaded.run();
        });
    }

    protected interface LoadFailed {
        void onFailed(LoadAdError error);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    protected void present(Activity activity, Runnable reward) {
        main.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (shown || activity == null) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(3, shown ? "The ad has already been shown" : "No activity"));
                return;
            }
            shown = true;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(valueMicros));
            main.postDelayed(() -> {
                if (reward != null) reward.run();
                if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
            }, reward != null ? 30_000 : 5_000);
        });
    }
}
