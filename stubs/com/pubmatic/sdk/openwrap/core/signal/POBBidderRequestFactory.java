/* Stand-in for the PubMatic OpenWrap SDK's bidder request factory: a request of one impression. */
package com.pubmatic.sdk.openwrap.core.signal;

import com.pubmatic.sdk.common.POBAdFormat;
import com.pubmatic.sdk.openwrap.core.POBImpression;
import com.pubmatic.sdk.openwrap.core.POBRequest;

public class POBBidderRequestFactory {
    public static POBRequest getRequest(POBAdFormat adFormat, POBImpression impression) {
        return new POBRequest(adFormat, impression);
    }
}
