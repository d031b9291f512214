/*
 * Loads spinner option settings for payers and non-payers from experiment-selected runtimes,
 * checks each set for eligibility, and sends the result to the JavaScript side under
 * mediationObj.spinnerOptsData. initialize must run first, because it fills both
 * SpinnerOptsRuntime holders and the two enable flags that sendDataToNative then reads. The
 * payload is the payer JSON and the non-payer JSON joined by "_", with an empty side for a
 * disabled group. It is an empty string when the current user's own group is off.
 */
package in.mellavo.admon.src.feature.spinnerOpts;

import android.util.Log;

import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class SpinnerOpts {
    private final SpinnerOptsRuntime spinnerOptsRuntimePayer = new SpinnerOptsRuntime();
    private final SpinnerOptsRuntime spinnerOptsRuntimeNonPayer = new SpinnerOptsRuntime();
    private boolean featureEnableForPayer = false;

    private boolean featureEnableForNonPayer = false;

    /**
     * The checks run in order: runtime loaded, switch on, then every per-cohort field matched the
     * bucket count. Any failure disables that group.
     */
    private boolean checkFeatureEligibility(SpinnerOptsRuntime spinnerOptsRuntime) {
        if(!spinnerOptsRuntime.getIsRuntimeLoaded()){
            return false;
        }
        if(!spinnerOptsRuntime.getFeatureEnableSwitch()){
            return false;
        }
        if(!spinnerOptsRuntime.getIsBucketsLengthValid()){
            return false;
        }
        Log.d("DTC", "mediation log: feature: SpinnerOpts: Feature is started");
        return true;
    }

    /**
     * Builds one group's JSON from the holder's getters. grantSpinTime is the grant interval times
     * 60, so "2" becomes "120". If a getter throws, the exception is logged and the keys put so
     * far are still returned.
     */
    private String getSpinnerOptsData(SpinnerOptsRuntime spinnerOptsRuntime) {
        JSONObject spinnerOptsDataJson = new JSONObject();
        try {
            spinnerOptsDataJson.put("probabilityData", spinnerOptsRuntime.getProbabilitySpinRuntime());
            spinnerOptsDataJson.put("rewardSpinData", spinnerOptsRuntime.getRewardSpin());
            spinnerOptsDataJson.put("videoCapSpinner", spinnerOptsRuntime.getVideoCapsSpinner());
            spinnerOptsDataJson.put("grantSpinTime", spinnerOptsRuntime.getExtraSpinTimeRuntime());
            spinnerOptsDataJson.put("maxSpin", spinnerOptsRuntime.getMaxSpinsRuntime());
            spinnerOptsDataJson.put("minWalletBalance", spinnerOptsRuntime.getMinWalletBalanceThreshold());
            spinnerOptsDataJson.put("extraSpins", spinnerOptsRuntime.getExtraSpinsRuntime());
        }catch (Exception e){
            Analytics.logException(e);
        }
        return spinnerOptsDataJson.toString();
    }

    private void sendDataToNative(){
        String isPayer = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer();
        // The user's own group decides whether anything is sent, but once it passes, both groups'
        // data are included. Payer "1" with both groups enabled gives "{payer}_{nonPayer}"; payer
        // "0" with only non-payers enabled gives "_{nonPayer}". A payer flag other than "1" or "0"
        // sends an empty string.
        if((isPayer.equals("1") && featureEnableForPayer) || (isPayer.equals("0") && featureEnableForNonPayer)){
            Util.sendJSCallBack("mediationObj.spinnerOptsData",
                    (featureEnableForPayer ? getSpinnerOptsData(spinnerOptsRuntimePayer) : "") + "_"
                            + (featureEnableForNonPayer ? getSpinnerOptsData(spinnerOptsRuntimeNonPayer) : ""));
        }else {
            Util.sendJSCallBack("mediationObj.spinnerOptsData", "");
        }
    }

    private void sendFirstSessionTracking(String isPayer) {
        SpinnerOptsRuntime spinnerOptsRuntime = isPayer.equals("1") ? spinnerOptsRuntimePayer : spinnerOptsRuntimeNonPayer;
        Util.sendJSCallBack("mediationObj.spinnerOptsFirstSessionTracking", spinnerOptsRuntime.getVideoCapsSpinner());
    }

    public void initialize() {
        // Variant 0 returns with no callback at all; variant 1 reads the var1 keys and any other
        // value reads the var2 keys.
        int variant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_spinner_opts");
        if(variant == 0){
            return;
        }
        String payerData = variant == 1 ? "admon_spinner_opts_payer_var1" : "admon_spinner_opts_payer_var2";
        String nonPayerData = variant == 1 ? "admon_spinner_opts_nonpayer_var1" : "admon_spinner_opts_nonpayer_var2";
        String spinnerOptsRuntimePayer = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(payerData);
        String spinnerOptsRuntimeNonPayer = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(nonPayerData);
        // Both runtimes must be valid. If either is not, an empty payload is sent and neither
        // holder is loaded.
        if(!MediationUtil.isStringValid(spinnerOptsRuntimePayer) || !MediationUtil.isStringValid(spinnerOptsRuntimeNonPayer)){
            Util.sendJSCallBack("mediationObj.spinnerOptsData", "");
            return;
        }
        this.spinnerOptsRuntimePayer.loadRuntimes(spinnerOptsRuntimePayer);
        this.spinnerOptsRuntimeNonPayer.loadRuntimes(spinnerOptsRuntimeNonPayer);
        featureEnableForPayer = checkFeatureEligibility(this.spinnerOptsRuntimePayer);
        featureEnableForNonPayer = checkFeatureEligibility(this.spinnerOptsRuntimeNonPayer);
        sendDataToNative();
    }
}
