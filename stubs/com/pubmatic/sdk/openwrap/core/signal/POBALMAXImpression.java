/*
 * Stand-in for the PubMatic OpenWrap SDK's impression for AppLovin MAX signals: adds to the
 * impression's "ext" whether a full-screen ad is required (mfs) and whether only video is wanted (vcn).
 */
package com.pubmatic.sdk.openwrap.core.signal;

import com.pubmatic.sdk.openwrap.core.POBImpression;

import org.json.JSONException;
import org.json.JSONObject;

public class POBALMAXImpression extends POBImpression {
    private final boolean mfsRequired;
    private final boolean vcnOnly;

    public POBALMAXImpression(boolean mfsRequired, boolean vcnOnly) {
        this.mfsRequired = mfsRequired;
        this.vcnOnly = vcnOnly;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject imp = super.toJson();
        imp.getJSONObject("ext").put("mfs", mfsRequired ? 1 : 0).put("vcn", vcnOnly ? 1 : 0);
        return imp;
    }
}
