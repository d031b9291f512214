// Stand-in for Google Mobile Ads' AdValue: what one impression paid.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;

    AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return "USD";
    }

    public int getPrecisionType() {
        return 3;
    }
}
