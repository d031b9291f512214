/*
 * Parses one sequential-loading runtime string into day windows and auto-retry switches, which
 * SequentialAdLoading reads directly from these package-visible fields. The string has three
 * ':'-separated parts: interstitial window, rewarded window and retry flags. Each window part is
 * "payer_nonpayer" with each side "min@max", and the payer side is used when the callback reports
 * "1". The defaults of -1 mean no window, and false leaves retries on.
 */
package in.mellavo.admon.src.admonNetwork.max.features.sequentialAdLoading;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class SequentialAdLoadingRuntime {
    protected int itMinDiff = -1;
    protected int itMaxDiff = -1;
    protected int rvMinDiff = -1;
    protected int rvMaxDiff = -1;
    protected boolean disableItAutoRetries = false;
    protected boolean disableRvAutoRetries = false;

    /**
     * For example, "3@7_1@-1:-1@-1_2@4:1_0" gives a payer an interstitial window of 3 to 7, a
     * rewarded window of -1 to -1 and disables only interstitial retries; a non-payer gets 1 to -1
     * and 2 to 4. A blank or wrongly shaped part keeps its defaults, and a parse error returns
     * false but leaves any fields already set.
     */
    public boolean loadRuntime(String runtime) {
        try {
            String[] runtimeArray = runtime.split(":");

            // split drops trailing empty parts, so "a:b:" also counts as too short.
            if (runtimeArray.length < 3) return false;

            boolean isPayer = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer().equals("1");

            if (MediationUtil.isStringValid(runtimeArray[0])) {
                String[] itRuntimeArray = runtimeArray[0].split("_");
                if (itRuntimeArray.length == 2) {
                    String[] itDiff = (isPayer ? itRuntimeArray[0] : itRuntimeArray[1]).split("@");
                    if (itDiff.length == 2) {
                        itMinDiff = Integer.parseInt(itDiff[0]);
                        itMaxDiff = Integer.parseInt(itDiff[1]);
                    }
                }
            }

            if (MediationUtil.isStringValid(runtimeArray[1])) {
                String[] rvRuntimeArray = runtimeArray[1].split("_");
                if (rvRuntimeArray.length == 2) {
                    String[] rvDiff = (isPayer ? rvRuntimeArray[0] : rvRuntimeArray[1]).split("@");
                    if (rvDiff.length == 2) {
                        rvMinDiff = Integer.parseInt(rvDiff[0]);
                        rvMaxDiff = Integer.parseInt(rvDiff[1]);
                    }
                }
            }

            if (MediationUtil.isStringValid(runtimeArray[2])) {
                String[] autoRetriesRuntime = runtimeArray[2].split("_");
                if (autoRetriesRuntime.length == 2) {
                    // Only the exact value 1 disables retries; any other integer leaves them on,
                    // and a non-integer throws.
                    disableItAutoRetries = (Integer.parseInt(autoRetriesRuntime[0]) == 1);
                    disableRvAutoRetries = (Integer.parseInt(autoRetriesRuntime[1]) == 1);
                }
            }

            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: itMinDiff: "+itMinDiff);
            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: itMaxDiff: "+itMaxDiff);
            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: rvMinDiff: "+rvMinDiff);
            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: rvMaxDiff: "+rvMaxDiff);
            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: disableAutoItRetries: "+disableItAutoRetries);
            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: disableAutoRvRetries: "+disableRvAutoRetries);

            return true;
        } catch (Exception e) {
            Log.d("DTC", "mediation log: max: feature: sequentialLoading: runtime: exception while parsing runtimes "+e.getMessage());
            Analytics.logException(e);
            return false;
        }
    }
}
