// Stand-in for BidMachine's rewarded request.
package io.bidmachine.rewarded;

import io.bidmachine.AdRequest;
import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;

/**
 * setCustomParams drops its parameters, which the BidMachine request would send with the bid.
 */
public class RewardedRequest extends AdRequest {
    public static class Builder {
        private PriceFloorParams priceFloorParams;

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public Builder setCustomParams(CustomParams customParams) {
            return this;
        }

        public RewardedRequest build() {
            RewardedRequest request = new RewardedRequest();
            request.setParams(priceFloorParams);
            return request;
        }
    }
}
