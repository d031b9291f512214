/*
 * Parses three colon-separated runtime strings into force-close settings for interstitial (IT),
 * rewarded (RV) and mid puzzle ads, stored in protected fields. loadRuntimes is the only public
 * entry and calls the IT, RV and mid puzzle parsers in that order; each parser writes only its own
 * field group. A parser does nothing once its parsed flag is true, so a value is applied at most
 * once, while a rejected or failing value leaves the flag false and is parsed again on the next
 * call.
 */
package in.mellavo.admon.src.feature.forceCloseAds;

import android.util.Log;

import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds parsed settings for each ad kind; the *RuntimeParsed flags are set only after a string
 * splits into enough parts, parses to integers and passes the length check.
 */
public class ForceCloseAdsRuntime {
    protected boolean itSwitch = false;
    protected String itPayerFlag;
    /**
     * Cohort buckets and the two force-close time lists must have equal length after parsing, so
     * entry i of each list lines up by index.
     */
    protected List<Integer> itCohortBucket;
    protected List<Integer> itForceCloseTime;
    protected String itEnabledNetworks;
    protected boolean forceCloseRvInIt = false;
    protected List<Integer> rvAsItForceCloseTime;
    /**
     * Set true only after a full, length-consistent parse; while false, every loadRuntimes call
     * retries the IT string.
     */
    protected boolean itRuntimeParsed = false;

    protected boolean rvSwitch = false;
    protected String rvPayerFlag;
    protected List<Integer> rvCohortBucket;
    protected List<Integer> rvForceCloseTime;
    protected String rvEnabledNetworks;
    protected boolean rvRuntimeParsed = false;

    protected boolean midPuzzleAdSwitch = false;
    protected String midPuzzleAdPayerFlag;
    protected List<Integer> midPuzzleAdCohortBucket;
    protected List<Integer> midPuzzleAdForceCloseTime;
    protected String midPuzzleAdEnabledNetworks;
    protected boolean rvAsMidPuzzleAdShow = false;
    protected List<Integer> rvAsMidPuzzleAdForceCloseTime;
    protected boolean midPuzzleAdRuntimeParsed = false;


    private void loadItRuntimes (String itRunityValue) {
        if (!itRuntimeParsed && MediationUtil.isStringValid(itRunityValue)) {
            try {
                // switch:payerFlag:cohortBuckets:forceCloseTimes:networks:forceCloseRv:rvForceCloseTimes
                String[] data = itRunityValue.split(":");
                // String.split drops trailing empty strings, so a value ending in empty fields
                // such as "1:p:0:30:x::" yields fewer than 7 parts and is ignored without logging.
                if(data.length < 7) return;
                itSwitch = data[0].equals("1");
                itPayerFlag = data[1];
                // Underscore-separated integers; an empty or non-numeric part makes
                // Integer.parseInt throw, which the catch below reports and which leaves
                // itRuntimeParsed false. Example "0_50" gives [0, 50].
                itCohortBucket = Arrays.stream(data[2].split("_")).map(Integer::parseInt).collect(Collectors.toList());
                itForceCloseTime = Arrays.stream(data[3].split("_")).map(Integer::parseInt).collect(Collectors.toList());
                // Network names are stored lowercase.
                itEnabledNetworks = data[4].toLowerCase();
                forceCloseRvInIt = data[5].equals("1");
                rvAsItForceCloseTime = Arrays.stream(data[6].split("_")).map(Integer::parseInt).collect(Collectors.toList());

                // Example "1:p:0_50:30_20:x:1:15_10" gives three lists of size 2 and passes;
                // "1:p:0_50:30:x:1:15_10" gives sizes 2, 1, 2 and is rejected, though the fields
                // already assigned above keep their new values.
                if (itCohortBucket.size() != itForceCloseTime.size()
                        || itCohortBucket.size() != rvAsItForceCloseTime.size()) {
                    Log.d("DTC", "mediation log: forceClose: wrong values in IT runtime");
                    return;
                }
                itRuntimeParsed = true;

                Log.d("DTC", "mediation log: forceClose: IT: itSwitch: " + itSwitch);
                Log.d("DTC", "mediation log: forceClose: IT: itPayerFlag: " + itPayerFlag);
                Log.d("DTC", "mediation log: forceClose: IT: itCohortBucket: " + itCohortBucket);
                Log.d("DTC", "mediation log: forceClose: IT: itForceCloseTime: " + itForceCloseTime);
                Log.d("DTC", "mediation log: forceClose: IT: itEnabledNetworks: " + itEnabledNetworks);
                Log.d("DTC", "mediation log: forceClose: IT: forceCloseRvInIt: " + forceCloseRvInIt);
                Log.d("DTC", "mediation log: forceClose: IT: rvAsItForceCloseTime: " + rvAsItForceCloseTime);

            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }


    private void loadMidPuzzleAdRuntimes (String midPuzzleAdRunityValue) {
        // Same guard as the IT parser written as an early return: skip when already parsed or when
        // the value is not accepted by isStringValid.
        if (midPuzzleAdRuntimeParsed || !MediationUtil.isStringValid(midPuzzleAdRunityValue)) return;

        try {
            // switch:payerFlag:cohortBuckets:forceCloseTimes:networks:rvAsMidPuzzleAd:rvForceCloseTimes
            String[] data = midPuzzleAdRunityValue.split(":");
            if(data.length < 7) return;
            midPuzzleAdSwitch = data[0].equals("1");
            midPuzzleAdPayerFlag = data[1];
            midPuzzleAdCohortBucket = Arrays.stream(data[2].split("_")).map(Integer::parseInt).collect(Collectors.toList());
            midPuzzleAdForceCloseTime = Arrays.stream(data[3].split("_")).map(Integer::parseInt).collect(Collectors.toList());
            midPuzzleAdEnabledNetworks = data[4].toLowerCase();
            rvAsMidPuzzleAdShow = data[5].equals("1");
            rvAsMidPuzzleAdForceCloseTime = Arrays.stream(data[6].split("_")).map(Integer::parseInt).collect(Collectors.toList());

            // Mid puzzle settings need the same three-way length match as IT before the parsed
            // flag is set.
            if (midPuzzleAdCohortBucket.size() != midPuzzleAdForceCloseTime.size()
                    || midPuzzleAdCohortBucket.size() != rvAsMidPuzzleAdForceCloseTime.size()) {
                Log.d("DTC", "mediation log: forceClose: wrong values in Mid Puzzle runtime");
                return;
            }
            midPuzzleAdRuntimeParsed = true;

            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: midPuzzleAdSwitch: " + midPuzzleAdSwitch);
            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: midPuzzleAdPayerFlag: " + midPuzzleAdPayerFlag);
            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: midPuzzleAdCohortBucket: " + midPuzzleAdCohortBucket);
            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: midPuzzleAdForceCloseTime: " + midPuzzleAdForceCloseTime);
            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: midPuzzleAdEnabledNetworks: " + midPuzzleAdEnabledNetworks);
            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: rvAsMidPuzzleAdShow: " + rvAsMidPuzzleAdShow);
            Log.d("DTC", "mediation log: forceClose: Mid Puzzle Ad: rvAsMidPuzzleAdForceCloseTime: " + rvAsMidPuzzleAdForceCloseTime);

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }


    private void loadRvRuntimes (String rvRunityValue) {
        if (!rvRuntimeParsed && MediationUtil.isStringValid(rvRunityValue)) {
            try {
                // switch:payerFlag:cohortBuckets:forceCloseTimes:networks
                String[] data = rvRunityValue.split(":");
                // The RV format has only five parts and no rewarded-as-other-ad settings, so only
                // two lists must match in length.
                if(data.length < 5) return;
                rvSwitch = data[0].equals("1");
                rvPayerFlag = data[1];
                rvCohortBucket = Arrays.stream(data[2].split("_")).map(Integer::parseInt).collect(Collectors.toList());
                rvForceCloseTime = Arrays.stream(data[3].split("_")).map(Integer::parseInt).collect(Collectors.toList());
                rvEnabledNetworks = data[4].toLowerCase();

                if (rvCohortBucket.size() != rvForceCloseTime.size()) {
                    Log.d("DTC", "mediation log: forceClose: wrong values in RV runtime");
                    return;
                }
                rvRuntimeParsed = true;

                Log.d("DTC", "mediation log: forceClose: RV: rvSwitch: " + rvSwitch);
                Log.d("DTC", "mediation log: forceClose: RV: rvPayerFlag: " + rvPayerFlag);
                Log.d("DTC", "mediation log: forceClose: RV: rvCohortBucket: " + rvCohortBucket);
                Log.d("DTC", "mediation log: forceClose: RV: rvForceCloseTime: " + rvForceCloseTime);
                Log.d("DTC", "mediation log: forceClose: RV: rvEnabledNetworks: " + rvEnabledNetworks);

            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }


    /**
     * The three parsers are independent, so a failure in one does not stop the others from
     * running.
     */
    public void loadRuntimes (String itRuntimeValue, String rvRuntimeValue, String midPuzzleAdRuntimeValue) {
        loadItRuntimes(itRuntimeValue);
        loadRvRuntimes(rvRuntimeValue);
        loadMidPuzzleAdRuntimes(midPuzzleAdRuntimeValue);
    }


}
