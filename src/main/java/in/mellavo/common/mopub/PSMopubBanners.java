/*
 * Manages one MoPub banner view, 50 dp high, at the top or bottom of the game frame, with the same
 * static load and show state as the AdMob banner, plus a separate Flutter banner unit that is only
 * tracked. The public onLoaded, onFailed and onClicked methods take banner events; the first two
 * tell the Flutter banner from the main one by comparing the view's ad unit id with
 * MOPUB_BANNER_PLACEMENT_FLUTTER. When PSAmazonBannerAds reports bids enabled, getBids asks it for
 * bids instead of calling load, and every load result asks it for bids again. Keywords and local
 * extras given before the view exists are held and applied at the next load.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.amazon.PSAmazonBannerAds;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PSMopubBanners {

    /**
     * Must be set through setActivity before init, load or any show or hide call.
     */
    private static Activity activity;
    private static boolean isInitDone = false;

    /**
     * Main banner unit id, chosen from adUnitsMap by updateBannerPlacement.
     */
    private static String MOPUB_BANNER_PLACEMENT = "";
    /**
     * Set by setMopubBannerPlacementFlutter or by updateAdUnit for ps ad type 4; only used to
     * recognise the Flutter banner in callbacks.
     */
    private static String MOPUB_BANNER_PLACEMENT_FLUTTER = "";

    /**
     * Held by setKeywords while the view does not exist yet and applied by load.
     */
    private static String keywords = null;
    /**
     * Held by setLocalExtras while no view exists; load applies it on every call, since it is
     * never cleared there.
     */
    private static Map<String, Object> localExtras = null;

    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    private static MoPubView moPubView;
    /**
     * Set in load's UI task and cleared only by main-banner callbacks; showPlacement refuses while
     * it is true.
     */
    private static boolean loadInProgress = false;
    private static boolean isBannerLoaded = false;
    private static boolean shouldShow = false;
    /**
     * Only stored and read back through its getter in this class.
     */
    private static boolean shouldShowFlutterBanner = false;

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

    /**
     * waterfallLevel is not used; each call sets the current placement id on the view so a changed
     * id takes effect, then either calls PSAmazonBannerAds.getAmazonBannerBids(true) or load.
     */
    public static boolean getBids(int waterfallLevel){
        // check if view is null and load the banner if not
        if(moPubView == null)
        {
            Log.i("DTC", "mopub log: banner: banner view is null");
            return false;
        }
        else
        {
            if(moPubView != null)
                moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
            if(PSAmazonBannerAds.isAmazonBannerBidsEnabled()) {
                PSAmazonBannerAds.getAmazonBannerBids(true);
            }
            else{
                load();
            }
        }
        return true;
    }

    public static boolean getShouldShowFlutterBanner() {
        return shouldShowFlutterBanner;
    }

    /**
     * Clears shouldShow before hiding so a load in flight stays hidden; returns true even without
     * a view.
     */
    public static boolean hidePlacement(String screenSource, String puzzleInfo){
        Log.d("DTC", "mopub log: banner: coming here to hide banner ad");
        PSMopubAds.screen = screenSource;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(false);
        if(moPubView != null){
            activity.runOnUiThread(() -> {
                moPubView.setVisibility(View.GONE);
                AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "hidden");
            });
        }
        return true;
    }

    public static void init(){

        updateBannerPlacement();

        moPubView = new MoPubView(activity);
        RelativeLayout layout = new RelativeLayout(activity);
        AdsGameSpecific.getFrameLayout().addView(layout);
        // The fixed height is 50 dp turned into pixels for this screen; at density 3.0 that is 150
        // px.
        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics())
                );

        if(AdsGameSpecific.getIsBannerAtTop())
            adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        else
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.addView(moPubView, adParams);

        Log.i("DTC", "mopub log: banner: calling to load banner " + MOPUB_BANNER_PLACEMENT);
        moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
        // The view is handed to AdsGameSpecific for its listener before init is marked done.
        AdsGameSpecific.setBannerAdListener(moPubView);
        isInitDone = true;
        // Tells Flutter that banners are ready, adding adExpiryVariant to the keys; a failing put
        // is swallowed and the message still goes out.
        JSONObject jsonObject = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try{
            jsonObject.put("mType", 2);
            jsonObject.put("isPayer", AdsGameSpecific.getIsPayer());
            jsonObject.put("variant", 0);
            jsonObject.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());
        }catch (Exception e){

        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }


    public static void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns true once the work is queued; tracking goes out on the calling thread and the view
     * is touched only on the UI thread.
     */
    public static boolean load() {
        Log.d("DTC", "mopub log: banner: calling to load banner");
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        if (moPubView == null) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail");
            Log.d("DTC", "mopub log: banner: mopub view is null, so not loading");
            return false;
        }

        activity.runOnUiThread(() -> {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
            loadInProgress = true;
            Log.e("DTC", "mopub log: banner: keywwords for mopub" +keywords);
            if(keywords != null){
                moPubView.setKeywords(keywords);
                // After use the field holds an empty string, not null, so each later load sets
                // empty keywords on the view until setKeywords stores new ones.
                keywords = "";
            }
            if(localExtras != null){
                moPubView.setLocalExtras(localExtras);
            }
            moPubView.loadAd();
            // When shouldShow is false the fresh banner is kept hidden.
            if (!shouldShow) {
                moPubView.setVisibility(View.GONE);
            }
        });

        return true;
    }

    /**
     * Always tracks the click against the main placement, whichever view reports it.
     */
    public static void onClicked(MoPubView view) {
        // Code to be executed when the user clicks on an ad.
        Log.d("DTC", "mopub log: banner: banner clicked");
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
    }

    public static void onCollapsed(MoPubView view) {
        // Code to be executed when an ad is collapsed.
        Log.d("DTC", "mopub log: banner: banner collapsed");
    }

    public static void onExpanded(MoPubView view) {
        // Code to be executed when an ad is expanded.
        Log.d("DTC", "mopub log: banner: banner expanded");
    }

    /**
     * A Flutter banner failure is tracked under the name BANNER_FLUTTER and leaves the main flags
     * alone; a main failure clears both flags and reports the status. Either way, enabled bids are
     * requested again.
     */
    public static void onFailed(MoPubView view, MoPubErrorCode error) {
        Log.d("DTC", "mopub log: banner: banner failed, " + error.toString() + " - " + MOPUB_BANNER_PLACEMENT);
        AdUnit adUnit;
        if (view.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            adUnit = adUnitsMap.get("BANNER_FLUTTER");
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "fail");
        } else {
            loadInProgress = false;
            isBannerLoaded = false;
            adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
            PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "fail");
        }
        if (PSAmazonBannerAds.isAmazonBannerBidsEnabled()) {
            Log.d("DTC", "mopub log: banner: banner loaded - refreshing Amazon request: id " + MOPUB_BANNER_PLACEMENT);
            PSAmazonBannerAds.getAmazonBannerBids(false);
        }
    }

    /**
     * For the main banner, the flags are updated before showPlacement runs, so it takes the
     * visible branch; it is passed the current screen, so no "view" event follows from this call.
     */
    public static void onLoaded(MoPubView view) {
        // Code to be executed once an ad has been loaded.
        Log.d("DTC", "mopub log: banner: banner loaded: id " + MOPUB_BANNER_PLACEMENT);
        AdUnit adUnit;

        if (view.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            adUnit = adUnitsMap.get("BANNER_FLUTTER");
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "success");
        } else {
            loadInProgress = false;
            isBannerLoaded = true;
            adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
            PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "success");

            if (shouldShow) {
                Log.d("DTC", "mopub log: banner loaded - and being shown: " + MOPUB_BANNER_PLACEMENT);
                showPlacement(PSMopubAds.screen, PSMopubAds.puzzleInfo);
            }
        }
        if (PSAmazonBannerAds.isAmazonBannerBidsEnabled()) {
            Log.d("DTC", "mopub log: banner: banner loaded - refreshing Amazon request: id " + MOPUB_BANNER_PLACEMENT);
            PSAmazonBannerAds.getAmazonBannerBids(false);
        }

    }

    public static void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    /**
     * With a view the keywords go to it at once and the pending field is cleared; without one they
     * are kept for load.
     */
    public static void setKeywords(String newKeywords) {
        if (moPubView != null) {
            moPubView.setKeywords(newKeywords);
            Log.e("DTC", "mopub log: amazon banner: mopub onloaded keywords for mopub: " + newKeywords);
            keywords = null;
        } else {
            keywords = newKeywords;
        }
        Log.e("DTC", "mopub log: banner: setting keywords - " + keywords + " - " + newKeywords);
    }

    /**
     * Same pattern as setKeywords: applied now when the view exists, otherwise kept for the next
     * load.
     */
    public static void setLocalExtras(Map<String, Object> newLocalExtras) {
        if (moPubView != null) {
            moPubView.setLocalExtras(newLocalExtras);
            localExtras = null;
        } else {
            localExtras = newLocalExtras;
        }
        Log.d("DTC", "mopub log: banner: setting local extras - " + localExtras + " - " + newLocalExtras);
    }

    public static void setMopubBannerPlacementFlutter(String newMopubBannerPlacementFlutter) {
        MOPUB_BANNER_PLACEMENT_FLUTTER = newMopubBannerPlacementFlutter;
    }

    public static void setShouldShowFlutterBanner(boolean shouldShowBannerFlutter) {
        shouldShowFlutterBanner = shouldShowBannerFlutter;
    }

    public static void setShouldShowPlacement(boolean shouldShowPlacement){
        shouldShow = shouldShowPlacement;
    }

    /**
     * Unlike the AdMob banner, a missing view returns false before the loaded check, so getBids is
     * never reached without a view.
     */
    public static boolean showPlacement(String screenSource, String puzzleInfo){
        Log.d("DTC", "mopub log: banner: coming here to show banner ad");
        String prevScreenSource = PSMopubAds.screen;
        PSMopubAds.screen = screenSource;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(true);

        if(loadInProgress){
            Log.i("DTC", "mopub log: banner: load already in progress");
            return false;
        } else if (moPubView == null) {
            Log.i("DTC", "mopub log: banner: banner view is null");
            return false;
        } else if (!isBannerLoaded) {
            return getBids(0);
        } else if (moPubView != null) {
            activity.runOnUiThread(() -> {
                moPubView.setVisibility(View.VISIBLE);
                // The screen is captured before it is overwritten, so "view" is tracked only when
                // the screen changes.
                if (!prevScreenSource.equals(screenSource)) {
                    AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
                }
            });
            return true;
        }

        return false;
    }


    public static void updateAdUnit(AdUnit adUnit){
        if(!isInitDone)
            return;

        // ps ad type 4 is the flutter banner
        if (adUnit.getPsAdType() == 4) {
            adUnitsMap.put(adUnit.getName(), adUnit);
            MOPUB_BANNER_PLACEMENT_FLUTTER = adUnit.getAdUnitId();
        } else {
            // For other units, the id link is added, the main placement is chosen again from every
            // stored unit, and a load starts.
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            adUnitsMap.put(adUnit.getName(), adUnit);
            updateBannerPlacement();
            Log.d("DTC", "mopub log: banner: update ad unit");
            load();
        }
    }

    /**
     * Walks adUnitsMap, adding the id to name link for each unit it visits. It stops at the first
     * name starting with "BANNER" that is not the Flutter banner (ps ad type 4). HashMap order is
     * unspecified, so when several names match, which one wins is not fixed. With no match the
     * placement becomes an empty string.
     */
    private static void updateBannerPlacement(){
        String placement = "";
        Iterator<Map.Entry<String, AdUnit>> iterator = adUnitsMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, AdUnit> entry = iterator.next();
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if(adUnit.getName().startsWith("BANNER") && adUnit.getPsAdType() != 4){
                placement = adUnit.getAdUnitId();
                break;
            }
        }
        MOPUB_BANNER_PLACEMENT = placement;
    }
}
