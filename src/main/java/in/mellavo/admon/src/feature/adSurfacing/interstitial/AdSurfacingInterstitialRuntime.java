/*
 * Parses a colon-separated string of four segments into an integer start value and three text
 * values: bucket, frequency and cooldown. Returns true once at least four segments are present and
 * the first parses.
 */
package in.mellavo.admon.src.feature.adSurfacing.interstitial;

import android.util.Log;

import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class AdSurfacingInterstitialRuntime {
    private int interstitialStartPuzzle;
    private String interstitialPuzzleBucket;
    private String interstitialFrequency;
    private String interstitialCooldown;

    public AdSurfacingInterstitialRuntime() {
        // The three string fields start as null.
        interstitialStartPuzzle = 0;
    }

    public String getInterstitialCooldown() {
        return interstitialCooldown;
    }

    public String getInterstitialFrequency() {
        return interstitialFrequency;
    }

    public String getInterstitialPuzzleBucket() {
        return interstitialPuzzleBucket;
    }

    public int getInterstitialStartPuzzle() {
        return interstitialStartPuzzle;
    }

    public boolean loadAdInfraInterstitialRuntime(String data) {
        try {
            if (!MediationUtil.isStringValid(data))
                return false;
            String[] splitData = data.split(":");
            // "5:a:b" gives three parts and returns false with nothing changed; so does "5:a:b:",
            // since trailing empty strings are dropped.
            if (splitData.length < 4)
                return false;
            if (MediationUtil.isStringValid(splitData[0]))
                interstitialStartPuzzle = Integer.parseInt(splitData[0]);
            if (MediationUtil.isStringValid(splitData[1]))
                interstitialPuzzleBucket = splitData[1];
            if (MediationUtil.isStringValid(splitData[2]))
                interstitialFrequency = splitData[2];
            if (MediationUtil.isStringValid(splitData[3]))
                interstitialCooldown = splitData[3];

            Log.d("DTC", "mediation log: adSurfacing: interstitial: interstitialStartPuzzle " + interstitialStartPuzzle);
            Log.d("DTC", "mediation log: adSurfacing: interstitial: interstitialPuzzleBucket " + interstitialPuzzleBucket);
            Log.d("DTC", "mediation log: adSurfacing: interstitial: interstitialFrequency " + interstitialFrequency);
            Log.d("DTC", "mediation log: adSurfacing: interstitial: interstitialCooldown " + interstitialCooldown);

            return true;

        } catch (Exception e) {
            Log.d("DTC", "mediation log: adSurfacing: interstitial: error while reading runtime values " + e.getMessage());
            Analytics.logException(e);
            return false;
        }
    }
}
