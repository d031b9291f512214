/*
 * Holds one integer read from a banner runtime string, left at -1 until a parse succeeds.
 */
package in.mellavo.admon.src.feature.adSurfacing.banner;

import android.util.Log;

import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class AdSurfacingBannerRuntime {
    private int bannerStartPuzzle;

    public AdSurfacingBannerRuntime() {
        bannerStartPuzzle = -1;
    }

    public int getBannerStartPuzzle() {
        return bannerStartPuzzle;
    }

    public void loadAdInfraBannerRuntime(String data) {
        try {
            if (!MediationUtil.isStringValid(data))
                return;
            // Text such as "abc" throws NumberFormatException, which the catch logs, leaving the
            // earlier value.
            bannerStartPuzzle = Integer.parseInt(data);
            Log.d("DTC", "mediation log: adSurfacing: banner: bannerStartPuzzle " + bannerStartPuzzle);
        } catch (Exception e) {
            Log.d("DTC", "mediation log: adSurfacing: banner: error while reading runtime values " + e.getMessage());
            Analytics.logException(e);
        }
    }
}
