/*
 * Stand-in for the pelvatix ads SDK core's native ad, the ad type that native adapter plug-ins
 * register for. load does what the SDK does with an ad content: it takes a new adapter that a
 * registered plug-in offers for the content (see Plugin) and hands it the content to prepare; an
 * adapter that can't prepare it is released.
 */
package com.pelvatix.ads.nativeplacement;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

public class NativeAd implements NativeComponentBundle {
    private static final Logger logger = Logger.getInstance(NativeAd.class);
    public final NativeAdAdapter adapter;

    private NativeAd(NativeAdAdapter adapter) {
        this.adapter = adapter;
    }

    /** The native ad for the content; null when no registered adapter accepts it or the adapter can't prepare it. */
    public static NativeAd load(AdContent adContent) {
        NativeAdAdapter adapter = (NativeAdAdapter) Plugin.createAdapter(NativeAd.class, adContent);
        if (adapter == null) {
            logger.w("No adapter accepts the ad content");
            return null;
        }
        ErrorInfo error = adapter.prepare(adContent);
        if (error != null) {
            logger.e("Ad content not prepared: " + error);
            adapter.release();
            return null;
        }
        return new NativeAd(adapter);
    }
}
