// Stand-in for a BidMachine external user id: its source and value, which the stand-in ads don't read.
package io.bidmachine;

public class ExternalUserId {
    public ExternalUserId(String sourceId, String value) {
    }
}
