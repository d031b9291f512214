/*
 * Keeps one AdMob banner view, built once and anchored to the top or bottom of the game's frame
 * layout, and runs its load and show/hide cycle through static state. init builds the view and
 * wires listeners that update loadInProgress and isBannerLoaded and send tracking events, then
 * tells the Flutter side that init is complete. showPlacement and hidePlacement set shouldShow and
 * the shared screen fields on PSMopubAds, and showPlacement starts a load through getBids when no
 * banner is loaded. Ad units are stored by name and linked from unit id to name, so tracking can
 * find the AdUnit for the current banner id. setActivity must run before init or load, since both
 * use the activity field.
 */
package in.mellavo.common.admob;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.HashMap;

import org.json.JSONObject;

public class PSAdmobBanners {

    /**
     * Supplies the context for the view and layout and the UI thread for every view change.
     */
    private static Activity activity;
    /**
     * Set at the end of init; until then updateAdUnit ignores every update.
     */
    private static boolean isInitDone = false;
    /**
     * Never changed in this class, so getAdmobBannerVariant returns -1.
     */
    private static int admobBannerVariant = -1;

    /**
     * Banner ad unit id read from AdsGameSpecific by updateBannerPlacement; it is also the key for
     * every tracking lookup.
     */
    private static String ADMOB_BANNER_PLACEMENT = "";

    private static AdView adView;
    /**
     * Set inside load's UI-thread task and cleared by both load callbacks; while true,
     * showPlacement refuses to act.
     */
    private static boolean loadInProgress = false;
    /**
     * Decides whether showPlacement only makes the view visible or starts a new load.
     */
    private static boolean isBannerLoaded = false;
    /**
     * When false, load hides the view right after sending its request, so a banner arriving later
     * stays hidden.
     */
    private static boolean shouldShow = false;
    private static boolean adSizeSet = false;

    /**
     * Keyed by AdUnit name; filled by initAdUnit and updateAdUnit.
     */
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    /**
     * Maps ad unit id to name; only updateAdUnit adds entries.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();



    /**
     * Converts the screen width from pixels to dp and asks for an anchored adaptive banner that
     * size in the current orientation; for example 1080 px at density 2.75 gives 392.7, truncated
     * to 392 dp.
     */
    private static AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Two-step lookup, id to name to AdUnit; an unknown id yields a null name, and
     * HashMap.get(null) then gives null, so callers get null rather than an exception.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId){
        try{
            String key = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(key);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    public static int getAdmobBannerVariant() {
        return admobBannerVariant;
    }

    /**
     * waterfallLevel is not used; the result is false only when the view is missing, otherwise a
     * load is queued and true is returned.
     */
    public static boolean getBids(int waterfallLevel){
        // check if view is null and load the banner if not
        if(adView == null)
        {
            Log.i("DTC", "admob log: banner: banner view is null");
            return false;
        }
        else
        {
            load();
        }
        return true;
    }

    /**
     * Stores the screen info for later tracking and clears shouldShow before hiding, so a load
     * still in flight ends hidden; returns true even when there is no view.
     */
    public static boolean hidePlacement(String screenSource, String puzzleInfo){
        Log.d("DTC", "admob log: banner: coming here to hide banner ad");
        PSMopubAds.screen = screenSource;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(false);
        if(adView != null){
            activity.runOnUiThread(() -> {
                adView.setVisibility(View.GONE);
                AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "hidden");
            });
        }
        return true;
    }

    public static boolean areAdmobBannersEnabled(){
        return false;
    }

    public static void init(){

        updateBannerPlacement();

        Log.i("DTC", "admob log: initing for banners");
        // The view gets no size here; load sets it on its first run.
        adView = new AdView(activity);
        RelativeLayout layout = new RelativeLayout(activity);
        AdsGameSpecific.getFrameLayout().addView(layout);
        // Height follows the ad view's own size.
        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

        if(AdsGameSpecific.getIsBannerAtTop())
            adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        else
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.addView(adView, adParams);

        // updateBannerPlacement ran first, so the id set here is the current one from
        // AdsGameSpecific.
        adView.setAdUnitId(ADMOB_BANNER_PLACEMENT);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.d("DTC", "admob log: banner: banner onAdClicked: id " + ADMOB_BANNER_PLACEMENT);
                AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
                PSMopubAds.updateForAdClick(adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d("DTC", "admob log: banner: banner onAdClosed: id " + ADMOB_BANNER_PLACEMENT);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("DTC", "admob log: banner: banner failed, " + errorCode + " - " + ADMOB_BANNER_PLACEMENT);
                // Clearing both flags makes the next showPlacement go through getBids and request
                // again.
                loadInProgress = false;
                isBannerLoaded = false;
                AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "fail");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d("DTC", "admob log: banner: banner onAdLeftApplication: id " + ADMOB_BANNER_PLACEMENT);
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d("DTC", "admob log: banner: banner loaded: id " + ADMOB_BANNER_PLACEMENT);
                loadInProgress = false;
                // The view is not shown here; the next showPlacement call takes the branch that
                // makes it visible.
                isBannerLoaded = true;
                AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "success");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d("DTC", "admob log: banner: banner onAdOpened: id " + ADMOB_BANNER_PLACEMENT);
            }
        });

        // Reports each paid event as a counter with the mediation adapter, currency, precision,
        // current screen and the value in micros as text.
        adView.setOnPaidEventListener(adValue -> {
            Track.trackCounter("admob_ilrd", "banner", // adType
                    adView.getResponseInfo().getMediationAdapterClassName(), // adSource
                    adValue.getCurrencyCode(), // currency
                    "" + adValue.getPrecisionType(), // precisionType
                    PSMopubAds.screen, // screenName
                    "" + adValue.getValueMicros(), // value
                    "",
                    "");

            Log.d("GoogleAds", String.format(
                    "Paid event of value %d in currency %s of precision %s%n from ad network %s.",
                    adValue.getValueMicros(),
                    adValue.getCurrencyCode(), adValue.getPrecisionType(),
                    adView.getResponseInfo().getMediationAdapterClassName()));
        });

        isInitDone = true;
        // Tells the Flutter module that banners are ready; if put throws, the empty catch swallows
        // it and the message is sent with whatever keys were already added.
        JSONObject jsonObject = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try{
            jsonObject.put("mType", 2);
            jsonObject.put("isPayer", User.get().getIsPayer() ? true: false);
            jsonObject.put("variant", 0);
        }catch (Exception e){

        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }


    /**
     * Only the name entry is added here; the id link needed by getAdUnitForAdUnitId comes from
     * updateAdUnit.
     */
    public static void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns true as soon as the work is queued; loadInProgress is set only when the UI task
     * runs, so a showPlacement arriving before that still sees false.
     */
    public static boolean load() {
        Log.d("DTC", "admob log: banner: calling to load banner");
        // Looked up once on the calling thread and reused for both the failure and the request
        // event.
        AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
        if (adView == null) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail");
            Log.d("DTC", "admob log: banner: admob view is null, so not loading");
            return false;
        }

        activity.runOnUiThread(() -> {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
            loadInProgress = true;


            // The adaptive ad size is set only once.
            if(!adSizeSet){
                AdSize adSize = getAdSize();
                adView.setAdSize(adSize);
                adSizeSet = true;
            }


            // A fresh request is built for every load.
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            if (!shouldShow) {
                adView.setVisibility(View.GONE);
            }
        });

        return true;
    }

    /**
     * These three forward the activity lifecycle to the view and do nothing before init has
     * created it.
     */
    public static void onDestroy() {
        if(adView != null){
            adView.destroy();
        }
    }

    public static void onPause() {
        if(adView != null){
            adView.pause();
        }
    }

    public static void onResume() {
        if(adView != null){
            adView.resume();
        }
    }

    public static void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    public static void setShouldShowPlacement(boolean shouldShowPlacement){
        shouldShow = shouldShowPlacement;
    }

    /**
     * Records the new screen, then either refuses while a load runs, starts a load when nothing is
     * loaded, or shows the loaded view.
     */
    public static boolean showPlacement(String screenSource, String puzzleInfo){
        Log.d("DTC", "admob log: banner: coming here to show banner ad");
        // Captured before the shared field is overwritten, so "view" is tracked only on a screen
        // change; going from "menu" to "game" tracks it, while calling again with "game" does not.
        String prevScreenSource = PSMopubAds.screen;
        PSMopubAds.screen = screenSource;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(true);
        if(loadInProgress){
            Log.i("DTC", "admob log: banner: load already in progress");
            return false;
        }else if (!isBannerLoaded) {
            // shouldShow is already true, so the banner from this load is not hidden by load.
            return getBids(0);
        }else if (adView != null) {
            activity.runOnUiThread(() -> {
                adView.setVisibility(View.VISIBLE);
                if (!prevScreenSource.equals(screenSource)) {
                    AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
                }
            });
            return true;
        }else{
            return false;
        }
    }


    /**
     * Ignored before init; otherwise it links id and name, rereads the banner id and starts a new
     * load.
     */
    public static void updateAdUnit(AdUnit adUnit){
        if(!isInitDone)
            return;
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        updateBannerPlacement();
        Log.d("DTC", "admob log: banner: update ad unit");
        load();
    }

    private static void updateBannerPlacement(){
        ADMOB_BANNER_PLACEMENT = AdsGameSpecific.getAdmobBannerId();
    }


}
