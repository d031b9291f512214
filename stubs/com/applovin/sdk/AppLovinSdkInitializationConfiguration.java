// Stand-in for the AppLovin MAX SDK initialization configuration: the ad unit ids to initialize (all when
// empty). The SDK key and mediation provider are taken and not used, as no network is.
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    private final List<String> adUnitIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        adUnitIds = builder.adUnitIds;
    }

    public static Builder builder(String sdkKey) {
        return new Builder();
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder();
    }

    public List<String> getAdUnitIds() {
        return adUnitIds;
    }

    public static class Builder {
        private List<String> adUnitIds = new ArrayList<>();

        private Builder() {
        }

        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = new ArrayList<>(adUnitIds);
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
