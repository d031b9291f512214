/*
 * Runs one AppLovin MAX adaptive banner for the activity and a second banner for a Flutter host,
 * and adds both to the activity's content root. Both send their callbacks to the shared provider
 * object. Ad units are stored by name, and the first unit whose name starts with "BANNER" supplies
 * the active ad unit id. init builds the main view, load requests an ad on the UI thread and
 * rebuilds the view if the active id has changed, and the load callbacks clear loadInProgress and
 * show the banner if a show is pending. A price ceiling that arrives before a matching view exists
 * is parked in static fields and applied on a later init, load or Flutter request.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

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
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MaxMediationBanners extends MaxMediationProvider {

    /**
     * Created eagerly when the class loads; nearly all state below is static, so every instance
     * shares it.
     */
    public static MaxMediationBanners maxBNObj = new MaxMediationBanners();
    /**
     * Main banner view, null until init runs; load replaces it when the active ad unit id no
     * longer matches.
     */
    private MaxAdView maxAdView;
    /**
     * Flutter banner view, destroyed and recreated on every addBannerToFlutterView call.
     */
    private MaxAdView flutterBannerView;
    /**
     * Wrapper made by changeBannerPosition, kept so the previous wrapper can be removed before a
     * new one is added.
     */
    private RelativeLayout bannerPositionLayout;
    /**
     * Set by onLoaded and cleared by onAdLoadFailed; while it is false, showPlacement requests a
     * load instead of making the view visible.
     */
    private static boolean isBannerLoaded = false;
    /**
     * Set inside init before its ceiling and load steps; updateAdUnit ignores calls until then.
     */
    private static boolean isInitDone = false;
    /**
     * Set inside load's UI runnable and cleared by both load callbacks; showPlacement returns
     * false while it is set.
     */
    private static boolean loadInProgress = false;
    /**
     * Latest show or hide intent; load hides the view when it is false, and onLoaded shows the
     * banner when it is true.
     */
    private static boolean shouldShow = false;
    private static boolean shouldShowFlutterBanner = false;
    /**
     * True only while load runs its nested init, so that init does not start a second request.
     */
    private static boolean isRebuildingView = false;
    /**
     * Holds a MAX ad unit id, not a placement name; it stays empty when no stored unit name starts
     * with "BANNER".
     */
    private static String MAX_BANNER_PLACEMENT = "";

    /**
     * Ad unit id to unit name, where the name is the key into adUnitsMap; ids are not removed when
     * a unit's id changes.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    /**
     * Unit name to AdUnit; registering a second unit under the same name replaces the first.
     */
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Timestamp of the latest request from either banner view, used for the latency figures in the
     * load, load_fail and view tracking.
     */
    private static long adRequestTime = 0;

    /**
     * Ceiling most recently applied to a view; onLoaded reports it only when cpmCeilPostImpression
     * is also non-empty.
     */
    private static String currentCPMCeilSet = "";
    /**
     * This field and the next hold a parked ceiling for an ad unit id; both are empty when nothing
     * is pending.
     */
    private static String cpmCeilAdUnitId = "";
    private static String cpmCeilValueToSet = "";
    /**
     * Overwritten by newCPMCeilAfterBannerImpressionReceived and by each ceiling that is applied.
     */
    private static String cpmCeilPostImpression = "";

    /* returns the ad unit for a particular MAX ad unit id */
    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        AdUnit adUnit = null;

        try {
            // Two lookups, id to name and then name to unit; an unknown id yields null, so callers
            // receive null rather than an exception.
            String strPlacement = adUnitToPlacement.get(adUnitId);
            adUnit = adUnitsMap.get(strPlacement);
        } catch (Exception e) {
            e.printStackTrace();
            adUnit = null;
        }

        return adUnit;
    }

    /* Update adUnitToPlacement and adUnitsMap, then reload the banner */
    public void updateAdUnit(AdUnit adUnit) {
        // Before init has created a view there is nothing to reload, so the update is dropped
        // rather than stored.
        if(!isInitDone) {
            return;
        }

        String adUnitId = adUnit.getAdUnitId();

        adUnitToPlacement.put(adUnitId, adUnit.getName());

        adUnitsMap.put(adUnit.getName(), adUnit);

        // If this unit's id replaced the active one, the following load sees the mismatch and
        // rebuilds the view with the new id.
        updateBannerPlacement();

        Log.d("DTC", "mediation log: max: banner: update ad unit");
        load();
    }

    private void updateBannerPlacement() {
        String strBannerPlacement = "";
        // HashMap order is unspecified, so if several names start with "BANNER", which one wins is
        // not fixed. Entries after the match are not remapped in this pass.
        for (Map.Entry<String, AdUnit> item : adUnitsMap.entrySet()) {
            AdUnit adUnitTemp = item.getValue();
            adUnitToPlacement.put(adUnitTemp.getAdUnitId(), adUnitTemp.getName());
            if (adUnitTemp.getName().startsWith("BANNER")) {
                strBannerPlacement = adUnitTemp.getAdUnitId();
                break;
            }
        }

        // With no BANNER unit this stays empty, and load then finds no unit and returns false.
        MAX_BANNER_PLACEMENT = strBannerPlacement;
    }

    /* Initializes ad unit information */
    public void initAdUnit(AdUnit adUnit) {
        // Only the name map is filled here; updateBannerPlacement adds the id mapping when init
        // runs.
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public int getAdUnitsActive() {
        return adUnitsMap.size();
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /* Initialize banner */
    @Override
    public void init() {
        // Must run before the view is built, so that the view is created with the current active
        // id.
        updateBannerPlacement();

        maxAdView = new MaxAdView(MAX_BANNER_PLACEMENT, Mediation.mediation.getMActivity());
        GameSpecific.setFlutterBannerBackgroundColor(maxAdView);
        maxAdView.setExtraParameter("adaptive_banner", "true");

        final int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(Mediation.mediation.getMActivity()).getHeight();
        // The adaptive height is in dp and is converted to pixels; for example, 50 dp at density 2
        // gives 100 px.
        final int heightPx = AppLovinSdkUtils.dpToPx(Mediation.mediation.getMActivity(), heightDp);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        if (AdsGameSpecific.getIsBannerAtTop()) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
        }
        maxAdView.setLayoutParams(params);

        // Add MAX ad to the root layout.
        final ViewGroup rootView = Mediation.mediation.getMActivity().findViewById(android.R.id.content);
        rootView.addView(maxAdView);

        // All three listener roles go to the shared provider object rather than to this class.
        maxAdView.setRevenueListener(maxMediationProvider);
        maxAdView.setListener(maxMediationProvider);
        maxAdView.setAdReviewListener(maxMediationProvider);

        // `init` also runs from inside `load` when the ad unit id changes. That nested `init`
        // posts no `load` of its own, since the outer `load` sends the request.
        isInitDone = true;

        /* if price ceiling was set earlier */
        if (!cpmCeilValueToSet.equals("")) {
            // Applies a parked ceiling now that a view exists; it takes effect only if the parked
            // id equals this view's id.
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }

        /* If latency improvement is enabled for banners */
        if(AdsGameSpecific.getAdmonBannerLatencyImprovementEnabled() && !isRebuildingView){
            /* Load the banner */
            load();
        }

        /* If the show call for banners is enabled and a show call has come */
        if (Mediation.mediation.gameSpecificAdmonCallback.getAdmonShowCallForBannersEnabled()
                && shouldShow) {
            /* If the experiment variant for the banner show call is 1 */
            if (Mediation.mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_show_banner_call") == 1) {
                // Passes the current screen, so showPlacement sees no screen change and sends no
                // view tracking from here.
                showPlacement(Mediation.mediation.getScreen(), Mediation.mediation.getPuzzleInfo());
            }
        }

        Track.trackCounter("ad_tracking_max", "banner_init", AD_MEDIATION_MAX, "", "", "", "", "", "");

        /* Send extra basic ad tracking */
        maxMediationProvider.sendCustomAdUnitInitTracking("banner_init");
    }

    /* Add the banner view to a flutter view*/
    @Override
    public void addBannerToFlutterView(Activity mActivity) {
        /* Get ad object */
        AdUnit adUnit = getAdUnitsMap().get("BANNER");
        // Looks up the unit named exactly "BANNER", not the active id chosen by
        // updateBannerPlacement.
        if (adUnit == null) {
            return;
        }

        createFlutterBannerView(mActivity, adUnit);

        adUnit.incRequestCount();

        // This shares adRequestTime with the main banner, so a Flutter request also resets the
        // main banner's latency base.
        adRequestTime = MediationUtil.getCurrentTimestamp();

        if (!cpmCeilValueToSet.equals("")) {
            // The ceiling reaches the Flutter view only through this path, and only when the main
            // view's id matches the parked id.
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }

        /* Get the bids or load the ad */
        if (maxMediationAPS.isAmazonBannerAdsEnabled() && maxMediationAPS.getInitDone()) {
            maxMediationAPSBanners.getAmazonBannerBids(flutterBannerView);
        } else {
            // This path is taken when Amazon banners are disabled or Amazon has not finished
            // initialising.
            flutterBannerView.loadAd(); // Only request Max banner.
        }

        sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
    }

    private void createFlutterBannerView(Activity mActivity, AdUnit adUnit) {
        if (flutterBannerView != null) {
            flutterBannerView.destroy();
        }

        // The view is created with the unit's id and given the unit's name as its placement.
        flutterBannerView = new MaxAdView(adUnit.getAdUnitId(), mActivity);
        GameSpecific.setFlutterBannerBackgroundColor(flutterBannerView);
        flutterBannerView.setExtraParameter("adaptive_banner", "true");

        final int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        final int heightPx = AppLovinSdkUtils.dpToPx(mActivity, heightDp);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        if (AdsGameSpecific.getIsBannerAtTop()) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
        }
        flutterBannerView.setLayoutParams(params);

        // Add MAX ad to the root layout.
        final ViewGroup rootView = mActivity.findViewById(android.R.id.content);
        rootView.addView(flutterBannerView);

        flutterBannerView.setPlacement(adUnit.getName());

        /* Set refresh interval for the banner */
        if (maxMediationProvider.getLimitedAdTypesInitInstance().getLimitedAdTypesInitEnabled()) {
            int nBannerRefreshInterval = maxMediationProvider.getLimitedAdTypesInitInstance().getLimitedAdTypesInitBannerRefreshInterval();
            // A zero or negative interval leaves the SDK's default refresh in place.
            if (nBannerRefreshInterval > 0) {
                flutterBannerView.setExtraParameter("ad_refresh_seconds", String.valueOf(nBannerRefreshInterval));
            }
        }

        flutterBannerView.setRevenueListener(maxMediationProvider);
        flutterBannerView.setListener(maxMediationProvider);
        flutterBannerView.setAdReviewListener(maxMediationProvider);
    }

    @Override
    public boolean getShouldShowFlutterBanner() {
        return shouldShowFlutterBanner;
    }

    @Override
    public void setShouldShowFlutterBanner(final boolean showFlutterBanner) {
        shouldShowFlutterBanner = showFlutterBanner;
    }

    /* Show the banner */
    public boolean showPlacement(final String screen, final String puzzleInfo) {
        Log.d("DTC", "mediation log: max: banner: coming here to show banner ad");
        final String prevScreen = Mediation.mediation.getScreen();
        // The screen is stored before any early return, so the later check can compare it with
        // prevScreen.
        Mediation.mediation.setScreen(screen);
        Mediation.mediation.setPuzzleInfo(puzzleInfo);
        setShouldShowPlacement(true);

        /* Repositions the banner if the game asks for it */
        if (AdsGameSpecific.shouldChangeBannerPosition()) {
            changeBannerPosition();
        }

        if (loadInProgress) {
            Log.d("DTC", "mediation log: max: banner: load already in progress");

            // The pending load ends in onLoaded, which calls showPlacement again because
            // shouldShow is now true.
            return false;
        }

        if (maxAdView == null) {
            Log.d("DTC", "mediation log: max: banner: banner view is null");

            return false;
        }

        if (!isBannerLoaded) {
            // The return value only reports whether a load was started, not whether an ad will be
            // shown.
            final boolean bReturn = getBids();

            return bReturn;
        }

        Mediation.mediation.getMActivity().runOnUiThread(new Runnable() {
            public void run() {
                maxAdView.setVisibility(View.VISIBLE);
                maxAdView.startAutoRefresh();

                // View tracking is sent only on a screen change; for example, going from "home" to
                // "level" reports once, and repeated shows on "level" report nothing.
                if (!prevScreen.equals(screen)) {
                    final AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
                    sendAdTrackingWithAdUnitId(adUnit, "view", "" + PSUtil.isOnline(), "" + (MediationUtil.getCurrentTimestamp() - adRequestTime));
                }
            }
        });

        return true;
    }

    /* Hide the banner */
    public boolean hidePlacement(final String screen, final String puzzleInfo) {
        Log.d("DTC", "mediation log: max: banner: coming here to hide banner ad");

        Mediation.mediation.setScreen(screen);
        Mediation.mediation.setPuzzleInfo(puzzleInfo);
        // Cleared before the null check, so a later load hides its result even when no view exists
        // yet.
        setShouldShowPlacement(false);

        if (maxAdView != null) {
            // Visibility and tracking are applied on the UI thread, so the method returns true
            // before the view is hidden.
            Mediation.mediation.getMActivity().runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();

                final AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
                sendAdTrackingWithAdUnitId(adUnit, "hidden", "", "", MAX_BANNER_PLACEMENT);
            });
        }

        return true;
    }

    public void newCPMCeilAfterBannerImpressionReceived(String newPostImpressionCPM) {
        cpmCeilPostImpression = newPostImpressionCPM;
    }

    /* Sets the price ceiling */
    public void setPriceCeilingCPM(String adUnitId, String fPriceCeilingCPM) {
        Log.d("DTC", "mediation log: max: PCB: setPriceCeilingCPM " + adUnitId + " " + fPriceCeilingCPM);

        // Null or empty input is ignored and leaves any parked ceiling unchanged.
        if (adUnitId == null || adUnitId.equals("") || fPriceCeilingCPM == null || fPriceCeilingCPM.equals("")) {
            return;
        }

        if (maxAdView != null) {
            // The ceiling is applied only when it targets the main view's unit; otherwise it is
            // parked. For example, ("abc", "1.5") before init is parked, and an init with id "abc"
            // then applies it.
            if (maxAdView.getAdUnitId().equals(adUnitId)) {
                Log.d("DTC", "mediation log: max: PCB: actual setPriceCeilingCPM " + adUnitId + " " + fPriceCeilingCPM);

                maxAdView.setExtraParameter("mCv4b", fPriceCeilingCPM);

                if (flutterBannerView != null) {
                    flutterBannerView.setExtraParameter("mCv4b", fPriceCeilingCPM);
                }

                // Applying the ceiling also resets the post-impression value and clears the parked
                // pair.
                currentCPMCeilSet = fPriceCeilingCPM;
                cpmCeilPostImpression = fPriceCeilingCPM;
                cpmCeilValueToSet = "";
                cpmCeilAdUnitId = "";
            } else {
                // A newer parked ceiling replaces an older one, whatever id the older one had.
                cpmCeilValueToSet = fPriceCeilingCPM;
                cpmCeilAdUnitId = adUnitId;
            }
        } else {
            cpmCeilValueToSet = fPriceCeilingCPM;
            cpmCeilAdUnitId = adUnitId;
        }
    }

    @Override
    public void showOrHideFlutterBanner(Activity mActivity, final boolean shouldShow) {
        // Without a Flutter view there is nothing to toggle, and the call does nothing.
        if (flutterBannerView != null) {
            if (shouldShow) {
                mActivity.runOnUiThread(() -> {
                    Log.d("DTC", "mediation log: max: banner: Flutter showing banner");
                    flutterBannerView.setVisibility(View.VISIBLE);
                    flutterBannerView.startAutoRefresh();
                });
            } else {
                mActivity.runOnUiThread(() -> {
                    Log.d("DTC", "mediation log: max: banner: Flutter hiding banner");
                    flutterBannerView.setVisibility(View.GONE);
                    flutterBannerView.stopAutoRefresh();
                });
            }
        }
    }

    public void changeBannerPosition(){
        Mediation.mediation.getMActivity().runOnUiThread(() -> {
            // A fresh wrapper is made on every call, and the previous one is detached from the
            // game frame first.
            final RelativeLayout mainLayout = new RelativeLayout(Mediation.mediation.getMActivity());
            if (bannerPositionLayout != null) {
                AdsGameSpecific.getFrameLayout().removeView(bannerPositionLayout);
            }
            bannerPositionLayout = mainLayout;
            AdsGameSpecific.getFrameLayout().addView(mainLayout);

            // Fixed 50 dp height, unlike the adaptive height used in init.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, Mediation.mediation.getMActivity().getResources().getDisplayMetrics()));

            // Top alignment needs both banner-at-top and no forced bottom display; any other case
            // aligns to the bottom.
            if(AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The view is taken from its current parent, which may be the content root or a
            // previous wrapper; a view with no parent is not moved.
            if(maxAdView != null && maxAdView.getParent() != null){
                ((ViewGroup)maxAdView.getParent()).removeView(maxAdView);
                mainLayout.addView(maxAdView, params);
            }
        });
    }

    public boolean getBids() {
        if (maxAdView == null) {
            Log.d("DTC", "mediation log: max: banner: banner view is null");
            return false;
        }

        // The return is true whenever a view exists, even if load then returns false for a missing
        // unit.
        load();

        return true;
    }

    /* Load the banner */
    public boolean load() {
        Log.d("DTC", "mediation log: max: banner: calling to load banner");

        // The unit is resolved from the active id, so an empty id gives null and no request is
        // made.
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        if (adUnit == null) {
            Log.d("DTC", "max log: banner: adUnit is null");

            return false;
        }

        if (maxAdView == null) {
            sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            Log.d("DTC", "mediation log: max: banner: maxAD view is null, so not loading");

            return false;
        }

        // Everything below runs later on the UI thread, so the true returned here only means that
        // a request was posted.
        Mediation.mediation.getMActivity().runOnUiThread(() -> {
                    adUnit.incRequestCount();
                    sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
                    loadInProgress = true;
                    Log.d("DTC", "mediation log: max: banner: load call " + (maxAdView.getAdUnitId() + " " + MAX_BANNER_PLACEMENT));

                    /* Destroy the maxAdView and call init if the banner id has changed */
                    if (!maxAdView.getAdUnitId().equals(MAX_BANNER_PLACEMENT)) {
                        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), "banner_unit_changed", Mediation.mediation.getScreen(), maxAdView.getAdUnitId(), MAX_BANNER_PLACEMENT, "", "", "");
                        if (maxAdView.getParent() != null) {
                            ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                        }
                        maxAdView.destroy();
                        isRebuildingView = true;
                        init();
                        isRebuildingView = false;
                    }

                    maxAdView.setPlacement(adUnit.getName());

                    /* Set the refresh interval for banner */
                    if (maxMediationProvider.getLimitedAdTypesInitInstance().getLimitedAdTypesInitEnabled()) {
                        int nBannerRefreshInterval = maxMediationProvider.getLimitedAdTypesInitInstance().getLimitedAdTypesInitBannerRefreshInterval();
                        if (nBannerRefreshInterval > 0) {
                            maxAdView.setExtraParameter("ad_refresh_seconds", String.valueOf(nBannerRefreshInterval));
                        }
                    }

                    /* Update the set price ceiling CPM */
                    if (!cpmCeilValueToSet.equals("")) {
                        // Reapplies a parked ceiling, which takes effect if it matches the
                        // possibly rebuilt view's id.
                        setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
                    }

                    adRequestTime = MediationUtil.getCurrentTimestamp();

                    if (maxMediationAPS.isAmazonBannerAdsEnabled() && maxMediationAPS.getInitDone()) {
                        // The view is handed to the Amazon bidding path instead of calling loadAd
                        // directly.
                        maxMediationAPSBanners.getAmazonBannerBids(maxAdView);
                    } else {
                        maxAdView.loadAd();
                    }

                    Log.d("DTC", "mediation log: max: request banner");

                    /* if show is not supposed to be called now, hide ad */
                    if (!shouldShow) {
                        // When no show is pending, the view is hidden and auto-refresh is stopped,
                        // so the loaded ad waits for showPlacement.
                        maxAdView.setVisibility(View.GONE);
                        maxAdView.stopAutoRefresh();
                    }
                }
        );

        return true;
    }

    public static boolean getIsBannerLoaded() {
        return isBannerLoaded;
    }

    /* sets if show call has come for this ad unit */
    public void setShouldShowPlacement(final boolean shouldShowAd) {
        shouldShow = shouldShowAd;
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.d("DTC", "mediation log: max: banner: banner failed, " + error.toString() + " - " + MAX_BANNER_PLACEMENT);

        loadInProgress = false;
        isBannerLoaded = false;

        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);

        // Load status is reported to the shared provider with the freshly cleared flag.
        updatePlacementLoadStatus(isBannerLoaded, adUnit);

        // Extra info has the form "<ad unit id>@<waterfall name>", and the waterfall name is
        // omitted if the error has none.
        String strExtraLoadInfo = adUnit.getAdUnitId() + "@";
        if(error.getWaterfall() != null) {
            strExtraLoadInfo += error.getWaterfall().getName();
        }

        sendAdTrackingWithAdUnitId(adUnit, "load_fail", "" + (MediationUtil.getCurrentTimestamp() - adRequestTime), error.toString().substring(0, 50), strExtraLoadInfo);

        String trailOfTrack = "";
        // The exception counter carries a trail such as "ad_tracking_max-<trackP>-load_fail".
        trailOfTrack = "ad_tracking_max" + "-" + adUnit.getTrackP() + "-" + "load_fail";
        Track.trackCounter("exception", "", error.toString(), trailOfTrack, "", "", "", "", "");
    }

    public void onLoaded(final MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner loaded: id " + MAX_BANNER_PLACEMENT + ", network " + ad.getNetworkName());

        loadInProgress = false;
        isBannerLoaded = true;

        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);

        updatePlacementLoadStatus(isBannerLoaded, adUnit);

        /* If banner can be shown */
        if (shouldShow) {
            Log.d("DTC", "mediation log: max: banner loaded - and being shown: " + MAX_BANNER_PLACEMENT);
            // With isBannerLoaded set and loadInProgress cleared, showPlacement goes straight to
            // making the view visible.
            showPlacement(Mediation.mediation.getScreen(), Mediation.mediation.getPuzzleInfo());
        }

        String strExtraLoadInfo = ad.getNetworkName() + "@";
        try {
            Formatter formatObj = null;
            if (!currentCPMCeilSet.equals("") && !cpmCeilPostImpression.equals("")) {
                // The US locale keeps a dot as the decimal separator, whatever the device locale.
                formatObj = new Formatter(Locale.US);
                formatObj.format("%.6f", Double.parseDouble(currentCPMCeilSet));
                strExtraLoadInfo += formatObj + ",";
                formatObj.close();

                formatObj = new Formatter(Locale.US);
                formatObj.format("%.6f", Double.parseDouble(cpmCeilPostImpression));
                strExtraLoadInfo += formatObj + ",";
                formatObj.close();
            }

            formatObj = new Formatter(Locale.US);
            formatObj.format("%.6f", ad.getRevenue());
            strExtraLoadInfo += formatObj.toString();
            formatObj.close();
        } catch (Exception e) {
            // A ceiling that does not parse is logged, and the string is sent as built up to that
            // point.
            Analytics.logException(e);
        }

        Log.d("DTC", "mediation log: max: banner load tracking genus field " + strExtraLoadInfo + " " + currentCPMCeilSet + " " + cpmCeilPostImpression);

        String networkData = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" +  ad.getWaterfall().getName();
        // The second field joins the request latency, the time since the unit's last load and its
        // request count with "@".
        sendAdTrackingWithAdUnitId(adUnit, "load", "" + (MediationUtil.getCurrentTimestamp() - adRequestTime) + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount() , strExtraLoadInfo, networkData);
        // Runs after tracking, so the next load measures the gap from this one.
        adUnit.setLastLoadTime();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner clicked");

        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        String networkDetails = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" +  ad.getWaterfall().getName();
        // Click tracking carries the creative id and network name, plus "<id>@<network
        // placement>@<waterfall>".
        sendAdTrackingWithAdUnitId(adUnit, "click", ad.getAdReviewCreativeId(), ad.getNetworkName(), networkDetails);

        // The click is also passed to the shared mediation controller along with this banner's
        // unit.
        Mediation.mediation.updateForAdClick(adUnit);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);

        // A display failure is only tracked; load and visibility flags are left unchanged.
        sendAdTrackingWithAdUnitId(adUnit, "view_fail", "" + error.toString().substring(0, 50), "");

    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner expanded");
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner collapsed");
    }
}
