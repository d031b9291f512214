/*
 * Decides whether APS bidding runs for MAX mediation and sets up the APS SDK.
 * loadAdmonAPSEligibleVariants fills three variant lists from runtime config. The is*Enabled
 * checks then test the current MAX banner, interstitial and video variants against those lists,
 * and init registers APS only when at least one matches. The lists and initDone are static, so all
 * instances share them. loadAdmonAPSEligibleVariants must run before init, or the lists are still
 * empty and init returns without registering.
 */
package in.mellavo.admon.src.admonNetwork.max.networks.aps;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;

import java.util.ArrayList;
import java.util.List;

public class MaxMediationAPS {
    /**
     * Variant numbers for which APS bidding is on, one list per format; each reload replaces the
     * list instead of appending to it.
     */
    private static List<Integer> apsBNEligibleVariants = new ArrayList<>();
    private static List<Integer> apsITEligibleVariants = new ArrayList<>();
    private static List<Integer> apsRVEligibleVariants = new ArrayList<>();

    private static boolean initDone = false;

    // Parses an underscore-separated list of variant numbers from the runtime config
    private List<Integer> loadAPSRuntimes(String key) {
        List<Integer> mintegerList = new ArrayList<>();
        try {
            String bannerEligibleVariants = PSRuntime.getRawRuntimeString(key);
            // Null, empty or the literal text "null" yield an empty list, as does "-1"; for
            // example "1_3_4" gives [1, 3, 4].
            if (bannerEligibleVariants != null && !bannerEligibleVariants.isEmpty() && !bannerEligibleVariants.equals("null")) {
                Log.d("DTC", "max log: Checking runtime data aps " + bannerEligibleVariants);
                if (!bannerEligibleVariants.equals("-1")) {
                    String[] splitArray = bannerEligibleVariants.split("_");
                    // Only a value made of underscores alone, such as "__", splits to zero parts,
                    // because split drops trailing empty strings.
                    if (splitArray.length == 0) return mintegerList;
                    else {
                        for (String s : splitArray) {
                            // A part that is not an integer throws; the catch logs it and keeps
                            // the numbers parsed before it, so "2_x" gives [2].
                            mintegerList.add(Integer.parseInt(s));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return mintegerList;
    }

    public boolean getInitDone() {
        return initDone;
    }

    public void init(Activity gameActivity) {
        if (!isAmazonAdsEnabled()) return;
        AdRegistration.getInstance("YOUR_APS_APP_KEY", gameActivity);
        // Marks MAX as the mediating network and allows MRAID 1.0 to 3.0 creatives under a custom
        // policy.
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        initDone = true;
        if (AdsGameSpecific.shouldEnableTestMode()) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
        }
        Log.d("DTC", "amazon log: init done");
    }

    public boolean isAmazonAdsEnabled() {
        return isAmazonBannerAdsEnabled() || isAmazonVIAdsEnabled() || isAmazonRVAdsEnabled();
    }

    public boolean isAmazonBannerAdsEnabled() {return apsBNEligibleVariants.contains(MaxAds.getInstance().getBannerVariant());}

    public boolean isAmazonRVAdsEnabled() {return apsRVEligibleVariants.contains(MaxAds.getInstance().getVideoVariant());}

    public boolean isAmazonVIAdsEnabled() {return apsITEligibleVariants.contains(MaxAds.getInstance().getInterstitialVariant());}

    public void loadAdmonAPSEligibleVariants() {
        apsBNEligibleVariants = loadAPSRuntimes("aapsev_bn");
        apsITEligibleVariants = loadAPSRuntimes("aapsev_it");
        apsRVEligibleVariants = loadAPSRuntimes("aapsev_rv");
    }
}
