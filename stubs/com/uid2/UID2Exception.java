// Stand-in for the UID2 SDK's exception.
package com.uid2;

public class UID2Exception extends Exception {
    public UID2Exception(String message) {
        super(message);
    }
}
