// Stand-in for InMobi's full-screen ad. A load answers on the main thread: with the SDK initialised, the bid is the
// "floor" extra (CPM) plus a twentieth; shown, the ad reports displayed, rewards unlocked, then dismissed, once.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras = new HashMap<>();
    private AdMetaInfo adMetaInfo;
    private boolean shown;

    /**
     * The context is ignored here.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void load() {
        main.post(() -> {
            if (!InMobiSdk.isSDKInitialized()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("SDK not initialized"));
                return;
            }
            String floor = extras.get("floor");
            adMetaInfo = new AdMetaInfo((floor == null ? 0 : Double.parseDouble(floor)) * 1.05, "im-" + placementId);
            listener.onAdLoadSucceeded(this, adMetaInfo);
        });
    }

    public boolean isReady() {
        return adMetaInfo != null && !shown;
    }

    /**
     * Nothing is put on screen here, unlike InMobi, which opens the ad full screen, and dismissal
     * follows at once with no user action.
     */
    public void show() {
        main.post(() -> {
            if (!isReady()) {
                listener.onAdDisplayFailed(this);
                return;
            }
            shown = true;
            listener.onAdDisplayed(this, adMetaInfo);
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
