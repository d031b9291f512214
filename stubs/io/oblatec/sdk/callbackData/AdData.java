/*
 * Stand-in for the Oblatec SDK's data of an available ad: its eCPM.
 */
package io.oblatec.sdk.callbackData;

public class AdData {
    private final double eCPM;

    public AdData(double eCPM) {
        this.eCPM = eCPM;
    }

    public double getECPM() {
        return eCPM;
    }
}
