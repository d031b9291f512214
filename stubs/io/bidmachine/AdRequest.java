// Stand-in for what BidMachine's interstitial and rewarded requests share: floors, custom parameters, and the
// mediation result the app reports (won, or lost to a network at a price).
package io.bidmachine;

public abstract class AdRequest {
    private PriceFloorParams priceFloorParams = new PriceFloorParams();
    private CustomParams customParams = new CustomParams();
    private String mediationResult;

    protected void setParams(PriceFloorParams priceFloorParams, CustomParams customParams) {
        if (priceFloorParams != null) this.priceFloorParams = priceFloorParams;
        if (customParams != null) this.customParams = customParams;
    }

    public PriceFloorParams getPriceFloorParams() {
        return priceFloorParams;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public void notifyMediationWin() {
        mediationResult = "win";
    }

    public void notifyMediationLoss(String winnerNetwork, Double price) {
        mediationResult = "loss:" + winnerNetwork + "@" + price;
    }

    public String getMediationResult() {
        return mediationResult;
    }
}
