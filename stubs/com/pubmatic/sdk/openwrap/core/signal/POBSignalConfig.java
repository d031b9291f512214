/* Stand-in for the PubMatic OpenWrap SDK's signal config: the ad format and, optionally, the GPID of the slot. */
package com.pubmatic.sdk.openwrap.core.signal;

import com.pubmatic.sdk.common.POBAdFormat;

public class POBSignalConfig {
    private final POBAdFormat adFormat;
    private final String gpid;

    public POBSignalConfig(POBAdFormat adFormat, String gpid) {
        this.adFormat = adFormat;
        this.gpid = gpid;
    }

    public POBAdFormat getAdFormat() {
        return adFormat;
    }

    public String getGpid() {
        return gpid;
    }
}
