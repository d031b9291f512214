/*
 * Stand-in for the Oblatec SDK's data of an impression: what was shown, where, and what it pays.
 */
package io.oblatec.sdk.callbackData;

/**
 * Holds five impression values set once by the constructor and returned unchanged by its getters.
 */
public class ImpressionData {
    private final Object placementType;
    private final String country;
    private final String placementID;
    private final double payableAmount;
    private final String sessionID;

    public ImpressionData(Object placementType, String country, String placementID, double payableAmount, String sessionID) {
        this.placementType = placementType;
        this.country = country;
        this.placementID = placementID;
        this.payableAmount = payableAmount;
        this.sessionID = sessionID;
    }

    public Object getPlacementType() {
        return placementType;
    }

    public String getCountry() {
        return country;
    }

    public String getPlacementID() {
        return placementID;
    }

    public double getPayableAmount() {
        return payableAmount;
    }

    public String getSessionID() {
        return sessionID;
    }
}
