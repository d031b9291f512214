// Stand-in for the UID2 SDK's identity (only its advertising token is used).
package com.uid2.data;

public class UID2Identity {
    private final String advertisingToken;

    public UID2Identity(String advertisingToken) {
        this.advertisingToken = advertisingToken;
    }

    public String getAdvertisingToken() {
        return advertisingToken;
    }
}
