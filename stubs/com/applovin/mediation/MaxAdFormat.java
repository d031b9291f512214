// Stand-in for the AppLovin MAX ad formats, with the adaptive banner size (50 dp high, 90 dp on tablets).
package com.applovin.mediation;

import android.content.Context;
import android.content.res.Configuration;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The height is fixed per screen class, unlike MAX, which derives the adaptive height from
        // the width.
        return new AppLovinSdkUtils.Size(configuration.screenWidthDp, configuration.smallestScreenWidthDp >= 600 ? 90 : 50);
    }
}
