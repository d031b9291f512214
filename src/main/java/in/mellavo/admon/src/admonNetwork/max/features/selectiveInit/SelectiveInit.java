/*
 * Decides which ad unit ids get initialized when the selective-init experiment is on, and records
 * the ids it skips. The per-format id lists are static, so every instance shares them. They start
 * with built-in ids and are replaced by updateAdUnitsData from a JSON map of format keys, which
 * MULTIPLE_* lists can override when that format's multi-caching switch is on. init sets the
 * static eligibility flag from the experiment variant, getAdUnitIdsData merges the lists into this
 * instance's finalAdUnitIdsData, and checkAndVerifyAdUnit answers against that merged list. While
 * eligible, checkAndVerifyAdUnit therefore rejects every id until getAdUnitIdsData has run.
 */
package in.mellavo.admon.src.admonNetwork.max.features.selectiveInit;

import android.util.Log;

import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SelectiveInit
{
    /**
     * Static, so any instance's init can set it, and nothing in this class sets it back to false;
     * while it is false, checkAndVerifyAdUnit lets every ad unit through.
     */
    private static boolean featureEligibility;

    private static List<String> bannerAdUnitIdsData = new ArrayList<>(Arrays.asList("b06002e4a1d74f6e"));
    private static List<String> interstitialAdUnitIdsData = new ArrayList<>(Arrays.asList("5fed19b406b703a4"));
    private static List<String> videoAdUnitIdsData = new ArrayList<>(Arrays.asList("392a1cfbcab1b863", "ed82e98aca589532", "46cedafdacdf896f", "7d859809b4427cdf"));
    /**
     * Holds one empty string by default, which sanitizeAdUnitsData drops, so no app-open id is
     * merged until loaded data supplies a valid one.
     */
    private static List<String> appOpenAdUnitIdsData = new ArrayList<>(Arrays.asList(""));
    /**
     * Per instance, unlike the format lists; only getAdUnitIdsData adds to it.
     */
    List<String> finalAdUnitIdsData = new ArrayList<>();

    private final MaxAds maxAds;
    private final Mediation mediation;

    public SelectiveInit(Mediation mediation, MaxAds maxAds)
    {
        this.mediation = mediation;
        this.maxAds = maxAds;
    }

    /**
     * Called only after the incoming data has parsed as JSON, so each format then holds just what
     * that data supplies.
     */
    private void clearExistingData() {
        bannerAdUnitIdsData.clear();
        interstitialAdUnitIdsData.clear();
        videoAdUnitIdsData.clear();
        appOpenAdUnitIdsData.clear();
    }

    /**
     * Drops blank or whitespace-only ids, including the empty fallback written for APP_OPEN,
     * before the lists are merged.
     */
    private void sanitizeAdUnitsData() {
        bannerAdUnitIdsData.removeIf(s -> s.trim().isEmpty());
        interstitialAdUnitIdsData.removeIf(s -> s.trim().isEmpty());
        videoAdUnitIdsData.removeIf(s -> s.trim().isEmpty());
        appOpenAdUnitIdsData.removeIf(s -> s.trim().isEmpty());
    }

    /**
     * Replaces the list contents with every valid value of the JSON object; the keys themselves
     * are ignored. If the string fails the check or is not JSON, the list is returned untouched.
     * Once it parses, the list is cleared first, so an error after that leaves it empty or partly
     * filled.
     */
    private List<String> updateCachingData(List<String> list, String jsonString) {
        // check if json data is valid
        if (!MediationUtil.isAdUnitIdDataValid(jsonString)) {
            return list;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            list.clear();
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // A value that fails the check is skipped rather than replaced by a built-in id,
                // unlike in updateAdUnitsData.
                if (!MediationUtil.isAdUnitIdDataValid(jsonObject.getString(key))) continue;
                list.add(jsonObject.getString(key));
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return list;
    }

    public boolean checkAndVerifyAdUnit(String adUnitId)
    {
        // Outside the experiment no unit is filtered.
        if(!featureEligibility) return true;
        boolean isEnabled = finalAdUnitIdsData.contains(adUnitId);
        if (!isEnabled) {
            // Records a debug counter for each rejected id; the call still returns false.
            Track.trackCounter("ad_tracking_debug", "selective_init", "skip", adUnitId, "", "", "", "", "");
        }
        return isEnabled;
    }

    /**
     * Merges the banner, interstitial and video lists in that order, then app open only when the
     * app-open experiment or the Sta eligibility holds. For example, banner [b], interstitial [i],
     * video [v1, v2] and app open [""] give [b, i, v1, v2], because the blank app-open id is
     * sanitized away.
     */
    public List<String> getAdUnitIdsData() {
        sanitizeAdUnitsData();

        if (!bannerAdUnitIdsData.isEmpty()) {
            finalAdUnitIdsData.addAll(bannerAdUnitIdsData);
        }

        if (!interstitialAdUnitIdsData.isEmpty()) {
            finalAdUnitIdsData.addAll(interstitialAdUnitIdsData);
        }

        if (!videoAdUnitIdsData.isEmpty()) {
            finalAdUnitIdsData.addAll(videoAdUnitIdsData);
        }

        if (!appOpenAdUnitIdsData.isEmpty()) {
            if (mediation.getMediationAoHandler().getAppOpenExpEligible() ||
                    mediation.getFeatureController().getAdsSdk().getStaEligibility()) {
                finalAdUnitIdsData.addAll(appOpenAdUnitIdsData);
            }
        }

        Log.d("DTC", "mediation log: max: feature: selectiveInit: finalAdUnitIdsData to be initialized " + finalAdUnitIdsData);

        return finalAdUnitIdsData;
    }

    public boolean getSelectiveInitFeatureEligibility() {
        return featureEligibility;
    }

    public void init()
    {
        // With a null callback or the switch off, eligibility keeps its previous value.
        if(mediation.gameSpecificAdmonCallback != null && mediation.gameSpecificAdmonCallback.getIsSelectiveInitFeatureEnabled())
        {
            int variant = mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_selective_init_new");

            switch (variant)
            {
                // Variant 0 leaves eligibility unchanged and skips the log; any other variant,
                // negative ones included, turns it on.
                case 0:
                    return;
                default:
                    featureEligibility = true;
            }

            Log.d("DTC", "mediation log: max: feature: selectiveInit: feature enable");
        }
    }

    public void sendTracking() {
        // Tracks whenever the switch is on, eligible or not; the third field says which init mode
        // applied.
        if (!mediation.gameSpecificAdmonCallback.getIsSelectiveInitFeatureEnabled()) return;

        try {
            // Each list is joined with '@', so [a, b] becomes "a@b"; the app-open field stays
            // empty unless the same app-open condition as in getAdUnitIdsData holds.
            Track.trackCounter("ad_tracking_max", "selective_init", getSelectiveInitFeatureEligibility() ? "selective_init": "normal_init", String.join("@", bannerAdUnitIdsData),
                    String.join("@", interstitialAdUnitIdsData), String.join("@", videoAdUnitIdsData),
                    mediation.getMediationAoHandler().getAppOpenExpEligible() ||
                            mediation.getFeatureController().getAdsSdk().getStaEligibility() ? String.join("@", appOpenAdUnitIdsData): "",
                    "", "");
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public void updateAdUnitsData(String loadedData)
    {
        // Null, invalid or empty-object data leaves the current lists, the built-in ids on first
        // use, in place.
        if (!MediationUtil.isStringValid(loadedData) || loadedData.equals("{}")) return;

        try
        {
            // Lists are cleared once the data parses, so data that is not JSON keeps them. A key
            // absent from the data leaves its format empty, and an exception midway keeps only the
            // ids read so far.
            JSONObject data = new JSONObject(loadedData);
            clearExistingData();
            Iterator<String> keys = data.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                String adUnitId = data.getString(key);
                // Unknown keys, the MULTIPLE_* ones included, are ignored here, and VIDEO_1 to
                // VIDEO_3 and RV_BACKFILL all feed the video list. An invalid value is replaced by
                // that slot's built-in id, except APP_OPEN, whose fallback is empty and later
                // sanitized out.
                switch (key) {
                    case "BANNER":
                        bannerAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "b06002e4a1d74f6e");
                        break;
                    case "INTERSTITIAL":
                        interstitialAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "5fed19b406b703a4");
                        break;
                    case "VIDEO_1":
                        videoAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "392a1cfbcab1b863");
                        break;
                    case "VIDEO_2":
                        videoAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "ed82e98aca589532");
                        break;
                    case "VIDEO_3":
                        videoAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "46cedafdacdf896f");
                        break;
                    case "APP_OPEN":
                        appOpenAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "");
                        break;
                    case "RV_BACKFILL":
                        videoAdUnitIdsData.add(MediationUtil.isAdUnitIdDataValid(adUnitId) ? adUnitId : "7d859809b4427cdf");
                        break;
                }
            }

            // caching
            if (maxAds.getMaxMediationBannerHandler().isMultipleBannerCachingOn() && data.has("MULTIPLE_BANNER")) {
                // With banner multi-caching on, a valid MULTIPLE_BANNER object replaces the whole
                // banner list with its values. The three checks below follow the same pattern, and
                // MULTIPLE_REWARDED replaces the RV_BACKFILL id as well.
                bannerAdUnitIdsData = updateCachingData(bannerAdUnitIdsData, data.getString("MULTIPLE_BANNER"));
            }

            if (maxAds.getMaxMediationInterstitialHandler().isCachingMultipleInterstitialsOn() && data.has("MULTIPLE_INTERSTITIAL")) {
                interstitialAdUnitIdsData = updateCachingData(interstitialAdUnitIdsData, data.getString("MULTIPLE_INTERSTITIAL"));
            }

            if (maxAds.isMultipleAppOpenCachingOn() && data.has("MULTIPLE_APPOPEN")) {
                appOpenAdUnitIdsData = updateCachingData(appOpenAdUnitIdsData, data.getString("MULTIPLE_APPOPEN"));
            }

            if (Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On() && data.has("MULTIPLE_REWARDED")) {
                videoAdUnitIdsData = updateCachingData(videoAdUnitIdsData, data.getString("MULTIPLE_REWARDED"));
            }
        }
        catch (Exception e)
        {
            Analytics.logException(e);
            Log.i("DTC", "mediation log: max: feature: selectiveInit: - Unable to parse as json - " + e.getMessage());
        }
    }
}
