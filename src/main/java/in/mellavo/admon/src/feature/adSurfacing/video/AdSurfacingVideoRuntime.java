/*
 * Turns a colon-separated video runtime string into a JSON map whose keys come from the game's
 * runtime config. When that config enables cohort buckets, the first two segments list payer and
 * non-payer day boundaries, from which an index into each group is chosen for the user's calendar
 * day. Each later segment may hold one value or a "_"-separated list, and the entry at the index
 * for the key's group is stored. validListData records whether every list matched its cohort size
 * and is what the load returns.
 */
package in.mellavo.admon.src.feature.adSurfacing.video;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.GameSpecificRuntime;
import in.mellavo.admon.src.supplemental.GameSpecificRuntimeConfig;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class AdSurfacingVideoRuntime {
    private int cohortIndexPayer;
    private int cohortIndexNonPayer;
    private int cohortSizePayer;
    private int cohortSizeNonPayer;
    /**
     * Never reset to true, so after one mismatched list it stays false for this instance.
     */
    boolean validListData;
    public JSONObject runtimeMap;

    public AdSurfacingVideoRuntime() {
        validListData = true;
        runtimeMap = new JSONObject();
    }

    public JSONObject getRuntimeJSONObject() {
        return runtimeMap;
    }

    /**
     * Keys starting with "p" use the payer index, others the non-payer one. With payer size 3 and
     * index 1, "10_20_30" returns "20", while "10" returns "10". A list whose length differs from
     * the size clears validListData but still returns the entry at the index this time; after that
     * every list returns its first entry. An index past the list's end throws, and the caller
     * turns that into false.
     */
    public String getRuntimeValue(String runtimeData, String runtimeDataKey) {

        boolean isPayer = runtimeDataKey.startsWith("p");
        String tempStringValues[] = runtimeData.split("_");
        int cohortSize = isPayer ? cohortSizePayer : cohortSizeNonPayer;
        int cohortIndex = isPayer ? cohortIndexPayer : cohortIndexNonPayer;
        if (tempStringValues.length > 1 && validListData) {
            validListData = (cohortSize == tempStringValues.length);
            return tempStringValues[cohortIndex];
        }
        return tempStringValues[0];
    }

    /**
     * Needs at least two segments, each made only of integers joined by "_", such as "0_3_7"; any
     * other text throws NumberFormatException.
     */
    public void initialiseCohortBuckets(String[] splitRuntimes) {
        // The first two entries hold the payer and non-payer cohort day buckets, separated by "_"
        String payerString = splitRuntimes[0];
        String nonPayerString = splitRuntimes[1];

        List<Integer> listPayer = Arrays.stream(payerString.split("_"))
                .map(Integer::parseInt)
                .collect(Collectors.toList());
        List<Integer> listNonPayer = Arrays.stream(nonPayerString.split("_"))
                .map(Integer::parseInt)
                .collect(Collectors.toList());

        int userCohort = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();
        cohortSizePayer = listPayer.size();
        cohortSizeNonPayer = listNonPayer.size();

        // The sizes and indices stay 0 when this is never called, so with cohort buckets disabled
        // any list of two or more values mismatches size 0 and makes the load return false.
        cohortIndexPayer = MediationUtil.getCohortBucketIndex(listPayer, userCohort);
        cohortIndexNonPayer = MediationUtil.getCohortBucketIndex(listNonPayer, userCohort);

        Log.d("DTC", "mediation log: adSurfacing: cohortBucketPayer =" + listPayer);
        Log.d("DTC", "mediation log: adSurfacing: cohortBucketNonPayer =" + listNonPayer);
    }

    public boolean loadAdInfraVideoRuntime(String data) {
        try {
            if (!MediationUtil.isStringValid(data))
                return false;
            String[] splitRuntimes = data.split(":");
            GameSpecificRuntimeConfig runtimeObjectRV = GameSpecificRuntime.getRuntimeObjectForRV(Mediation.getInstance().gameSpecificAdmonCallback.getGameId());

            // Segments past the config's key count are ignored.
            if (splitRuntimes.length < runtimeObjectRV.runtimesToLoad.size())
                return false;

            if(runtimeObjectRV.isCohortBucketEnabled)
                initialiseCohortBuckets(splitRuntimes);

            // Starts at 2 because the first two segments hold the cohort lists, even when cohort
            // buckets are disabled.
            for (int i = 2; i < runtimeObjectRV.runtimesToLoad.size(); i++) {
                String runtimeKey = runtimeObjectRV.runtimesToLoad.get(i);
                String runtimeData = getRuntimeValue(splitRuntimes[i], runtimeKey);
                // runtimeMap is never cleared, so a later load overwrites the same keys and keeps
                // the rest.
                runtimeMap.put(runtimeKey, runtimeData);
                Log.d("DTC", "mediation log: adSurfacing: video: runtime Key = " + runtimeKey + " runtimeValue = " + runtimeData);
            }

        } catch (Exception e) {
            Log.d("DTC", "mediation log: adSurfacing: video: error while reading runtime values " + e.getMessage());
            Analytics.logException(e);
            return false;
        }
        // True only if no multi-value list mismatched its cohort size, in this or any earlier
        // call.
        return validListData;
    }
}
