/*
 * Stand-in for the Facebook SDK's AppEventsLogger: app events are written to the log (tag "AppEventsLogger"), not
 * sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    /**
     * Ignores the context, which the SDK's logger reads its app settings from.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, eventName);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, eventName + " " + valueToSum + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, AppEventsConstants.EVENT_NAME_PURCHASED + " " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
