/*
 * Every counter goes through Track.trackCounter as a category plus eight string slots, and unused
 * slots are filled with empty strings. The screen name, the activity, ad unit lookups and
 * experiment variants all come from the Mediation singleton, so it must be set up before any
 * method here other than getInstance runs. Some events are gated: sound and latency tracking by
 * experiment variant 1, and session-start memory tracking by the game's memory flag.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.Locale;

/**
 * Sends the mediation's ad tracking counters. Unit events go out as "ad_tracking_max" with the
 * unit's trackP, the event, the screen and up to three event values, followed by the unit name.
 */
public class TrackingHandler {
    private static TrackingHandler trackingHandler;

    private TrackingHandler() {
    }

    /**
     * The instance is created on the first call, and later calls reuse it.
     */
    public static TrackingHandler getInstance() {
        if (trackingHandler == null) {
            trackingHandler = new TrackingHandler();
        }
        return trackingHandler;
    }

    /**
     * True only when the variant is exactly 1. Any exception from the callback, such as one from
     * an unset callback, is logged and read as off, so the event is skipped instead of failing the
     * caller.
     */
    private static boolean isExperimentOn(String experiment) {
        try {
            return Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant(experiment) == 1;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    public void sendAdTracking(String category, String action, String label, String value, String value2, String value3, String value4) {
        Track.trackCounter(category, action, label, value, value2, value3, value4, "", "");
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName) {
        // The first event value defaults to the online state, sent as "true" or "false", and the
        // other two are empty.
        sendAdTrackingWithAdUnitId(adUnit, eventName, PSUtil.isOnline() + "", "", "");
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName, String param1, String param2) {
        sendAdTrackingWithAdUnitId(adUnit, eventName, param1, param2, "");
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName, String param1, String param2, String param3) {
        // A null unit means the id or name matched nothing; it is logged and no tracking is sent.
        if (adUnit == null) {
            Log.i("DTC", "mediation log: tracking: no ad unit for event " + eventName);
            return;
        }
        // The ninth slot is always empty.
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), eventName, Mediation.getInstance().getScreen(), param1, param2, param3, adUnit.getName(), "");
    }

    public void sendAdTrackingCreative(AdUnit adUnit, String creativeId, String networkName, String networkPlacement, String eventName, String revenue) {
        // Unlike the main unit overload, a null unit is dropped here without a log line.
        if (adUnit == null) return;
        Track.trackCounter("ad_tracking_creative", adUnit.getTrackP(), eventName, creativeId, networkName, networkPlacement, revenue, adUnit.getName(), "");
    }

    // The value goes out as "cpm@subView" with the cpm per thousand impressions in six decimals.
    public void fireViewCPMCachingTracking(AdUnit adUnit, String subViewType, double revenue) {
        // There is no null check here, so adUnit must be non-null. Example: revenue 0.0025 with
        // sub-view "x" gives "2.500000@x". Locale.US keeps the decimal point a dot on every device
        // locale.
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), "view_caching_cpm", Mediation.getInstance().getScreen(),
                String.format(Locale.US, "%.6f", revenue * 1000) + "@" + subViewType, adUnit.getNetworkServed(), "", adUnit.getName(), "");
    }

    // Start and end samples of the music volume around a full-screen ad, with the sound experiment on.
    public void trackDeviceVolumePercentage(String placementName, String event) {
        // The experiment is checked before the volume is read, so nothing is sampled when it is
        // off.
        if (!isExperimentOn("admon_sound_tracking")) return;
        // DeviceInfo reports 0 when there is no activity.
        Track.trackCounter("ad_tracking_max", "sound_tracking", event, placementName,
                "" + DeviceInfo.getDeviceVolumePercentage(Mediation.getInstance().getMActivity()), "", "", "", "");
    }

    // The unit a placement would surface now, whether it is ready, and the caller's session values.
    public void sendAdAvailableTracking(String adType, String adUnitName, String sessionCount, boolean userInCoolDown, String puzzleType) {
        // Passes -1 as the placement type, where sendGameViewRequestTracking passes the caller's
        // value.
        boolean available = Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(adUnitName, -1);
        Track.trackCounter("ad_tracking_max", adType, available ? "available" : "not_available", Mediation.getInstance().getScreen(),
                adUnitName, sessionCount, "" + userInCoolDown, puzzleType, "");
    }

    public void sendGameViewRequestTracking(String adUnitName, String adType, String puzzleType, int placementType) {
        boolean available = Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(adUnitName, placementType);
        Track.trackCounter("ad_tracking_max", adType, "game_view_request", Mediation.getInstance().getScreen(),
                adUnitName, "" + available, puzzleType, "", "");
    }

    // Seconds from request to load, with the latency experiment on.
    public void sendLatencyTracking(MaxAd ad) {
        sendLatencyTracking(ad.getAdUnitId(), "load", ad.getNetworkName());
    }

    public void sendLatencyTracking(String adUnitId, MaxError error) {
        // A null error sends an empty detail instead of a message.
        sendLatencyTracking(adUnitId, "load_fail", error == null ? "" : error.getMessage());
    }

    private void sendLatencyTracking(String adUnitId, String event, String detail) {
        // The gate is checked before the lookup, so nothing is resolved when the experiment is
        // off.
        if (!isExperimentOn("admon_latency_api")) return;
        // An id with no matching unit drops the event.
        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;
        // Uses its own category, "ad_tracking_max_l". The slots carry the unit's load time, the
        // detail (network name or error message) and the retry attempt.
        Track.trackCounter("ad_tracking_max_l", adUnit.getTrackP(), event, Mediation.getInstance().getScreen(),
                "" + adUnit.getAdTimeToLoad(), detail, adUnit.getRetryAttempt() + "", adUnit.getName(), "");
    }

    public void sendSessionStartMemoryTracking() {
        // This event has no ad unit or screen, so the Android version fills the third slot.
        if (!Mediation.getInstance().gameSpecificAdmonCallback.getAdmonMemoryTrackingEnabled()) return;
        Activity activity = Mediation.getInstance().getMActivity();
        Track.trackCounter("ad_tracking_max", "memory_tracking_session_start", "", DeviceInfo.getAndroidVersion(),
                "" + DeviceInfo.getAvailableMemory(activity), "" + DeviceInfo.isLowMemory(activity), "" + DeviceInfo.isTablet(activity), "", "");
    }

    public void trackMemoryForUser(AdUnit adUnit, String reason) {
        // Unlike the session-start event, this method does not check the game's memory flag.
        if (adUnit == null) return;
        Activity activity = Mediation.getInstance().getMActivity();
        // With no activity, available memory reads as 0 and low memory reads as false.
        Track.trackCounter("ad_tracking_max", "memory_tracking", reason, Mediation.getInstance().getScreen(),
                "" + DeviceInfo.getAvailableMemory(activity), "" + DeviceInfo.isLowMemory(activity), adUnit.getNetworkServed(), adUnit.getName(), "");
    }
}
