/*
 * Keeps recent CPM histories per ad type in two stores: one filled from a JSON string sent by Dart
 * through a MethodCall, one filled from a KMP revenue list. updateHistoricCpmData is the shared
 * write path; it maps an ad unit name to an ad type, turns revenue into CPM by multiplying by 1000
 * and pushes the value into both stores. Each store puts the newest value at index 0 and drops the
 * last entry once the list reaches its cap. Writes and reads on a store are ignored, or return
 * empty or -1, until its load method has succeeded.
 */
package in.mellavo.admon.src.feature.historicDataNative;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricDataNative {
    private boolean dartHistoricCpmDataLoaded = false;
    /**
     * Null until loadHistoricCpmData runs; each load swaps in a new map.
     */
    private ConcurrentHashMap<String, List<Double>> dartHistoricCpmData = null;
    private boolean kmpHistoricDataLoaded = false;
    /**
     * Keys are INTERSTITIAL and REWARDED; values hold CPMs with the newest first.
     */
    private final ConcurrentHashMap<String, List<Double>> kmpHistoricAdTypeCpmData = new ConcurrentHashMap<>();


    /**
     * KMP Historic Data Methods
     */

    private void updateKmpHistoricAdTypeCpmData (String adType, double cpm) {
        if (!kmpHistoricDataLoaded) return;
        // Only full-screen ad types are kept in the KMP store; banners are dropped here.
        if (!adType.equals("INTERSTITIAL") && !adType.equals("REWARDED")) return;
        List<Double> cpmData = kmpHistoricAdTypeCpmData.get(adType);
        if (cpmData == null) {
            cpmData = new ArrayList<>();
        }

        int historicCpmLength = Mediation.getInstance().getDecisionMaker().getHistoricFullScreenAdsCpmLength();
        // Cap comes from the decision maker; example with cap 3, list [5, 4, 3] and new CPM 6: the
        // last item is removed giving [5, 4], then 6 is inserted at the front giving [6, 5, 4].
        if (cpmData.size() >= historicCpmLength)
            cpmData.remove(cpmData.size() - 1);
        cpmData.add(0, cpm);
        kmpHistoricAdTypeCpmData.put(adType, cpmData);

        Log.d("DTC", "mediation log: historical client: Storing historical client data: interstitialCPMs: " + kmpHistoricAdTypeCpmData.get("INTERSTITIAL"));
        Log.d("DTC", "mediation log: historical client: Storing historical client data: rewardedCPMs: " + kmpHistoricAdTypeCpmData.get("REWARDED"));

    }

    public List<Double> getAdTypeCpmLastNImps (String adType, int lastNImps) {
        if (!kmpHistoricDataLoaded) return new ArrayList<>();
        List<Double> cpmData = kmpHistoricAdTypeCpmData.get(adType);
        if (cpmData == null) {
            return new ArrayList<>();
        }

        // lastNImps is clamped to the range 0 to list size, so -2 returns an empty list and 10 on
        // a 4-item list returns all 4, newest first.
        return cpmData.stream().limit(Math.min(Math.max(lastNImps, 0), cpmData.size())).collect(Collectors.toList());
    }


    /**
     * Index 0 is taken as interstitial and index 1 as rewarded; later entries are ignored. Each
     * revenue is multiplied by 1000, so 0.002 becomes a CPM of 2.0. A null list or one with fewer
     * than two entries leaves the store unloaded.
     */
    public void loadKmpHistoricRevData (List<? extends List<Double>> revenueList) {
        if (revenueList != null && revenueList.size() >= 2) {
            kmpHistoricAdTypeCpmData.put("INTERSTITIAL", revenueList.get(0).stream().map(rev -> rev * 1000.0)
                    .collect(Collectors.toList()));
            kmpHistoricAdTypeCpmData.put("REWARDED", revenueList.get(1).stream().map(rev -> rev * 1000.0)
                    .collect(Collectors.toList()));
            kmpHistoricDataLoaded = true;
        }
    }

    public void pruneKmpHistoricAdTypeData (String adType, int maxLimit) {
        if (!kmpHistoricDataLoaded) return;
        List<Double> cpmData = kmpHistoricAdTypeCpmData.get(adType);
        if (cpmData == null) return;

        // Keeps the first maxLimit entries, which are the newest; a negative limit empties the
        // list.
        int maxLimitIndex = Math.min(cpmData.size(), Math.max(maxLimit, 0));
        List<Double> prunedCpmData =
                cpmData.stream().limit(maxLimitIndex).collect(Collectors.toList());
        kmpHistoricAdTypeCpmData.put(adType, prunedCpmData);
    }



    /**
     * Dart Historic Data Methods
     */

    private void updateDartHistoricCpmData(String adType, double cpm) {
        if (!dartHistoricCpmDataLoaded || dartHistoricCpmData == null) {
            Log.d("DTC", "mediation log: max: customAdapter: historicCpm: historic cpm data not " +
                    "currently loaded. Returning");
            return;
        }
        List<Double> cpmData = dartHistoricCpmData.get(adType);
        if (cpmData == null) {
            cpmData = new ArrayList<>();
        }
        // The Dart store keeps at most 25 CPMs per ad type, evicting the oldest at the end.
        if (cpmData.size() >= 25)
            cpmData.remove(cpmData.size() - 1);
        cpmData.add(0, cpm);
        Log.d("DTC", "mediation log: max: customAdapter: historicCpm: final Historic CPM list for adType " + adType
                + " cpm list: " + cpmData);
        dartHistoricCpmData.put(adType, cpmData);
    }


    /**
     * Returns -1 when the store is not loaded, the ad type is absent, fewer than 5 CPMs exist or
     * an exception occurs. Example [2, 4, 6, 8, 10] averages to 6.0.
     */
    public double getDartHistoricCpmAverageForAdType(String adType) {
        try {
            if (!dartHistoricCpmDataLoaded || dartHistoricCpmData == null) {
                Log.d("DTC", "mediation log: max: customAdapter: historicCpm: historic cpm data not " +
                        "currently loaded. Returning");
                return -1;
            }

            List<Double> cpmData = dartHistoricCpmData.get(adType);
            if (cpmData == null) {
                return -1;
            }

            if (cpmData.size() < 5) {
                return -1;
            }

            return cpmData.stream().mapToDouble(Double::doubleValue).average()
                    .orElse(-1);
        } catch (Exception e) {
            Analytics.logException(new Exception("mediation log: max: customAdapter: getHistoricCpmForAdType: " +
                    "error: " + e));
        }
        return -1;
    }


    // Call from dart
    public void loadHistoricCpmData(MethodCall call) {
        if (call == null) return;
        Log.d("DTC", "mediation log: max: customAdapter: historicCpm: Got " +
                "historic cpm load call from dart" + call);
        if (call.hasArgument("cpm")) {
            String cpm = call.argument("cpm");
            if (cpm != null) {
                try {
                    JSONObject cpmJson = new JSONObject(cpm);
                    // The old map is replaced before the keys are read, so values from an earlier
                    // load are discarded even for keys missing from this JSON.
                    dartHistoricCpmData = new ConcurrentHashMap<>();

                    if (cpmJson.has("BN")) {
                        // The cast throws if the value under the key is not a JSON array; the
                        // catch below reports it, and the loaded flag is not set by this call.
                        JSONArray bnArr = (JSONArray) cpmJson.get("BN");
                        dartHistoricCpmData.put("BANNER", MediationUtil.parseJsonArrToDouble(bnArr));
                    }
                    if (cpmJson.has("IT")) {
                        JSONArray itArr = (JSONArray) cpmJson.get("IT");
                        dartHistoricCpmData.put("INTERSTITIAL", MediationUtil.parseJsonArrToDouble(itArr));
                    }
                    if (cpmJson.has("RV")) {
                        JSONArray rvArr = (JSONArray) cpmJson.get("RV");
                        dartHistoricCpmData.put("REWARDED", MediationUtil.parseJsonArrToDouble(rvArr));
                    }

                    Log.d("DTC", "mediation log: max: customAdapter: historicCpm: " +
                            "got current stored historic CPMs for user" + dartHistoricCpmData);
                    dartHistoricCpmDataLoaded = true;
                } catch (Exception e) {
                    Log.d("DTC", "mediation log: max: customAdapter: historicCpm: loadHistoricCpmData: " +
                            "error: " + e);
                    Analytics.logException(new Exception("mediation log: max: customAdapter: " +
                            "loadHistoricCpmData: error: " + e));
                }
            }
        }
    }



    /**
     * Common Methods
     */

    public void updateHistoricCpmData(String adUnitName, double revenue) {
        try {
            Log.d("DTC", "mediation log: max: customAdapter: historicCpm: adUnitName: " + adUnitName +
                    " Revenue: " + revenue);
            String adTypeForAdUnit = MediationUtil.getAdTypeNameForAdUnitName(adUnitName);
            // An empty ad type name stops the update before either store is touched.
            if (adTypeForAdUnit.isEmpty()) return;
            // Revenue is treated as revenue for one impression, so 0.0015 becomes a CPM of 1.5.
            double cpm = revenue * 1000.0;

            // update dart historic cpm data
            updateDartHistoricCpmData(adTypeForAdUnit, cpm);
            // update kmp historic full screen ad cpm data
            updateKmpHistoricAdTypeCpmData(adTypeForAdUnit, cpm);

        } catch (Exception e) {
            Analytics.logException(new Exception("mediation log: max: customAdapter: updateHistoricCpmData: error: " + e));
        }
    }
}
