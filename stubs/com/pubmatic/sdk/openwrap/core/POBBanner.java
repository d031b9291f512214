/* Stand-in for the PubMatic OpenWrap SDK's banner object of an impression (OpenRTB "banner"; no size given). */
package com.pubmatic.sdk.openwrap.core;

import org.json.JSONObject;

public class POBBanner {
    public JSONObject toJson() {
        return new JSONObject();
    }
}
