/*
 * Turns off back-to-back loading of chosen interstitial and rewarded ad units for users whose
 * calendar day falls in a window set by a runtime string. initialize, gated by the callback
 * switch, picks one of two runtime strings by experiment variant, parses it into
 * SequentialAdLoadingRuntime and sets the two disable flags once. checkAndDisableB2bAdUnitLoad
 * then reads the stored ad-unit JSON, collects ids for the disabled formats and passes them to the
 * AppLovin SDK as an extra parameter. It needs initialize to have run first, since with both flags
 * false nothing is disabled. The shouldDisable methods combine those flags with the runtime's
 * auto-retry switches.
 */
package in.mellavo.admon.src.admonNetwork.max.features.sequentialAdLoading;

import android.util.Log;

import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.Iterator;
import java.util.StringJoiner;

import org.json.JSONObject;

public class SequentialAdLoading {

    private boolean initDone = false;
    private boolean isItSequentialLoadingDisabled = false;
    private boolean isRvSequentialLoadingDisabled = false;
    private final SequentialAdLoadingRuntime sequentialAdLoadingRuntime = new SequentialAdLoadingRuntime();

    /**
     * Builds a comma-separated id list. With only the interstitial flag set,
     * {"INTERSTITIAL":"x","VIDEO":"y","RV_BACKFILL":"z"} gives "x,z". RV_BACKFILL is added if
     * either flag is set, other keys never are, and any parse error yields "".
     */
    private String getAdUnitsDataToDisable(String jsonString) {
        try {
            StringJoiner stringJoiner = new StringJoiner(",");
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                switch (key) {
                    case "INTERSTITIAL":
                        if (!isItSequentialLoadingDisabled) continue;
                        break;
                    case "VIDEO":
                        if (!isRvSequentialLoadingDisabled) continue;
                        break;
                    case "RV_BACKFILL":
                        if (!isItSequentialLoadingDisabled && !isRvSequentialLoadingDisabled) continue;
                        break;
                    default:
                        continue;
                }

                if (!value.isEmpty()) {
                    Log.d("DTC", "mediation log: max: feature: sequentialLoading: appending adUnits for b2b disabling: "+value);
                    stringJoiner.add(value);
                }
            }
            return stringJoiner.toString();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return "";
    }

    private boolean loadRuntime() {
        String runtime1 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_sequential_switch_set1");
        String runtime2 = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_sequential_switch_set2");

        // Both sets must be present even though only one is used.
        if((!MediationUtil.isStringValid(runtime1) || !MediationUtil.isStringValid(runtime2))) {
            return false;
        }

        int expVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_sequential_loading");
        String strRuntime = "";
        // Any variant other than 1 or 2 passes "", which splits into one part and fails the
        // runtime's three-part check.
        if (expVariant == 1) strRuntime = runtime1;
        else if (expVariant == 2) strRuntime = runtime2;
        return sequentialAdLoadingRuntime.loadRuntime(strRuntime);
    }

    private void updateFeatureEligibility() {
        int cd = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();

        int itMinDiff = sequentialAdLoadingRuntime.itMinDiff;
        int itMaxDiff = sequentialAdLoadingRuntime.itMaxDiff;
        // A window applies when min is non-negative and cd lies in [min, max], with max -1 meaning
        // no upper bound. So min 3, max 7 disables on days 3 to 7, min 3, max -1 disables from day
        // 3 on, and min -1 never disables.
        boolean itShouldDisable = itMinDiff >= 0 && cd >= itMinDiff;
        boolean itMaxCondition = itMaxDiff == -1 || cd <= itMaxDiff;
        // The flags are only ever set to true, and initDone keeps this method from running twice.
        if (itShouldDisable && itMaxCondition) isItSequentialLoadingDisabled = true;

        int rvMinDiff = sequentialAdLoadingRuntime.rvMinDiff;
        int rvMaxDiff = sequentialAdLoadingRuntime.rvMaxDiff;
        boolean rvShouldDisable = rvMinDiff >= 0 && cd >= rvMinDiff;
        boolean rvMaxCondition = rvMaxDiff == -1 || cd <= rvMaxDiff;
        if (rvShouldDisable && rvMaxCondition) isRvSequentialLoadingDisabled = true;

        Log.d("DTC", "mediation log: max: feature: sequentialLoading: featureEligible: "+isItSequentialLoadingDisabled+" "+isRvSequentialLoadingDisabled);
    }

    public void checkAndDisableB2bAdUnitLoad() {
        String adUnitIdsData = FileManager.getStringDataFromSharedPref("prefs_mediation", "ad_units_data");
        if (adUnitIdsData.isEmpty()) return;

        try {
            String adUnitIdsToBeDisabled = getAdUnitsDataToDisable(adUnitIdsData);
            if (!adUnitIdsToBeDisabled.isEmpty()) {
                Log.d("DTC", "mediation log: max: feature: sequentialLoading: disabling b2b adUnits: "+adUnitIdsToBeDisabled);
                AppLovinSdk.getInstance(Mediation.getInstance().getMActivity()).getSettings().setExtraParameter(
                        "disable_b2b_ad_unit_ids",
                        adUnitIdsToBeDisabled
                );
                // Reports the flags as "it@rv", for example "true@false".
                MaxAds.getInstance().sendAdTracking("", "sequential_status", "", isItSequentialLoadingDisabled+"@"+isRvSequentialLoadingDisabled, "", "");
            }

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public void initialize() {
        if (!Mediation.getInstance().gameSpecificAdmonCallback.getIsSequentialLoadingDisableSwitch()) return;

        if (initDone) {
            return;
        }

        // initDone is set only after a successful load, so a failed runtime is tried again on the
        // next call.
        if (!loadRuntime()) return;

        initDone = true;

        updateFeatureEligibility();
    }

    /**
     * With sendAlways, either the interstitial or the rewarded pair of flag and retry switch gives
     * true; otherwise only the interstitial pair counts.
     */
    public boolean shouldDisableItAutoRetries(boolean sendAlways) {
        boolean res = false;
        if (sendAlways) {
            if (isItSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableItAutoRetries) res = true;
            else if (isRvSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableRvAutoRetries) res = true;
        }
        else {
            if (isItSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableItAutoRetries) res = true;
        }
        return res;
    }

    public boolean shouldDisableRvAutoRetries() {
        return isRvSequentialLoadingDisabled && sequentialAdLoadingRuntime.disableRvAutoRetries;
    }

}
