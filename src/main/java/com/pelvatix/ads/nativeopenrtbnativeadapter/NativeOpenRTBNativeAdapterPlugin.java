/*
 * Registers the Open RTB native adapter with the plugin framework. The constructor gives Plugin
 * its id, name, version, vendor and null info links. c() logs a message, then passes d() the
 * NativeAd type, the adapter class and a content filter. That filter leaves it to
 * OpenRTBNativeController to decide which ad content this adapter takes. a() and b() do nothing.
 */
package com.pelvatix.ads.nativeopenrtbnativeadapter;

import android.content.Context;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ContentFilter;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;
import com.pelvatix.ads.nativeplacement.NativeAd;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController;

import java.net.URI;
import java.net.URL;

/**
 * <pre>
 * A {@link Plugin} implementation for the Open RTB Native adapter.
 * This plugin provides the translation from {@link AdContent} to {@link NativeAd}.
 * </pre>
 */

public class NativeOpenRTBNativeAdapterPlugin extends Plugin {

    /**
     * Both info links are null and are passed to the Plugin constructor as they are.
     */
    private static final URL infoUrl = null;
    private static final URI infoUri = null;
    private static final Logger logger = Logger.getInstance(NativeOpenRTBNativeAdapterPlugin.class);

    public NativeOpenRTBNativeAdapterPlugin(Context context) {
        super(context,
              "com.pelvatix.ads.nativeopenrtbnativeadapter",
              "Native OpenRTB Native Adapter",
              "1.0.0-34d88cd",
              "Example Ads Vendor", infoUri, infoUrl, 1);
    }

    @Override
    protected boolean c() {

        logger.d("Preparing NativeOpenRTBNativeAdapterPlugin");

        d(NativeAd.class,
          NativeOpenRTBNativeAdapter.class,
          new ContentFilter() {
              // Each AdContent is checked when the filter is called, using only
              // OpenRTBNativeController.accepts.
              @Override
              public boolean accepts(AdContent adContent) {
                  return OpenRTBNativeController.accepts(adContent);
              }
          });
        // Returns true no matter what happens above.
        return true;
    }

    @Override
    protected void a() {
        // Do nothing
    }

    @Override
    protected void b() {
        // Do nothing
    }
}
