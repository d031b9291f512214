/*
 * Stand-in for the Adjust SDK's AdjustEvent: an event token with its revenue and its partner and callback
 * parameters, written out by toString for the stand-in Adjust to log.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    @Override
    public String toString() {
        return "event " + eventToken + (revenue == null ? "" : " revenue " + revenue + " " + currency)
                + " partner " + partnerParameters + " callback " + callbackParameters;
    }
}
