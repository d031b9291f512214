// Stand-in for the AppLovin MAX reward granted at the end of a rewarded ad.
package com.applovin.mediation;

public class MaxReward {
    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "MaxReward{" + amount + " " + label + "}";
    }
}
