// Stand-in for Google Mobile Ads' AdSize: an anchored adaptive banner is 90 dp high from 728 dp wide, else 50 dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Full width (-1), height fitting the screen (-2). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
