/*
 * Holds the banner, interstitial and video surfacing features and reports their settings to
 * Mediation in one JSON string. initialize first runs each feature's own initialize only where the
 * game callback enables it, then builds a JSON object keyed "asb", "asi" and "asv" holding the
 * runtime objects of the features that became eligible. A disabled feature keeps its default
 * eligibility of false and is left out.
 */
package in.mellavo.admon.src.feature.adSurfacing;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.adSurfacing.banner.AdSurfacingBanner;
import in.mellavo.admon.src.feature.adSurfacing.interstitial.AdSurfacingInterstitial;
import in.mellavo.admon.src.feature.adSurfacing.video.AdSurfacingVideo;
import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class AdSurfacing {

    private final AdSurfacingBanner _adSurfacingBanner;
    private final AdSurfacingInterstitial _adSurfacingInterstitial;
    private final AdSurfacingVideo _adSurfacingVideo;

    public AdSurfacing() {
        _adSurfacingBanner = new AdSurfacingBanner();
        _adSurfacingInterstitial = new AdSurfacingInterstitial();
        _adSurfacingVideo = new AdSurfacingVideo();
    }

    public AdSurfacingBanner getAdSurfacingBanner() {
        return _adSurfacingBanner;
    }

    /**
     * With no eligible feature the string sent is "{}"; if a put throws, the object built so far
     * is still sent, because the send sits after the catch.
     */
    private void sendAdSurfacingDataToGame() {
        JSONObject json = new JSONObject();
        try {
            if (_adSurfacingBanner.isFeatureEligible()) {
                json.put("asb", _adSurfacingBanner.getRuntimeJsonObject());
            }
            if (_adSurfacingInterstitial.isFeatureEligible()) {
                json.put("asi", _adSurfacingInterstitial.getRuntimeJsonObject());
            }
            if (_adSurfacingVideo.isFeatureEligible()) {
                json.put("asv", _adSurfacingVideo.getRuntimeJsonObject());
            }
        } catch (Exception e) {
            Log.d("DTC", "mediation log: adSurfacing: exception while creating JSON object");
            Analytics.logException(e);
        }
        Mediation.getInstance().updateAdSurfacingValues(json.toString());
    }


    public void initialize() {

        if (Mediation.getInstance().gameSpecificAdmonCallback.getIsAdSurfacingBannerFeatureEnabled()) {
            _adSurfacingBanner.initialize();
        }
        if (Mediation.getInstance().gameSpecificAdmonCallback.getIsAdSurfacingInterstitialFeatureEnabled()) {
            _adSurfacingInterstitial.initialize();
        }
        if (Mediation.getInstance().gameSpecificAdmonCallback.getIsAdSurfacingVideoFeatureEnabled()) {
            _adSurfacingVideo.initialize();
        }
        // This must follow the initialize calls, since eligibility is only set inside them.
        sendAdSurfacingDataToGame();
    }

}
