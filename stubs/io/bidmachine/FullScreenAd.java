// Stand-in for what BidMachine's interstitial and rewarded ads share. A load answers on the main thread: with the SDK
// initialised, the bid is the request's price floor plus a tenth; shown, the ad reports shown, impression, (for
// rewarded) the reward, then closed, and can't be shown again. An ad expires 55 minutes after its load.
package io.bidmachine;

import android.content.Context;

public abstract class FullScreenAd<Request extends AdRequest> {
    private static final long EXPIRY_MS = 55 * 60 * 1000L;
    private AuctionResult auctionResult;
    private long loadedAt;
    private boolean shown;
    private boolean destroyed;

    protected FullScreenAd(Context context) {
    }

    protected abstract void onLoaded();
    protected abstract void onLoadFailed(BMError error);
    protected abstract void onShown();
    protected abstract void onShowFailed(BMError error);
    protected abstract void onRewarded();
    protected abstract void onClosed();

    public void load(Request request) {
        BidMachine.main.post(() -> {
            if (destroyed) return;
            if (!BidMachine.isInitialized()) {
                onLoadFailed(new BMError("SDK not initialized"));
                return;
            }
            auctionResult = new AuctionResult(request.getPriceFloorParams().getHighestFloor() * 1.1);
            loadedAt = System.currentTimeMillis();
            onLoaded();
        });
    }

    public boolean canShow() {
        return auctionResult != null && !shown && !destroyed;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public boolean isExpired() {
        return auctionResult != null && System.currentTimeMillis() - loadedAt > EXPIRY_MS;
    }

    public void show() {
        BidMachine.main.post(() -> {
            if (!canShow() || isExpired()) {
                onShowFailed(new BMError("Ad can't be shown"));
                return;
            }
            shown = true;
            onShown();
            onRewarded();
            onClosed();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
