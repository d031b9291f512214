/* Stand-in for the Adjust SDK's AdjustThirdPartySharing: the user's choice on sharing data. */
package com.adjust.sdk;

public class AdjustThirdPartySharing {
    final Boolean isEnabled;

    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
