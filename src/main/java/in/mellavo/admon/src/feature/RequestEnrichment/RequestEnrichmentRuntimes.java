/*
 * Parses one colon-separated enrichment string into a boolean flag and a map from a network key to
 * an array of IDs. loadRequestEnrichmentRuntimes reads segment 0 as the flag, then up to three
 * later segments, each shaped key^id_id, and stores them in fields. The getters return the field
 * objects themselves, so callers see later loads and can change them.
 */
package in.mellavo.admon.src.feature.RequestEnrichment;

import android.util.Log;

import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RequestEnrichmentRuntimes {
    private boolean latFlag;
    private List<String> networkNames = new ArrayList<>();
    private List<String> enrichmentIdsForNetwork = new ArrayList<>();
    private HashMap<String, String[]> networkEIDs = new HashMap<>();

    public List<String> getEnrichmentIdsForNetwork() {
        return enrichmentIdsForNetwork;
    }

    public boolean getLatFlag() {
        return this.latFlag;
    }

    public HashMap<String, String[]> getNetworkEIDs() {
        return this.networkEIDs;
    }

    public boolean loadRequestEnrichmentRuntimes(String requestEnrichmentData) {
        try {
            if (!MediationUtil.isStringValid(requestEnrichmentData)) {
                return false;
            }

            // Format: latFlag:network^eid_eid:network^eid_eid:...
            final String[] mediationSplitData = requestEnrichmentData.split(":");

            // A string such as "1:" splits to ["1"], because String.split drops trailing empty
            // strings, so it is rejected here with no state changed.
            if(mediationSplitData.length < 2) {
                return false;
            }

            // latFlag
            if (MediationUtil.isStringValid(mediationSplitData[0])) {
                // Only the exact text "1" sets true; "0", "true" or any other value sets false,
                // and a segment that fails isStringValid leaves the earlier value.
                this.latFlag = mediationSplitData[0].equals("1") ? true : false;
            }
            if (MediationUtil.isStringValid(mediationSplitData[1])) {
                String networkEIDsRawValues = mediationSplitData[1];
                String splitNetworkEIDsRawValues[] = networkEIDsRawValues.split("\\^");

                // For "mf^a_b" the split gives ["mf", "a_b"], stored as key "mf" with ["a", "b"];
                // "mf^" splits to ["mf"] and is skipped.
                if (splitNetworkEIDsRawValues.length == 2) {
                    // put replaces any earlier entry under the same key, and the map is never
                    // cleared, so entries from earlier calls remain.
                    this.networkEIDs.put(splitNetworkEIDsRawValues[0], splitNetworkEIDsRawValues[1].split("_"));
                }
            }
            // Only segments 1 to 3 are read; a fifth or later segment is ignored.
            if (mediationSplitData.length >= 3 && MediationUtil.isStringValid(mediationSplitData[2])) {
                String networkEIDsRawValues = mediationSplitData[2];
                String splitNetworkEIDsRawValues[] = networkEIDsRawValues.split("\\^");
                if (splitNetworkEIDsRawValues.length == 2) {
                    this.networkEIDs.put(splitNetworkEIDsRawValues[0], splitNetworkEIDsRawValues[1].split("_"));
                }
            }
            if (mediationSplitData.length >= 4 && MediationUtil.isStringValid(mediationSplitData[3])) {
                String networkEIDsRawValues = mediationSplitData[3];
                String splitNetworkEIDsRawValues[] = networkEIDsRawValues.split("\\^");
                if (splitNetworkEIDsRawValues.length == 2) {
                    this.networkEIDs.put(splitNetworkEIDsRawValues[0], splitNetworkEIDsRawValues[1].split("_"));
                }
            }

            Log.d("DTC", "mediation log: requestEnrichment: networkEIDs: " + this.networkEIDs);
            Log.d("DTC", "mediation log: requestEnrichment: networkEIDs: mobileFuse: " + Arrays.toString(this.networkEIDs.get("mf")));
            Log.d("DTC", "mediation log: requestEnrichment: networkEIDs: bidMachine: " + Arrays.toString(this.networkEIDs.get("bm")));
            Log.d("DTC", "mediation log: requestEnrichment: networkEIDs: vungle: " + Arrays.toString(this.networkEIDs.get("vu")));

        } catch (Exception e) {
            // Entries already put before the exception stay in the map even though false is
            // returned.
            Analytics.logException(e);
            return false;
        }
        return true;
    }
}
