// Stand-in for BidMachine's custom request parameters, which the stand-in ads don't read.
package io.bidmachine;

public class CustomParams {
    public CustomParams addParam(String key, String value) {
        return this;
    }
}
