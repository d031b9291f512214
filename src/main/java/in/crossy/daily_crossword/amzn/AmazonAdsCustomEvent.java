/*
 * Acts as an AdMob mediation custom banner that loads a 320x50 Amazon banner and passes its events
 * on to the mediation listener. The static init stores the activity and the Game instance that
 * requestBannerAd reads later. init must run before any request, because the banner layout is
 * built from that stored activity. Each instance creates one banner layout on first use and reuses
 * it for later requests, and onDestroy destroys it.
 */
package in.crossy.daily_crossword.amzn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import in.mellavo.Game;

public class AmazonAdsCustomEvent implements CustomEventBanner {
    private String TRACK_CLASS = "AmazonAdsCustomEvent";
    /**
     * Static, so every instance shares it. Only init assigns it, and getBannerAdLayout builds the
     * layout from it.
     */
    private static Activity activity = null;
    private static Game game;

    /**
     * Any exception from Game.get is swallowed, so game keeps its previous value, which is null if
     * no earlier call succeeded.
     */
    public static void init(Activity a) {
        activity = a;
        try {
            game = Game.get();
        }
        catch (Exception e) {}
    }

    private AdLayout amazonBannerAdLayout;

    /**
     * Builds the layout only on the first call per instance. Later calls return the same object,
     * so each request reloads and re-listens on one view. The layout is full width, wraps its
     * height, and is pinned to bottom centre.
     */
    private AdLayout getBannerAdLayout(Activity activity) {
        if (amazonBannerAdLayout == null) {
            amazonBannerAdLayout = new AdLayout(activity, AdSize.SIZE_320x50);
            amazonBannerAdLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        return amazonBannerAdLayout;
    }

    /**
     * Interstitial Ad
     */
    private AdLayout amazonInterstitialAdLayout;

    public AmazonAdsCustomEvent() {
    	
    }

    @Override
    public void onDestroy() {
        // Nulling after destroy makes a later getBannerAdLayout build a fresh layout instead of
        // handing out the destroyed one.
        if (amazonBannerAdLayout != null) {
            amazonBannerAdLayout.destroy();
            amazonBannerAdLayout = null;
        }
        if (amazonInterstitialAdLayout != null) {
            amazonInterstitialAdLayout.destroy();
            amazonInterstitialAdLayout = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener,
                                String s, com.google.android.gms.ads.AdSize adSize,
                                MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.d("DTC", "coming here custom");
        // The mediation server parameter s is used directly as the Amazon app key. Registration
        // settings are reapplied on every request.
        AdRegistration.setAppKey(s);
        AdRegistration.enableTesting(false);
        AdRegistration.enableLogging(true);
        final AdLayout adLayout = getBannerAdLayout(activity);
        // setListener replaces the listener from any earlier request on the reused layout, so
        // callbacks reach only the latest mediation listener.
        adLayout.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                Log.d("DTC","Ad is loaded");
                listener.onAdLoaded(adLayout);
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                Log.d("DTC", "Ad is failed loaded");
                // The code always reports error code 0 to mediation, whatever the Amazon AdError
                // holds.
                listener.onAdFailedToLoad(0);
            }

            @Override
            public void onAdExpanded(Ad ad) {
                // An expansion is reported to mediation as a click.
                listener.onAdClicked();
            }

            @Override
            public void onAdDismissed(Ad ad) {
                Log.d("DTC", "Ad is dismissed");
                listener.onAdClosed();
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                Log.d("DTC", "Ad is collapsed");
                // A collapse and a dismissal both map to onAdClosed, so mediation cannot tell them
                // apart.
                listener.onAdClosed();
            }
        });
        AdTargetingOptions targetingOptions = new AdTargetingOptions();
        // The value is scaled by one million and truncated to int before being sent as the "ec"
        // option. For example, 0.25 becomes "250000", and 0.0000015 becomes "1".
        targetingOptions.setAdvancedOption("ec", String.valueOf((int) (1000000 * game.getAmazonBannerEcp())));
        adLayout.loadAd(targetingOptions);
    }
}
