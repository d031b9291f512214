/*
 * Stand-in for the Adjust SDK's AdjustPurchaseVerificationResult: a verification status ("success", "failure",
 * "unknown" or "not_verified") and its message.
 */
package com.adjust.sdk;

public class AdjustPurchaseVerificationResult {
    private final String verificationStatus;
    private final String message;

    AdjustPurchaseVerificationResult(String verificationStatus, String message) {
        this.verificationStatus = verificationStatus;
        this.message = message;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    @Override
    public String toString() {
        return verificationStatus + ": " + message;
    }
}
