// Stand-in for InMobi's ad meta info: the bid (CPM, USD) and the creative.
package com.inmobi.ads;

public class AdMetaInfo {
    private final double bid;
    private final String creativeID;

    AdMetaInfo(double bid, String creativeID) {
        this.bid = bid;
        this.creativeID = creativeID;
    }

    public double getBid() {
        return bid;
    }

    public String getCreativeID() {
        return creativeID;
    }
}
