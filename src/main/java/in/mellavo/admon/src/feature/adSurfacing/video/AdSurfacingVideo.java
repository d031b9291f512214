/*
 * Decides in initialize whether video surfacing is on for this user. The game's experiment variant
 * picks a runtime string, AdSurfacingVideoRuntime parses it, and eligibility turns true only if
 * that load succeeds. The parsed JSON is read back through getRuntimeJsonObject.
 */
package in.mellavo.admon.src.feature.adSurfacing.video;

import in.mellavo.admon.src.controller.Mediation;

import org.json.JSONObject;

public class AdSurfacingVideo {
    private final AdSurfacingVideoRuntime adSurfacingVideoRuntime;
    private boolean featureEligibility;

    public AdSurfacingVideo() {
        adSurfacingVideoRuntime = new AdSurfacingVideoRuntime();
        featureEligibility = false;
    }

    /**
     * Variant 1 reads var1 and variant 2 reads var2; any other variant, or a string that does not
     * load, leaves the feature ineligible.
     */
    private boolean loadRuntime() {
        int experimentVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_video_surfacing");
        if (experimentVariant != 1 && experimentVariant != 2) {
            return false;
        }
        String data = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("video_surfacing_var" + experimentVariant);
        return adSurfacingVideoRuntime.loadAdInfraVideoRuntime(data);
    }

    public JSONObject getRuntimeJsonObject() {
        return adSurfacingVideoRuntime.getRuntimeJSONObject();
    }

    /**
     * Eligibility only goes from false to true: a later call that fails to load leaves an earlier
     * true in place.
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
