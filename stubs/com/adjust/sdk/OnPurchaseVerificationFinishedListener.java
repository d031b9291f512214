/*
 * Stand-in for the Adjust SDK's OnPurchaseVerificationFinishedListener.
 */
package com.adjust.sdk;

public interface OnPurchaseVerificationFinishedListener {
    void onVerificationFinished(AdjustPurchaseVerificationResult verificationResult);
}
