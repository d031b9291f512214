/* Stand-in for the PubMatic OpenWrap SDK's impression of a bid request (OpenRTB "imp"). */
package com.pubmatic.sdk.openwrap.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives id "1", plus banner, video, pos and ext.gpid where non-null.
 */
public class POBImpression {
    public String gpid;
    public POBBanner banner;
    public POBVideo video;
    public POBRequest.AdPosition adPosition;

    public JSONObject toJson() throws JSONException {
        JSONObject imp = new JSONObject().put("id", "1");
        if (banner != null) imp.put("banner", banner.toJson());
        if (video != null) imp.put("video", video.toJson());
        if (adPosition != null) imp.put("pos", adPosition.value);
        JSONObject ext = new JSONObject();
        if (gpid != null) ext.put("gpid", gpid);
        return imp.put("ext", ext);
    }
}
