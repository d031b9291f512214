/*
 * Stand-in for the Adjust SDK's AdjustPlayStorePurchase: the product id and purchase token to verify.
 */
package com.adjust.sdk;

public class AdjustPlayStorePurchase {
    final String productId;
    final String purchaseToken;

    public AdjustPlayStorePurchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
