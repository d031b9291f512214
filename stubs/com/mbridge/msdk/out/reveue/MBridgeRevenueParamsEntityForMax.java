// Stand-in for Mintegral's MAX revenue report: attribution platform and device id, the MAX ad and its revenue.
package com.mbridge.msdk.out.reveue;

public class MBridgeRevenueParamsEntityForMax {
    private final String attributionPlatform;
    private final String attributionDeviceId;
    private String maxAd;
    private String waterfall;
    private String revenuePrecision;
    private double revenue;

    public MBridgeRevenueParamsEntityForMax(String attributionPlatform, String attributionDeviceId) {
        this.attributionPlatform = attributionPlatform;
        this.attributionDeviceId = attributionDeviceId;
    }

    public void setMaxAdInfo(String maxAd, String waterfall) {
        this.maxAd = maxAd;
        this.waterfall = waterfall;
    }

    public void setMaxRevenueInfo(String revenuePrecision, double revenue) {
        this.revenuePrecision = revenuePrecision;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return attributionPlatform + "@" + attributionDeviceId + "@" + maxAd + "@" + waterfall + "@" + revenuePrecision + "@" + revenue;
    }
}
