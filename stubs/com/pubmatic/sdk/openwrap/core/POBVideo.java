/* Stand-in for the PubMatic OpenWrap SDK's video object of an impression (OpenRTB "video", with its codes). */
package com.pubmatic.sdk.openwrap.core;

import com.pubmatic.sdk.common.POBAdSize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * toJson writes each enum's code and the size's w and h; a null argument throws
 * NullPointerException there, not in the constructor.
 */
public class POBVideo {
    public enum Placement {
        IN_BANNER(2), INTERSTITIAL(5);

        final int value;

        Placement(int value) {
            this.value = value;
        }
    }

    public enum Plcmt {
        INTERSTITIAL(3), STANDALONE(4);

        final int value;

        Plcmt(int value) {
            this.value = value;
        }
    }

    public enum Linearity {
        LINEAR(1);

        final int value;

        Linearity(int value) {
            this.value = value;
        }
    }

    private final Placement placement;
    private final Plcmt plcmt;
    private final Linearity linearity;
    private final POBAdSize adSize;

    public POBVideo(Placement placement, Plcmt plcmt, Linearity linearity, POBAdSize adSize) {
        this.placement = placement;
        this.plcmt = plcmt;
        this.linearity = linearity;
        this.adSize = adSize;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("placement", placement.value).put("plcmt", plcmt.value)
                .put("linearity", linearity.value).put("w", adSize.getAdWidth()).put("h", adSize.getAdHeight());
    }
}
