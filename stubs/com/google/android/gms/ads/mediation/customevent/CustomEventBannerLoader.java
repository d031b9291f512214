// Stand-in for Google Mobile Ads' custom-event mediation, the host of custom-event banners: a mediation line names
// the custom event's class and its server parameter; requestBanner creates that class, as the SDK does, and asks it
// for a banner, which it reports to the given listener.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public final class CustomEventBannerLoader {
    public static CustomEventBanner requestBanner(Context context, String className, String serverParameter,
                                                  AdSize size, CustomEventBannerListener listener)
            throws ReflectiveOperationException {
        CustomEventBanner banner = (CustomEventBanner) Class.forName(className).getDeclaredConstructor().newInstance();
        banner.requestBannerAd(context, listener, serverParameter, size, new MediationAdRequest() {}, new Bundle());
        return banner;
    }
}
