/*
 * Stand-in for the Tapjoy SDK: connect succeeds without a network, placements come from
 * getPlacement, and the currency balance is the one this device holds (it starts at 0 and only
 * the offerwall server could raise it). Callbacks arrive on the main looper.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

public class Tapjoy {
    private static boolean connected = false;
    private static int currencyBalance = 0;
    private static final Set<String> userTags = new LinkedHashSet<>();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setDebugEnabled(boolean enable) {
    }

    public static void activateInstallReferrerClient(Context context) {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, TJConnectListener listener) {
        post(() -> {
            connected = context != null && sdkKey != null && !sdkKey.isEmpty();
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
        return true;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        post(() -> {
            if (connected) listener.onGetCurrencyBalanceResponse("coins", currencyBalance);
            else listener.onGetCurrencyBalanceResponseFailure("not connected");
        });
    }

    public static void clearUserTags() {
        userTags.clear();
    }

    public static void addUserTag(String tag) {
        userTags.add(tag);
    }

    public static Set<String> getUserTags() {
        return userTags;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
    }
}
