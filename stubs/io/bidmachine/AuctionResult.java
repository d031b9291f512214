// Stand-in for BidMachine's auction result: the winning price (CPM, USD).
package io.bidmachine;

public class AuctionResult {
    private final double price;

    AuctionResult(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }
}
