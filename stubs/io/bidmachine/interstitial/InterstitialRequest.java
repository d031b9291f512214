// Stand-in for BidMachine's interstitial request.
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;
import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;

/**
 * setCustomParams drops its parameters, which the BidMachine request would send with the bid.
 */
public class InterstitialRequest extends AdRequest {
    public static class Builder {
        private PriceFloorParams priceFloorParams;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public Builder setCustomParams(CustomParams customParams) {
            return this;
        }

        public InterstitialRequest build() {
            InterstitialRequest request = new InterstitialRequest();
            request.setParams(priceFloorParams);
            return request;
        }
    }
}
