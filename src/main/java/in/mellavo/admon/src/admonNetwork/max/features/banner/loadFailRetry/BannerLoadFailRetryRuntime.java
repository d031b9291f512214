/*
 * Parses a colon-separated banner retry runtime into five integer fields, which keep their
 * defaults unless parsing reaches them.
 */
package in.mellavo.admon.src.admonNetwork.max.features.banner.loadFailRetry;

import android.util.Log;

import in.mellavo.common.Analytics;

public class BannerLoadFailRetryRuntime {
    /**
     * minDiff is the calendar-day threshold the caller compares against; the other four are banner
     * delay values.
     */
    public int minDiff = 0, bannerStartDelay = 15, bannerRetryDelay = 5, bannerNotShownRetryDelay = 30, bannerShowFailRetryDelay = 30;
    public BannerLoadFailRetryRuntime(){

    }

    public boolean loadRuntime(String runtimeString){
        // A null string or non-integer field lands in the catch and returns false, though fields
        // parsed before the bad one stay updated.
        try {
            String[] runtimeData = runtimeString.split(":");

            // Fields beyond the fifth are ignored. For example, "3:10:5:20:25" sets minDiff 3,
            // start delay 10, retry delay 5, not-shown delay 20 and show-fail delay 25.
            if(runtimeData.length < 5){
                return false;
            }

            minDiff = Integer.parseInt(runtimeData[0]);
            bannerStartDelay = Integer.parseInt(runtimeData[1]);
            bannerRetryDelay = Integer.parseInt(runtimeData[2]);
            bannerNotShownRetryDelay = Integer.parseInt(runtimeData[3]);
            bannerShowFailRetryDelay = Integer.parseInt(runtimeData[4]);

            Log.d("DTC", "mediation log: max: feature: banner: retry: runtime: minDiff " + minDiff);
            Log.d("DTC", "mediation log: max: feature: banner: retry: runtime: bannerStartDelay " + bannerStartDelay);
            Log.d("DTC", "mediation log: max: feature: banner: retry: runtime: bannerRetryDelay " + bannerRetryDelay);
            Log.d("DTC", "mediation log: max: feature: banner: retry: runtime: bannerNotShownRetryDelay " + bannerNotShownRetryDelay);
            Log.d("DTC", "mediation log: max: feature: banner: retry: runtime: bannerShowFailRetryDelay " + bannerShowFailRetryDelay);
            return true;
        } catch (Exception e){
            Log.d("DTC", "mediation log: max: feature: banner: retry: runtime: exception while parsing caching runtime "
                    + e.getMessage());
            Analytics.logException(e);
            return false;
        }
    }
}
