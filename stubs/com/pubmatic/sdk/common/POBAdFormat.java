/* Stand-in for the PubMatic OpenWrap SDK's ad formats. */
package com.pubmatic.sdk.common;

public enum POBAdFormat {
    BANNER, MREC, INTERSTITIAL, REWARDEDAD
}
