/*
 * Manages one AppLovin MAX adaptive banner through static state. init builds the MaxAdView for the
 * ad unit chosen from the registered AdUnits. showPlacement and hidePlacement set the shouldShow
 * flag and switch the view's visibility and auto refresh, and load posts requests to the UI
 * thread, sometimes routing them through Amazon bids. onLoaded and onAdLoadFailed clear
 * loadInProgress, record load status and send tracking, and onLoaded shows the banner if a show
 * was asked for meanwhile. A price ceiling reaches the view only when its ad unit matches;
 * otherwise it is held as pending and applied in init or the next load.
 */
package in.mellavo.common.max;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.amazon.PSAmazonAds;
import in.mellavo.common.amazon.PSAmazonBannerAds;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class PSMaxBanners {
    /**
     * The single banner view; it is replaced by init, which load calls when the selected ad unit
     * id no longer matches the view's.
     */
    private static MaxAdView maxAdView;
    /**
     * Set only at the end of init; updateAdUnit does nothing until then.
     */
    private static boolean isInitDone;
    /**
     * Set inside load's UI-thread task and cleared by onLoaded or onAdLoadFailed; while it is
     * true, showPlacement returns false and leaves the showing to onLoaded.
     */
    private static boolean loadInProgress;
    private static boolean isBannerLoaded;
    private static boolean shouldShowFlutterBanner;
    /**
     * Desired visibility: when false, load hides a freshly requested banner; when true, onLoaded
     * shows the banner as soon as it arrives.
     */
    private static boolean shouldShow;
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();//ad unit id - placement
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();//placement - ad unit

    /**
     * Despite its name this holds an ad unit id, set by updateBannerPlacement; it is empty when no
     * registered name starts with BANNER.
     */
    private static String MAX_BANNER_PLACEMENT = "";

    private static Activity activity;
    private static RelativeLayout bannerContainer;

    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    /**
     * Time of the latest request, used for the elapsed values sent with load_fail and view
     * tracking.
     */
    private static long adRequesTime = 0;

    /**
     * Ceiling last applied to the view; together with cpmCeilPostImpression it forms the first two
     * fields of the load tracking genus string.
     */
    private static String currentCPMCeilSet = "";
    private static String cpmCeilAdUnitId = "";
    /**
     * Pending ceiling and its ad unit id, kept while the view is missing or has a different ad
     * unit, and cleared once applied.
     */
    private static String cpmCeilValueToSet = "";
    private static String cpmCeilPostImpression = "";
    public static void changeBannerPosition(){
        // Each call that moves the banner adds a new 50dp RelativeLayout to the game frame layout
        // and removes the previous one. The banner is moved only if it already has a parent.
        activity.runOnUiThread(() -> {
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()));
            // The banner goes to the top only when the game asks for top and does not force
            // bottom; any other combination aligns it to the bottom.
            if (AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The 50dp params are given to the ad view inside the new container, while the
            // container itself is added to the frame layout with default params.
            if (maxAdView != null && maxAdView.getParent() != null) {
                ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                if (bannerContainer != null) {
                    AdsGameSpecific.getFrameLayout().removeView(bannerContainer);
                }
                AdsGameSpecific.getFrameLayout().addView(relativeLayout);
                relativeLayout.addView(maxAdView, params);
                bannerContainer = relativeLayout;
            }
        });
    }

    /**
     * Resolves in two steps, first ad unit id to placement name and then name to AdUnit; an
     * unknown id gives a null name and so a null result.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = PSMaxBanners.adUnitToPlacement.get(adUnitId);
            return PSMaxBanners.adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Returns false when there is no view, otherwise the result of load, which is true once a
     * request is scheduled rather than loaded.
     */
    public static boolean getBids(int r){
        if(maxAdView==null) {
            Log.i("DTC", "max log: banner: banner view is null");
            return false;
        }
        return load();
    }

    public static boolean getShouldShowFlutterBanner(){
        return shouldShowFlutterBanner;
    }

    /**
     * Hides at once instead of waiting for a load, and sends the hidden event from the UI thread;
     * it always returns true.
     */
    public static boolean hidePlacement(String checkpoint, String puzzleInfo){
        Log.d("DTC", "max log: banner: coming here to hide banner ad");
        PSAds.screen = checkpoint;
        PSAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(false);
        if (maxAdView != null) {
            activity.runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
                PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "hidden", "", "");
            });
        }
        return true;
    }

    /**
     * Needs setActivity and initAdUnit first, since it reads the activity and the registered
     * units. It then applies any pending ceiling, now that a view exists to take it.
     */
    public static void init(){
        updateBannerPlacement();

        maxAdView = new MaxAdView( MAX_BANNER_PLACEMENT, activity );

        GameSpecific.setFlutterBannerBackgroundColor(maxAdView);

        maxAdView.setExtraParameter( "adaptive_banner", "true" );

        // set to banner height
        int heightPx = MaxAdFormat.BANNER.getAdaptiveSize( activity ).getHeight();
        // The adaptive banner height goes through dpToPx, and the result is used as the layout
        // height in pixels.
        int bannerHeightDp = AppLovinSdkUtils.dpToPx( activity, heightPx );

        // Stretch to the width of the screen
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, bannerHeightDp );

        // Place the banner at the top or bottom of the screen
        if(AdsGameSpecific.getIsBannerAtTop() == true){
            params.gravity = Gravity.TOP;
        }else {
            params.gravity = Gravity.BOTTOM;
        }

        maxAdView.setLayoutParams( params );

        // add the ad view to the root layout
        final ViewGroup rootView = (ViewGroup) activity.findViewById( android.R.id.content );
        rootView.addView( maxAdView );

        Log.i("DTC", "max log: banner: calling to load banner "+MAX_BANNER_PLACEMENT);
        // The activity from GameSpecific receives the view's load and revenue events.
        maxAdView.setRevenueListener(GameSpecific.getActivity());
        maxAdView.setListener(GameSpecific.getActivity());
        isInitDone = true;
        if(!cpmCeilValueToSet.equals("")){
            PSMaxBanners.setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }
        Track.trackCounter("dialog", "mediation_sdk_banner_init", PSAds.AD_MEDIATION_MAX, "","","","","","");
    }

    public static void initAdUnit(AdUnit adUnit) {
        PSMaxBanners.adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns true as soon as the request is posted to the UI thread; the outcome arrives later
     * through onLoaded or onAdLoadFailed. A null AdUnit returns false, and a missing view returns
     * false after a request_fail event.
     */
    public static boolean load(){
        Log.d("DTC", "max log: banner: calling to load banner");
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        if(adUnit == null) {
            Log.d("DTC", "max log: banner: adUnit is null");
            return false;
        }
        if(maxAdView==null) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            Log.d("DTC", "max log: banner: mopub view is null, so not loading");
            return false;
        }
        activity.runOnUiThread(() -> {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "", "");
            loadInProgress = true;
            Log.d("DTC", "mediation log: max: banner: load call "+maxAdView.getAdUnitId()+" " + MAX_BANNER_PLACEMENT);
            // updateAdUnit can switch MAX_BANNER_PLACEMENT to another ad unit id. The view is then
            // destroyed and rebuilt by init, which reassigns maxAdView, so the lines below act on
            // the new view.
            if(!maxAdView.getAdUnitId().equals(MAX_BANNER_PLACEMENT)){
                Track.trackCounter("ad_tracking_max", adUnit.getTrackP(),"banner_unit_changed", PSAds.screen,maxAdView.getAdUnitId(), MAX_BANNER_PLACEMENT,"","","");
                if (maxAdView.getParent() != null) {
                    ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                }
                maxAdView.destroy();
                init();
            }
            maxAdView.setPlacement(adUnit.getName());
            // The pending ceiling is applied here as well, so that it is set on the view before
            // this request goes out.
            if(!cpmCeilValueToSet.equals("")){
                PSMaxBanners.setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
            }
            adRequesTime = Util.getCurrentTimestamp();
            // With Amazon banners enabled and initialized, the view is handed to PSAmazonBannerAds
            // instead of calling loadAd here.
            if (PSAmazonAds.isAmazonBannerAdsEnabled() && PSAmazonAds.getInitDone()) {
                PSAmazonBannerAds.getAmazonBannerBids(maxAdView);
            } else {
                maxAdView.loadAd();
            }
            Log.d("DTC", "max mediation: request banner");
            // A hidden placement still loads, but it stays invisible and does not refresh until
            // showPlacement.
            if(!shouldShow) {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
            }
        });

        return true;
    }

    /**
     * Only changes the second genus field; the applied ceiling stays as it is until
     * setPriceCeilingCPM.
     */
    public static void newCPMCeilAfterBannerImpressionReceived(String cpmCeil){
        PSMaxBanners.cpmCeilPostImpression = cpmCeil;
    }

    public static void onAdClicked(MaxAd maxAd) {
        Log.d("DTC", "max log: banner: banner clicked");
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT),"click", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

    public static void onAdCollapsed(MaxAd maxAd) {
        Log.d("DTC", "max log: banner: banner collapsed");
    }

    public static void onAdExpanded(MaxAd maxAd) {
        Log.d("DTC", "max log: banner: banner expanded");
    }

    /**
     * Clears the in-progress flag so that a later showPlacement can request again, and reports the
     * failure with the time since the request.
     */
    public static void onAdLoadFailed(String s, MaxError maxError) {
        Log.d("DTC", "max log: banner: banner failed, "+maxError.toString()+" - "+MAX_BANNER_PLACEMENT);
        loadInProgress = false;
        isBannerLoaded = false;

        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        PSAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", maxError.toString().substring(0,50), ""+(Util.getCurrentTimestamp() - adRequesTime));
        // Guarded because the selected ad unit id may not map to any registered AdUnit.
        if(adUnit!=null) {
            String tracking = "ad_tracking_max-"+adUnit.getTrackP()+"-load_fail";
            Track.trackCounter("exception","",maxError.toString(),tracking,"","","","","");
        }
    }

    public static void onLoaded(MaxAd ad) {
        Log.d("DTC", "max log: banner: banner loaded: id " + MAX_BANNER_PLACEMENT + ", network " + ad.getNetworkName());
        loadInProgress = false;
        isBannerLoaded = true;
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        PSAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
        // showPlacement is called with the current PSAds.screen, so prevscreen equals checkpoint
        // there and this path sends no view event.
        if (shouldShow) {
            Log.d("DTC", "max log: banner loaded - and being shown: " + MAX_BANNER_PLACEMENT);
            showPlacement(PSAds.screen, PSAds.puzzleInfo);
        }
        String genusField = "";
        try {
            Formatter formatter = new Formatter();
            // The genus is ceiling, post-impression ceiling and revenue when both ceilings are
            // set, else revenue alone; for example, ceilings 1.5 and 2 with revenue 0.0012 give
            // 1.500000,2.000000,0.001200.
            if (!currentCPMCeilSet.equals("") && !cpmCeilPostImpression.equals("")) {
                formatter.format("%.6f", Double.parseDouble(currentCPMCeilSet));
                genusField += formatter + ",";
                formatter.close();
                formatter = new Formatter();
                formatter.format("%.6f", Double.parseDouble(cpmCeilPostImpression));
                genusField += formatter + ",";
                formatter.close();
            }

            formatter = new Formatter();
            formatter.format("%.6f", ad.getRevenue());
            genusField += formatter.toString();
            formatter.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Log.d("DTC", "mediation : max : banner load tracking genus field "+genusField+" "+currentCPMCeilSet+" "+cpmCeilPostImpression);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "load", ad.getNetworkName(), genusField);
    }

    public static void setActivity(Activity activity) {
        PSMaxBanners.activity = activity;
    }

    public static void setKeywords(String keywords) {
        Log.e("DTC", "max log: banner: setting keywords - " + PSMaxBanners.keywords + " - " + keywords);
    }

    public static void setLocalExtras(Map<String, Object> localExtras) {
        Log.d("DTC", "max log: banner: setting local extras - " + PSMaxBanners.localExtras + " - " + localExtras);
    }

    /**
     * The first argument is matched against the view's ad unit id, and a null or empty argument
     * leaves all state unchanged. On a match both ceiling fields take the new value and the
     * pending pair is cleared; otherwise the pair is stored as pending, replacing any earlier one.
     */
    public static void setPriceCeilingCPM(String adNetwork, String cpmString) {
        Log.d("DTC", "mediation log: max: PCB: setPriceCeilingCPM " + adNetwork + " " + cpmString);
        if (adNetwork == null || adNetwork.equals("") || cpmString == null || cpmString.equals("")) {
            // ad unit or value is not set
            return;
        }
        if (maxAdView != null) {
            //old banner instance exists
            if (maxAdView.getAdUnitId().equals(adNetwork)) {
                Log.d("DTC", "mediation log: max: PCB: actual setPriceCeilingCPM " + adNetwork + " " + cpmString);
                maxAdView.setExtraParameter("mCv4b", cpmString);
                currentCPMCeilSet = cpmString;
                cpmCeilPostImpression = cpmString;
                cpmCeilValueToSet = "";
                cpmCeilAdUnitId = "";
            } else {
                cpmCeilValueToSet = cpmString;
                cpmCeilAdUnitId = adNetwork;
            }
        } else {
            cpmCeilValueToSet = cpmString;
            cpmCeilAdUnitId = adNetwork;
        }
    }

    public static void setShouldShowFlutterBanner(boolean shouldShowFlutterBanner2){
        shouldShowFlutterBanner = shouldShowFlutterBanner2;
    }

    public static void setShouldShowPlacement(boolean shouldShow2){
        shouldShow = shouldShow2;
    }

    /**
     * Records the new screen and the show flag before any early return, so a load in progress is
     * shown later by onLoaded. Returns false while loading or when there is no view. With nothing
     * loaded it starts a request; otherwise it makes the view visible, restarts auto refresh and
     * sends a view event only when the screen changed.
     */
    public static boolean showPlacement(String checkpoint, String puzzleInfo){
        Log.d("DTC", "max log: banner: coming here to show banner ad");
        String prevscreen = PSAds.screen;
        PSAds.screen = checkpoint;
        PSAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(true);
        if (AdsGameSpecific.shouldChangeBannerPosition()) {
            changeBannerPosition();
        }
        if(loadInProgress){
            Log.i("DTC", "max log: banner: load already in progress");
            return false;
        }
        if(maxAdView==null){
            Log.i("DTC", "max log: banner: banner view is null");
            return false;
        }
        if(!isBannerLoaded) {
            return getBids(0);
        }else{
            if(maxAdView!=null){
                activity.runOnUiThread(() -> {
                    maxAdView.setVisibility(View.VISIBLE);
                    maxAdView.startAutoRefresh();
                    if(!prevscreen.equals(checkpoint)){
                        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "view", "" + PSUtil.isOnline(), "" + (Util.getCurrentTimestamp() - adRequesTime));
                    }
                });
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignored before init. Registers the unit in both maps, selects the banner ad unit again and
     * loads, which rebuilds the view if the selected id changed.
     */
    public static void updateAdUnit(AdUnit adUnit){
        if(!isInitDone){
            return;
        }
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        updateBannerPlacement();
        Log.d("DTC", "max log: banner: update ad unit");
        load();
    }

    /**
     * Takes the first entry whose name starts with BANNER in HashMap iteration order, which is
     * unspecified when several match, and records the id-to-name mapping only for the entries
     * visited up to that one. With no match the placement becomes the empty string.
     */
    private static void updateBannerPlacement(){
        String MAX_BANNER_PLACEMENT2 = "";
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            PSMaxBanners.adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if (adUnit.getName().startsWith("BANNER")) {
                MAX_BANNER_PLACEMENT2 = adUnit.getAdUnitId();
                break;
            }
        }
        MAX_BANNER_PLACEMENT = MAX_BANNER_PLACEMENT2;
    }
}
