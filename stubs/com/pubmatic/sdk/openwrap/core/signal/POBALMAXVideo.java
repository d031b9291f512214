/* Stand-in for the PubMatic OpenWrap SDK's video object for AppLovin MAX signals: a plain video object. */
package com.pubmatic.sdk.openwrap.core.signal;

import com.pubmatic.sdk.common.POBAdSize;
import com.pubmatic.sdk.openwrap.core.POBVideo;

public class POBALMAXVideo extends POBVideo {
    public POBALMAXVideo(Placement placement, Plcmt plcmt, Linearity linearity, POBAdSize adSize) {
        super(placement, plcmt, linearity, adSize);
    }
}
