// Stand-in for Google Mobile Ads' preload configuration.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdRequest;

public class PreloadConfiguration {
    private final String adUnitId;
    private final AdRequest adRequest;
    private final int bufferSize;

    private PreloadConfiguration(Builder builder) {
        adUnitId = builder.adUnitId;
        adRequest = builder.adRequest;
        bufferSize = builder.bufferSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public static class Builder {
        private final String adUnitId;
        private AdRequest adRequest = new AdRequest.Builder().build();
        private int bufferSize = 2;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setAdRequest(AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(this);
        }
    }
}
