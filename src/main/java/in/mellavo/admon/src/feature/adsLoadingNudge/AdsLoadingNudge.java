/*
 * Reads the loading-nudge experiment variant from the game callback and picks a colon-separated
 * runtime string. It parses that string through AdsLoadingNudgeRuntime. If the user passes the
 * cohort and payer gates, it sends four boolean switches back to the game callback as a JSON
 * string. initialize must run first, and checkFeatureEligibility is reached only after
 * loadRuntimes succeeds, so the runtime fields hold parsed values rather than defaults.
 */
package in.mellavo.admon.src.feature.adsLoadingNudge;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pass the user ads eligibility flag.
 * Pass the ads eligibility flag for interstitial and rewarded video.
 * Pass ads delay flag for interstitial and rewarded video.
 * */
public class AdsLoadingNudge  {

    /**
     * Owned by this instance; it holds defaults (cohort 0, empty payer flag, all switches 1) until
     * loadRuntimes succeeds.
     */
    private final AdsLoadingNudgeRuntime _adsLoadingNudgeRuntime;

    public AdsLoadingNudge() {
        _adsLoadingNudgeRuntime = new AdsLoadingNudgeRuntime();
    }

    private void checkFeatureEligibility(int gameLevel, boolean isPayer) {
        // If either gate fails, the method returns early and the game callback is never invoked
        // for this feature.
        if (!MediationUtil.isUserCohortEligible(_adsLoadingNudgeRuntime.getMinCohort(), gameLevel)) {
            return;
        }

        if (!MediationUtil.getPayerFlagEligibility(_adsLoadingNudgeRuntime.getPnpFlag(), isPayer)) {
            return;
        }

        Log.d("DTC", "mediation log: max: adsLoadingNudge: checkFeatureEligibility: " + gameLevel + " " + isPayer);

        JSONObject adLoadingNudgeQueryDataJson = new JSONObject();
        try {
            // Each switch becomes true only when the parsed value is exactly 1, so 0, 2 or -1 all
            // give false.
            adLoadingNudgeQueryDataJson.put("itSwitch", _adsLoadingNudgeRuntime.getItSwitch() == 1? true : false);

            adLoadingNudgeQueryDataJson.put("rvSwitch", _adsLoadingNudgeRuntime.getRvSwitch() == 1? true : false);

            adLoadingNudgeQueryDataJson.put("itDelay", _adsLoadingNudgeRuntime.getItShowDelaySwitch() == 1? true : false);

            adLoadingNudgeQueryDataJson.put("rvDelay", _adsLoadingNudgeRuntime.getRvShowDelaySwitch() == 1? true : false);
        } catch (JSONException e) {
            // A put failure is logged, and the partly filled object is still sent below.
            Analytics.logException(e);
        }

        Mediation
                .getInstance()
                .gameSpecificAdmonCallback
                .setFeatureEligibilityForAdLoadingNudge(adLoadingNudgeQueryDataJson.toString());
    }

    public void initialize(int gameLevel, boolean isPayer) {
        // Variant 0 turns the feature off before any runtime data is read.
        int adsLoadingNudgeVariant =  Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_ads_loading_nudge");

        /***
         * Feature enabled if -
         * 1. server variant is enabled
         * 2. _adsLoadingNudgeRuntime assigned.
         */
        if (adsLoadingNudgeVariant == 0) {
            return;
        }

        String adsLoadingNudgeVar1 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_ads_loading_nudge_var1");
        // Only variant 2 reads the var2 key. Any other non-zero variant, such as 1 or 3, reuses
        // the var1 string.
        String adsLoadingNudgeVar2 = adsLoadingNudgeVariant == 2 ? Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_ads_loading_nudge_var2") : adsLoadingNudgeVar1;

        // A missing or malformed runtime string returns false here, so no eligibility is reported.
        boolean isRuntimeAllocated = _adsLoadingNudgeRuntime.loadRuntimes(adsLoadingNudgeVar2);

        if (!isRuntimeAllocated) {
            return;
        }

        checkFeatureEligibility(gameLevel, isPayer);
    }
}
