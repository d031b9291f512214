/*
 * Parses colon-separated app-open caching settings into public fields that keep their defaults
 * until a parse succeeds. The settings come from two remote runtime strings, a control and a
 * variant. loadRuntime picks the string whose first field lists the user's "admon_appopen_max"
 * experiment variant. It then reads memory, ad unit count, two switches and a pair of floor
 * multipliers from the fields that follow.
 */
package in.mellavo.admon.src.admonNetwork.max.features.appOpen.caching;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.Arrays;

public class AppOpenAdUnitCachingRuntime {
    public int minMemoryAvailable = 1000;
    public int maxAdUnitsAllowed = 3;
    public boolean destroySwitch = false;
    public boolean cpmFloorSwitch = false;
    public double cpmFloorMultiplier1 = 0.6, cpmFloorMultiplier2 = 0.6;

    public AppOpenAdUnitCachingRuntime(){

    }

    public boolean loadRuntime(Mediation mediation){
        String controlRuntimeString = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_appopen_caching_cont");
        String variantRuntimeString = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_appopen_caching_var");

        if(!MediationUtil.isStringValid(controlRuntimeString)
                || !MediationUtil.isStringValid(variantRuntimeString)){
            return false;
        }

        int variant = mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_appopen_max");
        String[] controlArray = controlRuntimeString.split(":");
        String[] variantArray = variantRuntimeString.split(":");
        // For example, control "1_2:1500:4:1:0:0.5_0.7" with variant 2 is chosen and yields 1500,
        // 4, destroy on, floor off, and multipliers 0.5 and 0.7.
        String[] finalData = getFinalRuntimeData(variant, controlArray, variantArray);

        // An unmatched variant returns an empty array, so this check also rejects users in no
        // listed variant.
        if(finalData.length < 6){
            return false;
        }

        // A non-numeric field throws into the catch below and the method returns false, but fields
        // assigned before it keep their new values.
        try {
            minMemoryAvailable = Integer.parseInt(finalData[1]);
            maxAdUnitsAllowed = Integer.parseInt(finalData[2]);
            // Switches count as on only for the exact value 1; any other integer turns them off.
            destroySwitch = (Integer.parseInt(finalData[3]) == 1);
            cpmFloorSwitch = (Integer.parseInt(finalData[4]) == 1);

            // The multipliers are optional: an invalid field, or one without exactly two
            // '_'-separated parts, keeps the previous values.
            if(MediationUtil.isStringValid(finalData[5])){
                String[] floorMultipliers = finalData[5].split("_");
                if(floorMultipliers.length == 2){
                    cpmFloorMultiplier1 = Double.parseDouble(floorMultipliers[0]);
                    cpmFloorMultiplier2 = Double.parseDouble(floorMultipliers[1]);
                }
            }

            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: minMemoryAvailable " + minMemoryAvailable);
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: maxAdUnitsAllowed " + maxAdUnitsAllowed);
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: destroySwitch " + destroySwitch);
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: cpmFloorSwitch " + cpmFloorSwitch);
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: cpmFloorMultiplier1 " + cpmFloorMultiplier1);
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: cpmFloorMultiplier2 " + cpmFloorMultiplier2);
            return true;
        } catch (Exception e){
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: exception while parsing caching runtime " + e.getMessage());
            Analytics.logException(e);
        }

        return false;
    }

    // The first field of each runtime lists the experiment variants it applies to, separated by '_'
    private String[] getFinalRuntimeData(int variant, String[] controlArray, String[] variantArray){
        // Control is checked first, so a variant listed in both strings takes the control
        // settings. Matching compares exact strings, so "1" does not match "01".
        String[] controlEligibleVariants = controlArray[0].split("_");
        if(Arrays.asList(controlEligibleVariants).contains(String.valueOf(variant))){
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: picking from control runtime, " +
                    "eligible variants: " + Arrays.toString(controlEligibleVariants));
            return controlArray;
        }

        String[] variantEligibleVariants = variantArray[0].split("_");
        if(Arrays.asList(variantEligibleVariants).contains(String.valueOf(variant))){
            Log.d("DTC", "mediation log: max: feature: multiple appOpen: runtime: picking from var runtime, " +
                    "eligible variants: " + Arrays.toString(variantEligibleVariants));
            return variantArray;
        }

        return new String[0];
    }
}
