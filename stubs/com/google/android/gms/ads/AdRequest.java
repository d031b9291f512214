// Stand-in for Google Mobile Ads' AdRequest: keeps the network extras bundles; the floor that the app puts in them
// ("rusd", hundredths of a CPM) is what the stand-in ads pay.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    /** The value of one impression in micros: the floor CPM the request names, per thousand. */
    long valueMicros() {
        for (Bundle bundle : extras.values()) {
            String floor = bundle.getString("rusd");
            if (floor != null) return Math.round(Double.parseDouble(floor) / 100 * 1000);
        }
        return 0;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
