/* Stand-in for SafeDK's brand-safety reporting: an ad click is logged. */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "ad click of " + sdkPackage + ": " + intent);
    }
}
