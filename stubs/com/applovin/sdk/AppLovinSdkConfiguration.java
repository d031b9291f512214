// Stand-in for the AppLovin MAX SDK configuration handed to the initialization listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final AppLovinSdkInitializationConfiguration initializationConfiguration;

    AppLovinSdkConfiguration(AppLovinSdkInitializationConfiguration initializationConfiguration) {
        this.initializationConfiguration = initializationConfiguration;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{adUnitIds=" + (initializationConfiguration == null ? null : initializationConfiguration.getAdUnitIds()) + "}";
    }
}
