/*
 * Parses one colon-separated spinner runtime string and keeps only the values for the user's
 * cohort. Field 0 is the on switch and field 1 the "_"-separated integer cohort buckets. Each
 * later field holds one value per bucket, and the entry at the index chosen from the user's
 * calendar day is kept. SpinnerOpts calls loadRuntimes once per holder, then reads the getters
 * along with the loaded and bucket-length flags.
 */
package in.mellavo.admon.src.feature.spinnerOpts;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SpinnerOptsRuntime {
    private List<String> probabilitySpinRuntime;
    private List<String> rewardSpinRuntime;
    private String maxVideoCapsSpinner;
    private String spinGrantIntervalRuntime;
    private String maxSpinsRuntime;
    private boolean featureEnableSwitch = false;
    /**
     * Set true only after every required field has been parsed without throwing.
     */
    private boolean runtimesLoaded = false;
    /**
     * Starts true and can only be set false, by any per-cohort field whose entry count differs
     * from the bucket count; it is never reset.
     */
    private boolean isBucketsLengthValid = true;
    /**
     * This is the count every per-cohort field is checked against, so it must be set before the
     * first getRuntimeBasedOnCohort call.
     */
    private int cohortBucketLength = 0;
    private String minWalletBalanceThreshold;
    private String extraSpins;

    /**
     * Gets the user's calendar day from the historic client and lets MediationUtil map it onto the
     * bucket list.
     */
    private int getCohortBucketIndex(List<Integer> cohortBucketsRuntime) {
        int calenderDay = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();
        return MediationUtil.getCohortBucketIndex(cohortBucketsRuntime, calenderDay);
    }

    /**
     * Splits one field and picks the user's entry. A count mismatch marks the holder invalid and
     * returns "-1" instead of throwing, so parsing goes on; buckets "0_3_7" with the field "5_10"
     * give "-1".
     */
    private String getRuntimeBasedOnCohort(String cohortRuntime, int cohortBucketIndex, String separator) {
        String[] cohortRuntimeArray = cohortRuntime.split(separator);
        if(cohortRuntimeArray.length != cohortBucketLength){
            isBucketsLengthValid = false;
            return "-1";
        }
        return cohortRuntimeArray[cohortBucketIndex];
    }

    public String getExtraSpinTimeRuntime() {
        // Integer.parseInt throws NumberFormatException when the interval is null, which happens
        // if loadRuntimes never reached that field; a "-1" from a bucket mismatch gives "-60".
        return String.valueOf(Integer.parseInt(spinGrantIntervalRuntime)*60);
    }

    /**
     * Null when the runtime has only eight fields.
     */
    public String getExtraSpinsRuntime() {
        return extraSpins;
    }

    public boolean getFeatureEnableSwitch() {
        return featureEnableSwitch;
    }

    public boolean getIsBucketsLengthValid() {
        return isBucketsLengthValid;
    }

    public boolean getIsRuntimeLoaded() {
        return runtimesLoaded;
    }

    public String getMaxSpinsRuntime() {
        return maxSpinsRuntime;
    }

    public String getMinWalletBalanceThreshold() {
        return minWalletBalanceThreshold;
    }

    public List<String> getProbabilitySpinRuntime() {
        return probabilitySpinRuntime;
    }

    public List<String> getRewardSpin() {
        return rewardSpinRuntime;
    }

    public String getVideoCapsSpinner() {
        return maxVideoCapsSpinner;
    }

    /**
     * Returns early, leaving runtimesLoaded false, for an invalid string or fewer than eight
     * fields; split drops trailing empty fields, so trailing colons count short. Example:
     * "1:0_3_7:5_10_15:2_2_3:4_4_6:a_b@c_d@e_f:..." with bucket index 1 gives max spins "10",
     * interval "2", video cap "4" and reward list [c, d].
     */
    public void loadRuntimes(String runtimeString){
        if(!MediationUtil.isStringValid(runtimeString)){
            return;
        }
        try {
            String[] runtimeArray = runtimeString.split(":");
            if (runtimeArray.length < 8) {
                return;
            }
            // Only "1" turns the switch on. It is assigned before the remaining fields are parsed,
            // so it keeps its value even if a later field throws.
            featureEnableSwitch = runtimeArray[0].equals("1");
            // A non-integer bucket throws NumberFormatException, which the catch logs, leaving the
            // holder unloaded.
            List<Integer> cohortBucketsRuntime = Arrays.stream(runtimeArray[1].split("_"))
                    .map(Integer::parseInt).collect(Collectors.toList());
            int cohortBucketIndex = getCohortBucketIndex(cohortBucketsRuntime);
            // The bucket count is taken after the index lookup but before any per-cohort field is
            // read.
            cohortBucketLength = cohortBucketsRuntime.size();
            maxSpinsRuntime = getRuntimeBasedOnCohort(runtimeArray[2], cohortBucketIndex, "_");
            spinGrantIntervalRuntime = getRuntimeBasedOnCohort(runtimeArray[3], cohortBucketIndex, "_");
            maxVideoCapsSpinner = getRuntimeBasedOnCohort(runtimeArray[4], cohortBucketIndex, "_");
            // Reward and probability fields separate buckets with "@" because each bucket's entry
            // is itself a "_"-separated list.
            rewardSpinRuntime = Arrays.stream(getRuntimeBasedOnCohort(runtimeArray[5], cohortBucketIndex, "@").split("_"))
                    .collect(Collectors.toList());
            probabilitySpinRuntime = Arrays.stream(getRuntimeBasedOnCohort(runtimeArray[6], cohortBucketIndex, "@").split("_"))
                    .collect(Collectors.toList());
            minWalletBalanceThreshold = getRuntimeBasedOnCohort(runtimeArray[7], cohortBucketIndex, "_");
            // The ninth field is optional and is read only when present.
            if (runtimeArray.length > 8) extraSpins = getRuntimeBasedOnCohort(runtimeArray[8], cohortBucketIndex, "_");
            runtimesLoaded = true;
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: featureEnableSwitch = " + featureEnableSwitch);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: cohortBucketsRuntime = " + cohortBucketsRuntime);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: maxSpinsRuntime = " + maxSpinsRuntime);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: extraSpinTimeRuntime = " + spinGrantIntervalRuntime);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: videoCapsSpinner = " + maxVideoCapsSpinner);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: rewardSpin = " + rewardSpinRuntime);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: probabilitySpin = " + probabilitySpinRuntime);
            Log.d("DTC", "mediation log: Runtime: SpinnerOpts: minWalletBalanceThreshold = " + minWalletBalanceThreshold);
        }catch (Exception e){
            Analytics.logException(e);
            Log.d("DTC", "mediation log: feature: SpinnerOpts: error while parsing runtimes e = " + e);
        }
    }
}
