// Stand-in for a BidMachine external user id: its source and value.
package io.bidmachine;

public class ExternalUserId {
    private final String sourceId;
    private final String value;

    public ExternalUserId(String sourceId, String value) {
        this.sourceId = sourceId;
        this.value = value;
    }
}
