/*
 * Decides whether interstitial surfacing applies by picking one of two runtime strings from the
 * "admon_inter_surfacing" experiment variant. Eligibility is set only when that string parses, and
 * the parsed values are exposed as JSON under four short keys.
 */
package in.mellavo.admon.src.feature.adSurfacing.interstitial;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class AdSurfacingInterstitial {
    private final AdSurfacingInterstitialRuntime adSurfacingInterstitialRuntime;
    private boolean featureEligibility;

    public AdSurfacingInterstitial() {
        adSurfacingInterstitialRuntime = new AdSurfacingInterstitialRuntime();
        featureEligibility = false;
    }

    /**
     * Variant 1 reads the var1 string and variant 2 the var2 string; variant 0 or any other value
     * gives false. Both strings are fetched whatever the variant.
     */
    private boolean loadRuntime() {
        String dataVar1 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("interstitial_surfacing_var1");
        String dataVar2 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("interstitial_surfacing_var2");

        int experimentVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_inter_surfacing");
        if (experimentVariant == 0) {
            return false;
        } else if (experimentVariant == 1) {
            return adSurfacingInterstitialRuntime.loadAdInfraInterstitialRuntime(dataVar1);
        } else if (experimentVariant == 2) {
            return adSurfacingInterstitialRuntime.loadAdInfraInterstitialRuntime(dataVar2);
        }
        return false;
    }

    /**
     * The three string fields stay null until a load sets them, and JSONObject.put with a null
     * value removes the key instead of storing it, so those keys can be absent.
     */
    public JSONObject getRuntimeJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("itsp", adSurfacingInterstitialRuntime.getInterstitialStartPuzzle());
            json.put("itpb", adSurfacingInterstitialRuntime.getInterstitialPuzzleBucket());
            json.put("itf", adSurfacingInterstitialRuntime.getInterstitialFrequency());
            json.put("itcd", adSurfacingInterstitialRuntime.getInterstitialCooldown());
        } catch (Exception e) {
            Log.d("DTC", "mediation log: adSurfacing: error while creating json object for interstitial " + e.getMessage());
            Analytics.logException(e);
        }
        return json;
    }

    /**
     * Unlike the banner, a parse failure here leaves the feature ineligible.
     */
    public void initialize() {
        if (!loadRuntime())
            return;
        featureEligibility = true;
    }

    public boolean isFeatureEligible() {
        return featureEligibility;
    }
}
