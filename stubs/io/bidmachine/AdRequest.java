// Stand-in for what BidMachine's interstitial and rewarded requests share: the price floors; custom parameters
// and the mediation result the app reports (won, or lost to a network at a price) are taken and not used.
package io.bidmachine;

public abstract class AdRequest {
    private PriceFloorParams priceFloorParams = new PriceFloorParams();

    protected void setParams(PriceFloorParams priceFloorParams) {
        if (priceFloorParams != null) this.priceFloorParams = priceFloorParams;
    }

    public PriceFloorParams getPriceFloorParams() {
        return priceFloorParams;
    }

    public void notifyMediationWin() {
    }

    public void notifyMediationLoss(String winnerNetwork, Double price) {
    }
}
