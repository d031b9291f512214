// Stand-in for BidMachine's price floors (CPM, USD).
package io.bidmachine;

public class PriceFloorParams {
    private double floor;

    public PriceFloorParams addPriceFloor(double price) {
        floor = Math.max(floor, price);
        return this;
    }

    public double getHighestFloor() {
        return floor;
    }
}
