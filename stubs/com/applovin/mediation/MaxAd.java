// Stand-in for the AppLovin MAX ad info: what a served ad reports (unit, format, network, creative, revenue,
// waterfall, placement).
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final String creativeId;
    private String placement = "";

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue, String creativeId) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.creativeId = creativeId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement == null ? "" : placement;
    }

    /**
     * A fixed name, unlike MAX, which names the network that served the ad.
     */
    public String getNetworkName() {
        return "Stand-in Network";
    }

    public String getNetworkPlacement() {
        return "standin_" + adUnitId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdReviewCreativeId() {
        return creativeId;
    }

    /** Revenue of the impression in USD: the floor CPM the request set, per thousand. */
    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenue > 0 ? "publisher_defined" : "undefined";
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return new MaxAdWaterfallInfo("Default Waterfall");
    }

    /**
     * The key is ignored and the default is always returned, unlike MAX, which looks the value up.
     */
    public String getAdValue(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format.getLabel() + ", network=" + getNetworkName() + ", revenue=" + revenue + ", placement=" + placement + "}";
    }
}
