// Stand-in for the AppLovin MAX waterfall info of an ad or error.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String name;

    public MaxAdWaterfallInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MaxAdWaterfallInfo{name=" + name + "}";
    }
}
