// Stand-in for the AppLovin MAX SDK settings: holds what the app sets (user id, muting, logging, extra parameters).
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private String userIdentifier;
    private boolean muted;

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Nothing is logged or debugged here: the stand-in has no SDK log and no creative debugger screen. */
    public void setVerboseLogging(boolean verboseLogging) {
    }

    public void setCreativeDebuggerEnabled(boolean creativeDebuggerEnabled) {
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
