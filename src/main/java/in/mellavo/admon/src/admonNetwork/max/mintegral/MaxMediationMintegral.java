/*
 * Sends a MAX ad's revenue, precision and waterfall details to Mintegral's revenue tracking,
 * tagged with the Adjust device id. It only runs when the game-specific switch allows it.
 */
package in.mellavo.admon.src.admonNetwork.max.mintegral;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.MaxAd;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForMax;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.Analytics;

public class MaxMediationMintegral {

    public static void returnOnAdSpendIntegration(MaxAd maxAd, Activity activity) {
        if (AdsGameSpecific.getIsMintegralRoasIntegrationEnabled() && maxAd != null && maxAd.getWaterfall() != null) {
            try {
                MBridgeRevenueParamsEntityForMax mBridgeRevenueParamsEntityForMax = new MBridgeRevenueParamsEntityForMax("Adjust", Adjust.getAdid());
                mBridgeRevenueParamsEntityForMax.setMaxAdInfo(maxAd.toString(), maxAd.getWaterfall().toString());
                mBridgeRevenueParamsEntityForMax.setMaxRevenueInfo(maxAd.getRevenuePrecision(), maxAd.getRevenue());
                MBridgeRevenueManager.track(activity, mBridgeRevenueParamsEntityForMax);
            }catch (Exception e){
                // A tracking failure is only logged and never reaches the caller.
                Analytics.logException(e);
            }
            // This line sits outside the try, so it logs even when tracking threw.
            Log.d("DTC", "mediation log: max: mintegral: Return On Ad Spend integration done");
        }
    }

}
