package in.mellavo.admon.src.admonNetwork.max.customAdapter;

import android.app.Activity;
import android.util.Log;

import in.mellavo.common.Track;

/**
 * Entry point for the "PS Custom Network" MAX custom adapters. An internal or external flow runs
 * for an ad type only when such an adapter serves it; this app ships no custom adapter, so every
 * flow reports off and the MAX units load and show on their own.
 */
public class CustomAdapterController {

    private static CustomAdapterController customAdapterController;
    private boolean consentStatus = false;

    public static CustomAdapterController getInstance() {
        if (customAdapterController == null) {
            customAdapterController = new CustomAdapterController();
        }
        return customAdapterController;
    }

    public void loadCustomAdapterData(int gameId, String environment, boolean firstSessionOfDay, int bannerVariant, int interstitialVariant, int videoVariant, boolean consent, Activity activity) {
        consentStatus = consent;
        Log.d("DTC", "mediation log: max: customAdapter: data " + gameId + " " + environment + " " + firstSessionOfDay + " " + bannerVariant + "@" + interstitialVariant + "@" + videoVariant + " consent " + consentStatus);
    }

    public void updateConsentStatus(boolean consent) {
        consentStatus = consent;
    }

    public boolean isInternalFlowRunningForBanners() {
        return false;
    }

    public boolean isInternalFlowRunningForInterstitial() {
        return false;
    }

    public boolean isInternalFlowRunningForRewarded() {
        return false;
    }

    public boolean isExternalFlowRunningForBanners() {
        return false;
    }

    public boolean isExternalFlowRunningForInterstitial() {
        return false;
    }

    public boolean isExternalFlowRunningForRewarded() {
        return false;
    }

    public void fireRequestTrackingForInternalFlowLogic(String adType, String adUnitId) {
        Track.trackCounter("ad_tracking_max", "custom_adapter", adType, "internal_request", adUnitId, "" + consentStatus, "", "", "");
    }

    /**
     * Sequential loading is turned off only for an ad type whose internal flow runs.
     */
    public boolean shouldDisableSequentialLoadingForInternalFlowLogic(String adType) {
        switch (adType) {
            case "banner":
                return isInternalFlowRunningForBanners();
            case "interstitial":
                return isInternalFlowRunningForInterstitial();
            default:
                return isInternalFlowRunningForRewarded();
        }
    }

    public void onAppPause(Activity activity) {
        Log.d("DTC", "mediation log: max: customAdapter: app paused");
    }
}
