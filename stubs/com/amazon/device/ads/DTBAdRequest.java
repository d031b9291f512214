// Stand-in for Amazon Publisher Services' bid request, without network: on the main thread it answers a bid for the
// sizes asked, or a failure when APS is not registered or no size was given.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> asked = new ArrayList<>(sizes);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) callback.onFailure(new AdError("APS is not registered"));
            else if (asked.isEmpty()) callback.onFailure(new AdError("No ad size given"));
            else callback.onSuccess(new DTBAdResponse(asked));
        });
    }
}
