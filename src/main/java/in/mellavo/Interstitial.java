/*
 * Keeps one AdMob interstitial per ad unit id, and loads, reloads and shows each one on the
 * activity's UI thread. get hands out a shared instance, but both maps and the failure counters
 * are static, so all of this state is shared. initAdMobInterstitial creates and loads an ad once
 * per id. Its listener sets the availability flag to true on load and back to false on close, and
 * a close also requests the next ad. requestNewAdMobInterstitial reloads an existing ad or falls
 * back to creating one, and holds off after repeated failures.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.mellavo.common.Analytics;

import java.util.HashMap;

public class Interstitial {
    private static HashMap<String, InterstitialAd> adMobInterstitialsMap = new HashMap<>();
    private static HashMap<String, Boolean> adMobInterstitialAvail = new HashMap<>();
    private static Interstitial interstitialObj = null;

    private Activity activity = null;
    private static int MAX_INTERSTITIAL_FAIL = 3;
    private static int interstitialLoadFail = 0;
    private static int interstitialLastFailTime = 0;

    /**
     * A new instance is built only when none exists or the stored one has a null activity;
     * otherwise the activity it already holds is kept and the argument is ignored.
     */
    public static Interstitial get(Activity activity) {
        if (interstitialObj == null || interstitialObj.activity == null) {
            interstitialObj = new Interstitial();
            interstitialObj.activity = activity;
        }
        return interstitialObj;
    }

    public void initAdMobInterstitial(final String adId) {
        if (!adMobInterstitialsMap.containsKey(adId)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        final InterstitialAd adMobInterstitialAd = new InterstitialAd(activity);
                        adMobInterstitialAd.setAdUnitId(adId);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adMobInterstitialAd.loadAd(adRequest);
                        Track.trackCounter("ad_tracking","interstitial","Requested", "","","admob",Util.isOnline()+"","","");
                        adMobInterstitialAd.setAdListener(new AdListener() {
                            public void onAdClosed() {
                                Track.trackCounter("ad_tracking","interstitial","closed", "","","admob",Util.isOnline()+"","","");
                                Analytics.sendReport("Closing Intestitial Ads");
                                adMobInterstitialAvail.put(adId, false);
                                requestNewAdMobInterstitial(adId);
                            }

                            @Override
                            public void onAdLoaded() {
                                Log.i("DTC", "interstitial ad:: ad loaded ready to be displayed");
                                // A successful load resets the failure count that drives the
                                // back-off in requestNewAdMobInterstitial.
                                interstitialLoadFail = 0;
                                Track.trackCounter("ad_tracking","interstitial","pulled", "","","admob",Util.isOnline()+"","","");
                                //tracking interstitial loaded
                                Analytics.sendReport("Loading Intestitial Ads");
                                adMobInterstitialAvail.put(adId, true);
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                //tracking interstitial ad failed
                                Track.trackCounter("ad_tracking","interstitial","failed", "","","admob","error","","");
                                Analytics.sendReport("Failed to load Intestitial Ads");
                                // One count covers failures on all ad ids, and only a later
                                // successful load clears it.
                                ++interstitialLoadFail;
                                interstitialLastFailTime = (int)Util.getCurrentTimestamp();
                            }
                        });
                        // The ad is stored only if construction got this far. If anything above
                        // throws, no entry is kept, so a later call tries again.
                        adMobInterstitialsMap.put(adId, adMobInterstitialAd);
                        adMobInterstitialAvail.put(adId, false);
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                }
            });
        }
    }

    public void requestNewAdMobInterstitial(final String adId) {
        Log.i("DTC", "New Admob interstitial request");
        // Example: with 3 failures recorded and the last at timestamp 1000, a call at 1100 (a gap
        // of 100) returns early, while a call at 1130 (a gap of 130) goes ahead. Fewer than 3
        // failures never blocks.
        if( interstitialLoadFail >= MAX_INTERSTITIAL_FAIL && (int)Util.getCurrentTimestamp() - interstitialLastFailTime < 120 ){
            //dont make the request till 2 minutes from a failure
            return;
        }

        Analytics.sendReport("Requesting Intestitial Ads");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // An id whose ad is not loaded gets a fresh load. An unknown id goes to
                // initAdMobInterstitial, which creates it. An id whose ad is already loaded also
                // lands there, and nothing more happens because its key exists.
                if (adMobInterstitialsMap.containsKey(adId) && !adMobInterstitialsMap.get(adId).isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    Log.i("DTC", "New Admob interstitial request - load ad");
                    adMobInterstitialsMap.get(adId).loadAd(adRequest);
                    Track.trackCounter("ad_tracking","interstitial","requested", "","","admob",Util.isOnline()+"","","");
                } else {
                    initAdMobInterstitial(adId);
                }
            }
        });

    }


    public boolean isAdMobInterstitialAvail(String adId) {
        // This is true only between onAdLoaded and onAdClosed. A failed load leaves it false.
        return adMobInterstitialsMap.containsKey(adId) && adMobInterstitialAvail.containsKey(adId) && adMobInterstitialAvail.get(adId);
    }

    public void displayAdMobInterstitial(final String adId,final String source) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.i("DTC", "Showing admob ad");
                    Track.trackCounter("ad_tracking","interstitial","view", source,"","admob",Util.isOnline()+"","","");
                    Analytics.sendReport("Displaying Interstitial Ads");
                    // For an id that was never initialised, the map returns null and show throws.
                    // The catch logs it and starts loading that id, so a later call can succeed.
                    adMobInterstitialsMap.get(adId).show();
                } catch (Exception e) {
                    Analytics.logException(e);
                    initAdMobInterstitial(adId);
                }
            }
        });
    }
}
