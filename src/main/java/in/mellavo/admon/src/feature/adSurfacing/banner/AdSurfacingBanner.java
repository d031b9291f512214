/*
 * Decides whether banner surfacing applies from the "admon_banner_surfacing" experiment variant
 * and exposes the loaded start value as JSON under "bsp". initialize must run before
 * isFeatureEligible can report true.
 */
package in.mellavo.admon.src.feature.adSurfacing.banner;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class AdSurfacingBanner {
    private final AdSurfacingBannerRuntime adSurfacingBannerRuntime;
    private boolean featureEligibility;

    public AdSurfacingBanner() {
        adSurfacingBannerRuntime = new AdSurfacingBannerRuntime();
        featureEligibility = false;
    }

    /**
     * Variant 0 gives false; variant 1 parses the runtime string; any other variant gives true
     * without loading, so the start value stays at its default of -1. The runtime string is
     * fetched even when variant 0 discards it.
     */
    private boolean loadRuntime() {
        String data = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("banner_surfacing_var1");

        int experimentVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_banner_surfacing");
        if (experimentVariant == 0) {
            return false;
        } else if (experimentVariant == 1) {
            adSurfacingBannerRuntime.loadAdInfraBannerRuntime(data);
        }
        return true;
    }

    public JSONObject getRuntimeJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Carries -1 when nothing was loaded or the text could not be parsed.
            json.put("bsp", adSurfacingBannerRuntime.getBannerStartPuzzle());
        } catch (Exception e) {
            Log.d("DTC", "mediation log: adSurfacing: error while creating json object for banner " + e.getMessage());
            Analytics.logException(e);
        }
        return json;
    }

    public void initialize() {
        if (!loadRuntime())
            return;
        featureEligibility = true;
    }

    public boolean isFeatureEligible() {
        return featureEligibility;
    }
}
