package com.pelvatix.ads.openrtbnativecontroller;

import android.content.Context;

import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * Plugin for the OpenRTB native controller.
 */
public class OpenRTBNativeControllerPlugin extends Plugin {
    /*
     * Plugin Id
     */
    private static final String ID = "com.pelvatix.ads.openrtbnativecontroller";

    /*
     * The SDK plugin name
     */
    private static final String NAME = "OpenRTB Native Controller";

    /*
     * The version of the SDK plugin
     */
    static final String VERSION = "1.0.0-1bad721";

    /*
     * The company name for the SDK plugin
     */
    private static final String COMPANY = "Example Ads Company";

    /*
     * The information uri, not set for this plugin
     */
    private static final URI infoUri = null;

    /**
     * The information url, not set for this plugin
     */
    private static final URL infoUrl = null;

    public OpenRTBNativeControllerPlugin(Context context) {
        // The information uri and url are both passed as null.
        super(context, ID, NAME, VERSION, COMPANY, infoUri, infoUrl, 1);
    }

    /**
     * Always returns true.
     */
    @Override
    protected boolean c() {
        return true;
    }

    /**
     * Does nothing.
     */
    @Override
    protected void a() {

    }

    /**
     * Does nothing.
     */
    @Override
    protected void b() {

    }

}
