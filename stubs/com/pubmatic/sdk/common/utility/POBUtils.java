/* Stand-in for the PubMatic OpenWrap SDK's utilities: an interstitial fills the screen, in dp. */
package com.pubmatic.sdk.common.utility;

import android.content.Context;
import android.util.DisplayMetrics;

import com.pubmatic.sdk.common.POBAdSize;

public class POBUtils {
    public static POBAdSize getInterstitialAdSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new POBAdSize(Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density));
    }
}
