/*
 * Sets up Amazon Publisher Services (APS) bidding for AppLovin MAX, but only when the MAX variant
 * now chosen for banners, interstitials or rewarded video appears in that ad type's eligibility
 * list. loadAdmonAPSEligibleVariants fills the lists from runtime config and must run before init,
 * because init returns early unless at least one check passes. The lists and initDone are static,
 * so every instance shares them.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;

import java.util.ArrayList;
import java.util.List;

public class MaxMediationAPS {
    /**
     * Becomes true only when init gets past the eligibility check and registers with APS;
     * getInitDone reports it.
     */
    private static boolean initDone;

    //information for admon
    private static List<Integer> apsBNEligibleVariants = new ArrayList<>();
    private static List<Integer> apsITEligibleVariants = new ArrayList<>();
    private static List<Integer> apsRVEligibleVariants = new ArrayList<>();


    /**
     * Parses an underscore-separated list of integers, for example "2_5_7" gives [2, 5, 7]. Null,
     * "", "null" and "-1" give an empty list. If a part is not a number, parseInt throws and the
     * exception is logged, so "2_x_7" gives [2].
     */
    private List<Integer> loadAPSRuntimes(String key) {
        List<Integer> newArr = new ArrayList<>();
        try {
            String runtimeData = PSRuntime.getRawRuntimeString(key);
            if (runtimeData == null || runtimeData.equals("") || runtimeData.equals("null"))
                return newArr;
            Log.d("DTC", "max log: Checking runtime data aps " + runtimeData);
            if (runtimeData.equals("-1"))
                return newArr;
            String nums[] = runtimeData.split("_");
            if (nums.length == 0)
                return newArr;
            for (String num : nums) {
                newArr.add(Integer.parseInt(num));
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return newArr;
    }

    public boolean getInitDone() {
        return initDone;
    }

    public void init(Activity activity) {
        if (!isAmazonAdsEnabled())
            return;
        AdRegistration.getInstance("YOUR_APS_APP_ID", activity);
        // Tells APS that its bids are delivered through MAX mediation.
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        String[] versions = new String[]{"1.0", "2.0", "3.0"};
        AdRegistration.setMRAIDSupportedVersions(versions);
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        // Set before the optional test mode and logging, so test mode does not affect it.
        initDone = true;
        if (AdsGameSpecific.shouldEnableTestMode()) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
        }
        Log.d("DTC", "amazon log: init done");
    }

    /**
     * True if any single ad type is eligible, which is enough for init to register.
     */
    public boolean isAmazonAdsEnabled() {
        return isAmazonBannerAdsEnabled() || isAmazonVIAdsEnabled() || isAmazonRVAdsEnabled();
    }

    public boolean isAmazonBannerAdsEnabled() {
        return apsBNEligibleVariants.contains(MaxMediationProvider.getMaxBannerVariant());
    }

    public boolean isAmazonRVAdsEnabled() {
        return apsRVEligibleVariants.contains(MaxMediationProvider.getMaxVideoVariant());
    }

    public boolean isAmazonVIAdsEnabled() {
        return apsITEligibleVariants.contains(MaxMediationProvider.getMaxInterstitialVariant());
    }

    /**
     * Replaces each list rather than adding to it, so reloading drops variants that are no longer
     * listed.
     */
    public void loadAdmonAPSEligibleVariants() {
        apsBNEligibleVariants = loadAPSRuntimes("aapsev_bn");
        apsITEligibleVariants = loadAPSRuntimes("aapsev_it");
        apsRVEligibleVariants = loadAPSRuntimes("aapsev_rv");
    }
}
