/*
 * Forwards revenue data from a MAX ad to the Mintegral revenue tracker when the game-specific flag
 * allows it. The params entity is built with the Adjust id taken from the game callback, then
 * filled with the ad's string form, its waterfall and its revenue with precision, and tracked
 * against the given activity. Any exception is logged to analytics instead of being thrown.
 */
package in.mellavo.admon.src.admonNetwork.max.networks.mintegral;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager;
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForMax;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;

public class MaxMediationMintegral {

  // Reports MAX ad revenue to Mintegral for return on ad spend tracking
  public static void returnOnAdSpendIntegration(MaxAd maxAd, Activity activity) {

      // A null ad or one with no waterfall is skipped silently, since setMaxAdInfo needs the
      // waterfall's string form.
      if (AdsGameSpecific.getIsMintegralRoasIntegrationEnabled() && maxAd != null && maxAd.getWaterfall() != null) {
        try {
          MBridgeRevenueParamsEntityForMax mBridgeRevenueParamsEntityForMax = new MBridgeRevenueParamsEntityForMax("Adjust", Mediation.getInstance().gameSpecificAdmonCallback.getAdjustAdid());
          mBridgeRevenueParamsEntityForMax.setMaxAdInfo(maxAd.toString(), maxAd.getWaterfall().toString());
          mBridgeRevenueParamsEntityForMax.setMaxRevenueInfo(maxAd.getRevenuePrecision(), maxAd.getRevenue());
          MBridgeRevenueManager.track(activity, mBridgeRevenueParamsEntityForMax);
        } catch (Exception e) {
          Analytics.logException(e);
        }
        // The debug line sits outside the try block, so it is also logged when tracking threw.
        Log.d("DTC", "mediation log: max: mintegral: Return On Ad Spend integration done");
      }
  }

}
