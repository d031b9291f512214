/* Stand-in for the PubMatic OpenWrap SDK's bid request: one impression of an ad format. */
package com.pubmatic.sdk.openwrap.core;

import com.pubmatic.sdk.common.POBAdFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the single impression in "imp" and the format name in ext.adformat.
 */
public class POBRequest {
    public enum AdPosition {
        FULL_SCREEN(7);

        final int value;

        AdPosition(int value) {
            this.value = value;
        }
    }

    private final POBAdFormat adFormat;
    private final POBImpression impression;

    public POBRequest(POBAdFormat adFormat, POBImpression impression) {
        this.adFormat = adFormat;
        this.impression = impression;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("imp", new JSONArray().put(impression.toJson()))
                .put("ext", new JSONObject().put("adformat", adFormat.name()));
    }
}
