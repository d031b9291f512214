/*
 * Holds the loading-nudge configuration parsed from one colon-separated string. Its fields are the
 * minimum cohort, a payer flag, two ad switches and two delay switches. Until a successful load,
 * the defaults are cohort 0, an empty flag and every switch at 1.
 */
package in.mellavo.admon.src.feature.adsLoadingNudge;

import android.util.Log;

import in.mellavo.admon.src.supplemental.MediationUtil;

public class AdsLoadingNudgeRuntime {
    private int minCohort = 0;
    private String pnpFlag = "";
    private int itSwitch = 1;
    private int rvSwitch = 1;

    private int itShowDelaySwitch =  1;
    private int rvShowDelaySwitch =  1;

    protected int getMinCohort() {
        return minCohort;
    }

    protected String getPnpFlag() {
        return pnpFlag;
    }

    protected int getItSwitch() {
        return itSwitch;
    }

    protected int getRvSwitch() {
        return rvSwitch;
    }

    public int getItShowDelaySwitch() {
        return itShowDelaySwitch;
    }

    public int getRvShowDelaySwitch() {
        return rvShowDelaySwitch;
    }

    /**
     * Example: "5:p:1:0:1:1" gives minCohort 5, pnpFlag "p", itSwitch 1, rvSwitch 0 and both delay
     * switches 1. Fields past the sixth are ignored.
     */
    protected boolean loadRuntimes(String adsLoadingNudgeRuntime) {
        if (!MediationUtil.isStringValid(adsLoadingNudgeRuntime)) {
            return false;
        }

        try {
            // split(":") drops trailing empty strings, so "5:p:1:0:1:" yields five parts and fails
            // the length check.
            String adsLoadingNudgeVarHandler[] = adsLoadingNudgeRuntime.split(":");

            if (adsLoadingNudgeVarHandler.length < 6) {
                return false;
            }

            // Fields are assigned in order. If a later parse throws, the earlier fields keep their
            // new values even though the method returns false.
            minCohort = Integer.parseInt(adsLoadingNudgeVarHandler[0]);
            pnpFlag = adsLoadingNudgeVarHandler[1];
            itSwitch = Integer.parseInt(adsLoadingNudgeVarHandler[2]);
            rvSwitch = Integer.parseInt(adsLoadingNudgeVarHandler[3]);
            itShowDelaySwitch = Integer.parseInt(adsLoadingNudgeVarHandler[4]);
            rvShowDelaySwitch = Integer.parseInt(adsLoadingNudgeVarHandler[5]);

            Log.d("DTC", "mediation log: adsLoadingNudge: minCohort: " + minCohort);
            Log.d("DTC", "mediation log: adsLoadingNudge: pnpFlag: " + pnpFlag);
            Log.d("DTC", "mediation log: adsLoadingNudge: itSwitch: " + itSwitch);
            Log.d("DTC", "mediation log: adsLoadingNudge: rvSwitch: " + rvSwitch);
            Log.d("DTC", "mediation log: adsLoadingNudge: itShowDelaySwitch: " + itShowDelaySwitch);
            Log.d("DTC", "mediation log: adsLoadingNudge: rvShowDelaySwitch: " + rvShowDelaySwitch);

            return true;
        }
        catch (Exception e) {
            // Non-numeric fields raise NumberFormatException, which ends here and leads to a false
            // return.
            Log.e("DTC",  "mediation log: adsLoadingNudge: error while parsing runtime: " + e.getMessage());
        }

        return false;
    }
}
