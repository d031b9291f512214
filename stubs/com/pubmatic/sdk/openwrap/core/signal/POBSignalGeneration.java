/* Stand-in for the PubMatic OpenWrap SDK's signal generator interface, which a bidding host's generator implements. */
package com.pubmatic.sdk.openwrap.core.signal;

import android.content.Context;

public interface POBSignalGeneration {
    String generateSignal(Context context, POBSignalConfig config);
}
