// Stand-in for Google Mobile Ads' AdSize: a banner size the app hands to the banner view, which the stand-in
// banners don't read.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Full width, height fitting the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
