/*
 * Stand-in for the Facebook SDK's AppEventsConstants: the event and parameter names the app uses.
 */
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
}
