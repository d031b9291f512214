/*
 * Runs one AppLovin MAX banner slot, plus a separate banner view for a Flutter host, on top of the
 * shared mediation model and tracking. init picks the first ad unit whose name starts with BANNER,
 * builds a MaxAdView for it in the activity's content root and sends listeners to the MaxAds
 * singleton. load posts a request to the UI thread with tracking, an optional price ceiling and an
 * optional Amazon bid step. The SDK callbacks onLoaded and onAdLoadFailed update the loaded state
 * and may show the banner or schedule a retry. init must run before load, getBids or showBanner
 * can do anything, and the state is held mostly in static fields shared by every instance.
 */
package in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit;

import android.app.Activity;
import android.os.Handler;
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
import in.mellavo.admon.model.adTypeModel.BannerAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.CustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.ExternalCustomAdapterController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxMediationBanners {

    /**
     * Shared single instance; the delayed retry tasks call load through this object, not through
     * the instance that scheduled them.
     */
    public static MaxMediationBanners maxBNObj = new MaxMediationBanners();
    /**
     * Per-instance flag set by the first load that reaches the UI thread; only that load asks the
     * handler to check for a pending show call.
     */
    private boolean isFirstLoadRequestSent = false;
    /**
     * Screen name at the last successful show; showBanner sends a view event only when the current
     * screen differs from this value.
     */
    private String bannerShownScreen = "";
    /**
     * Static flags: isBannerLoaded is set by onLoaded and cleared by onAdLoadFailed;
     * loadInProgress is set when load's UI task runs and cleared by either callback; shouldShow
     * holds the latest show or hide intent; isInitDone guards updateAdUnit and the one-time init
     * tracking.
     */
    private static boolean isBannerLoaded = false, isInitDone = false, loadInProgress = false, shouldShow = false;
    /**
     * Id of the chosen banner unit, set by updateBannerAdUnit and used for every model lookup
     * here; it is empty when no unit name starts with BANNER.
     */
    private static String MAX_BANNER_AD_UNIT_ID = "";
    /**
     * Timestamp of the latest request; load, failure and view tracking report the time elapsed
     * since it.
     */
    private static long adRequestTime = 0;
    /**
     * Ceiling last applied to the view; onLoaded reports it only when cpmCeilPostImpression is
     * also non-empty.
     */
    private static String currentCPMCeilSet = "";
    private static String cpmCeilPostImpression = "";
    /**
     * Pending ceiling and its target unit, kept when setPriceCeilingCPM can't apply yet; init,
     * load and addBannerToFlutterView retry it whenever cpmCeilValueToSet is non-empty, and a
     * successful apply clears both.
     */
    private static String cpmCeilAdUnitId = "", cpmCeilValueToSet = "";
    /**
     * Main banner view built by init; while it is null, load, getBids and showBanner return false.
     */
    private MaxAdView maxAdView;
    /**
     * Separate view for the Flutter path, built by createFlutterBannerView and toggled by
     * showOrHideFlutterBanner; load and showBanner don't touch it.
     */
    private MaxAdView flutterBannerView;
    /**
     * True only while load rebuilds the view through init, so that init doesn't send its own
     * initial request inside that load.
     */
    private static boolean isRebuildingView = false;


    /**
     * Average kept as a string and passed to the ad unit at request time; setPriceCeilingCPM
     * replaces it whenever it gets a non-null value.
     */
    private static String userAvgCpm = "0.0";

    /**
     * Builds a fresh Flutter view for the unit named BANNER and requests an ad on it at once, with
     * the same ceiling, precache and bidding steps that load uses. It returns quietly when that
     * unit is missing. Unlike load it doesn't post to the UI thread and leaves loadInProgress
     * alone; it adds a view to the layout, which Android allows only on the UI thread.
     */
    public void addBannerToFlutterView(Activity activity){
        AdUnitBanner adUnit = Mediation.getInstance().getBannerAdModel().getAdUnitForName("BANNER");
        if(adUnit == null) return;
        createFlutterBannerView(activity, adUnit);
        // Request data and time are set before the request goes out, and the request event below
        // reports the unit's request count.
        adUnit.updateDataBeforeRequest("initial_request");
        adUnit.setAdRequestTime();
        adRequestTime = MediationUtil.getCurrentTimestamp();
        // Disabling precache is an extra parameter on the view, so it has to be set before loadAd
        // or the bid step for it to affect this request.
        if (CustomAdapterController.getInstance().shouldDisableSequentialLoadingForInternalFlowLogic("banner")) {
            Log.d("admon", "mediation log: max: customAdapter: turning off sequential loading for BN");
            flutterBannerView.setExtraParameter("disable_precache","true");
        }
        ExternalCustomAdapterController.getInstance().processLoadAdEvent(adUnit.getAdUnitId(), "banner");
        // Applies a deferred ceiling; setPriceCeilingCPM writes it to this view as well, but only
        // when the main view exists with the matching unit id.
        if (!cpmCeilValueToSet.isEmpty())
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet, userAvgCpm);
        Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
        // With Amazon banner ads enabled and initialized, the view goes to the Amazon bid flow
        // instead of being loaded directly here.
        if(MaxAds.getInstance().maxMediationAPS.isAmazonBannerAdsEnabled() && MaxAds.getInstance().maxMediationAPS.getInitDone()) {
            MaxAds.getInstance().maxMediationAPSBanners.getAmazonBannerBids(flutterBannerView);
        } else {
            flutterBannerView.loadAd();
        }
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount()+"", "");
        Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit,"initial_request");
    }

    /**
     * Removes and destroys any earlier Flutter view, then builds a new one at full width and the
     * adaptive banner height and adds it to the content root. Example: an adaptive height of 50 dp
     * on a screen with density 3 gives 150 px from dpToPx. Gravity puts it at the top or bottom of
     * the content frame.
     */
    private void createFlutterBannerView(Activity activity, AdUnitBanner adUnit) {
        if (flutterBannerView != null) {
            if (flutterBannerView.getParent() != null)
                ((ViewGroup) flutterBannerView.getParent()).removeView(flutterBannerView);
            flutterBannerView.destroy();
        }
        // The assignment happens inside the call, so the color setter gets the new view and the
        // field holds it afterwards.
        GameSpecific.setFlutterBannerBackgroundColor(flutterBannerView = new MaxAdView(adUnit.getAdUnitId(), activity));
        flutterBannerView.setExtraParameter("adaptive_banner", "true");
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx); // Width matches screen, height is adaptive
        if (AdsGameSpecific.getIsBannerAtTop()) {
            layoutParams.gravity = Gravity.TOP;
        }else{
            layoutParams.gravity = Gravity.BOTTOM;
        }
        flutterBannerView.setLayoutParams(layoutParams);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(flutterBannerView);
        flutterBannerView.setPlacement(adUnit.getName());
        // The refresh override applies only when limited ad type init is enabled and the interval
        // is above zero; zero or a negative value leaves the refresh setting alone.
        if (Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitEnabled()) {
            int refreshInterval = Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitBannerRefreshInterval();
            if(refreshInterval>0)
                flutterBannerView.setExtraParameter("ad_refresh_seconds", String.valueOf(refreshInterval));
        }
        // All three listeners point to the MaxAds singleton, which receives this view's callbacks.
        flutterBannerView.setRevenueListener(MaxAds.getInstance());
        flutterBannerView.setListener(MaxAds.getInstance());
        flutterBannerView.setAdReviewListener(MaxAds.getInstance());
    }

    public static boolean getIsBannerLoaded() {
        return isBannerLoaded;
    }

    /**
     * On the UI thread, moves the main view into a new RelativeLayout in the game's frame layout,
     * 50 dp tall, full width and centred horizontally. Nothing moves when the view is null or has
     * no parent.
     */
    public void changeBannerPosition(){
        Mediation.getInstance().getMActivity().runOnUiThread(() -> {
            RelativeLayout myLayout = new RelativeLayout(Mediation.getInstance().getMActivity());

            int maxHeightInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, Mediation.getInstance().getMActivity().getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, maxHeightInPixel);
            // Top is used only when the game puts the banner at the top and doesn't force bottom
            // display; every other case aligns to the bottom.
            if (AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom())
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            if (maxAdView != null) {
                if (maxAdView.getParent() != null) {
                    ViewGroup oldParent = (ViewGroup) maxAdView.getParent();
                    oldParent.removeView(maxAdView);
                    // The old wrapper is dropped only when it is a RelativeLayout, now empty, and
                    // a direct child of the frame layout, so repeated moves don't pile up empty
                    // wrappers.
                    if (oldParent instanceof RelativeLayout && oldParent.getChildCount() == 0 && oldParent.getParent() == AdsGameSpecific.getFrameLayout())
                        AdsGameSpecific.getFrameLayout().removeView(oldParent);
                    AdsGameSpecific.getFrameLayout().addView(myLayout);
                    myLayout.addView(maxAdView, layoutParams);
                }
            }
        });
    }

    public boolean doesFirstLoadRequestSent() {
        return isFirstLoadRequestSent;
    }

    /**
     * Counts the entries of the model's name map for argument 1; what that argument selects is
     * decided by the model.
     */
    public int getAdUnitsActive() {
        Map<String, AdUnitBanner> adUnits2 = Mediation.getInstance().getBannerAdModel().getNameToAdUnitMap(1);
        return adUnits2.size();
    }

    /**
     * Starts a forced retry load when the main view exists; showBanner calls this when nothing is
     * loaded. It returns true even when load itself declines to request.
     */
    public boolean getBids() {
        if (maxAdView == null) {
            Log.d("DTC", "mediation log: max: banner: banner view is null");
            return false;
        }
        load("force_retry_request");
        return true;
    }

    /**
     * Returns 0 when the current id has no unit in the model, as when updateBannerAdUnit found no
     * BANNER unit.
     */
    public long getLastBannerLoadTime() {
        AdUnit adUnit = Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        if (adUnit == null) {
            return 0;
        }
        return adUnit.getLastLoadTime();
    }

    public long getLastBannerShowTime() {
        AdUnit adUnit = Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        if (adUnit == null) {
            return 0;
        }
        return adUnit.getLastViewTime();
    }

    public boolean getShouldShowBanner() {
        return shouldShow;
    }

    /**
     * The show intent is cleared first, so a load that finishes later won't make the banner
     * visible. Visibility and refresh change on the UI thread, while tracking is sent at once.
     * Returns true in every case, even without a view.
     */
    public boolean hideBanner() {
        Log.d("DTC", "mediation log: max: banner: coming here to hide banner ad");
        setShouldShowBanner(false);
        if (maxAdView != null) {
            Mediation.getInstance().getMActivity().runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
            });
            AdUnitBanner adUnitBanner = (AdUnitBanner) Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
            // Only the unified tracking and the hide time depend on the null check below; the
            // hidden event is sent before it.
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnitBanner, "hidden", "", "", MAX_BANNER_AD_UNIT_ID);
            if (adUnitBanner != null) {
                Mediation.getInstance().getUnifiedTracking().bannerHidden(adUnitBanner);
                adUnitBanner.setLastHideRequestTime();
            }
        }
        return true;
    }

    /**
     * Chooses the ad unit id, builds the main view for it at the adaptive height, adds it to the
     * content root and wires its listeners to MaxAds. load also calls it to rebuild the view when
     * the chosen id has changed. It adds a view, so it must run on the UI thread, as the rebuild
     * inside load does.
     */
    public void init() {
        updateBannerAdUnit();
        GameSpecific.setFlutterBannerBackgroundColor(maxAdView = new MaxAdView(MAX_BANNER_AD_UNIT_ID, Mediation.getInstance().getMActivity()));
        maxAdView.setExtraParameter("adaptive_banner", "true");
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(Mediation.getInstance().getMActivity()).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(Mediation.getInstance().getMActivity(), heightDp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx); // Width matches screen, height is adaptive
        if (AdsGameSpecific.getIsBannerAtTop()) {
            layoutParams.gravity = Gravity.TOP;
        }else{
            layoutParams.gravity = Gravity.BOTTOM;
        }
        maxAdView.setLayoutParams(layoutParams);
        ViewGroup rootView = Mediation.getInstance().getMActivity().findViewById(android.R.id.content);
        rootView.addView(maxAdView);
        maxAdView.setRevenueListener(MaxAds.getInstance());
        maxAdView.setListener(MaxAds.getInstance());
        maxAdView.setAdReviewListener(MaxAds.getInstance());

        AdUnitBanner adUnit = Mediation.getInstance().getBannerAdModel().getAdUnitForName("BANNER");
        // Init tracking goes out only on the first init; rebuilds skip it because isInitDone is
        // already true.
        if (adUnit != null && !isInitDone)
            Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);
        isInitDone = true;
        // A ceiling that was waiting for this view's unit is applied now that the view exists.
        if (!cpmCeilValueToSet.isEmpty())
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet, userAvgCpm);
        // With the latency improvement on, the first request goes out right after init and does
        // not wait for a show call. A rebuild from load skips it, since that load sends the request.
        if (AdsGameSpecific.getAdmonBannerLatencyImprovementEnabled() && !isRebuildingView) {
            load("initial_request");
        }
        // Shows at once only when the show call feature is on, a show was already requested and
        // the experiment variant is 1.
        if(Mediation.getInstance().gameSpecificAdmonCallback.getAdmonShowCallForBannersEnabled()
                && shouldShow
                && Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_show_banner_call") == 1) {
            showBanner();
        }
        Track.trackCounter("ad_tracking_max", "banner_init", MediationConstants.AD_MEDIATION_MAX, "", "", "", "", "", "");
        MaxAds.getInstance().sendCustomAdUnitInitTracking("banner_init");
    }

    /**
     * Registers the unit by name only; the active id isn't chosen again until updateBannerAdUnit
     * runs through init or updateAdUnit.
     */
    public void initAdUnit(AdUnitBanner adUnit) {
        Mediation.getInstance().getBannerAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    public boolean isAnyBannerAvailable() {
        return isBannerLoaded;
    }

    public boolean isAnyBannerLoadInProgress(){
        return loadInProgress;
    }

    /**
     * Returns false when the unit fails selective init, a first load is already scheduled, or the
     * unit or view is missing. The request runs later on the UI thread, so true means it was
     * queued, not sent. Example: after updateAdUnit changes the id, the view's id no longer
     * matches, so the queued step destroys the view, rebuilds it through init and loads on the new
     * one.
     */
    public boolean load(String autoLoadReason) {
        if(!MaxAds.getInstance().checkAndVerifyAdUnitBasedOnSelectiveInit(MAX_BANNER_AD_UNIT_ID)) {
            return false;
        }
        if(MaxAds.getInstance().getMaxMediationBannerHandler().getFirstBannerLoadScheduled()) {
            return false; // first banner load is already scheduled
        }
        Log.d("DTC", "mediation log: max: banner: calling to load banner");
        AdUnitBanner adUnit = (AdUnitBanner) Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        if (adUnit == null) {
            Log.d("DTC", "max log: banner: adUnit is null");
            return false;
        }
        if (maxAdView == null) {
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            Log.d("DTC", "mediation log: max: banner: maxAD view is null, so not loading");
            return false;
        }
        // Each request step reads or changes the view, so they are posted to the UI thread
        // together, in order.
        Mediation.getInstance().getMActivity().runOnUiThread(() -> {
            adUnit.updateDataBeforeRequest(autoLoadReason);
            adUnit.setAdRequestTime();
            adUnit.setUserAvgCpmAtRequest(userAvgCpm);
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
            Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, autoLoadReason);
            loadInProgress = true;
            Log.d("DTC", "mediation log: max: banner: load call " + maxAdView.getAdUnitId() + " " + MAX_BANNER_AD_UNIT_ID);
            // The view receives its ad unit id when it is built, so when the chosen id has changed
            // the view is detached, destroyed and rebuilt through init.
            if (!maxAdView.getAdUnitId().equals(MAX_BANNER_AD_UNIT_ID)) {
                Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), "banner_unit_changed", Mediation.getInstance().getScreen(), maxAdView.getAdUnitId(), MAX_BANNER_AD_UNIT_ID, "", "", "");
                if (maxAdView.getParent() != null)
                    ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                maxAdView.destroy();
                // The flag stops init from sending its own initial request, since this load sends
                // one right after.
                isRebuildingView = true;
                init();
                isRebuildingView = false;
            }
            // From here on maxAdView is the rebuilt view when init replaced it, so placement and
            // parameters go to the current one.
            maxAdView.setPlacement(adUnit.getName());

            if (Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitEnabled()) {
                int refreshInterval = Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitBannerRefreshInterval();
                if(refreshInterval>0)
                    maxAdView.setExtraParameter("ad_refresh_seconds",String.valueOf(refreshInterval));
            }
            Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
            if (!cpmCeilValueToSet.isEmpty())
                setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet, userAvgCpm);
            adRequestTime = MediationUtil.getCurrentTimestamp();

            if (CustomAdapterController.getInstance().shouldDisableSequentialLoadingForInternalFlowLogic("banner")) {
                Log.d("admon", "mediation log: max: customAdapter: turning off sequential loading for BN");
                maxAdView.setExtraParameter("disable_precache","true");
            }
            ExternalCustomAdapterController.getInstance().processLoadAdEvent(adUnit.getAdUnitId(), "banner");
            if(MaxAds.getInstance().maxMediationAPS.isAmazonBannerAdsEnabled() && MaxAds.getInstance().maxMediationAPS.getInitDone()) {
                MaxAds.getInstance().maxMediationAPSBanners.getAmazonBannerBids(maxAdView);
            } else {
                maxAdView.loadAd();
            }
            // Only the first request made by this instance triggers the handler's check for a show
            // call that is still waiting.
            if(!isFirstLoadRequestSent) {
                isFirstLoadRequestSent = true;
                MaxAds.getInstance().getMaxMediationBannerHandler().checkAndRetryForBannerShowCall();
            }
            Log.d("DTC", "mediation log: max: request banner");
            // Without a show intent, the requested ad stays hidden and doesn't auto refresh until
            // showBanner makes it visible.
            if (!shouldShow) {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
            }
        });
        return true;
    }

    /**
     * Stores the ceiling set after an impression; onLoaded reports it next to currentCPMCeilSet,
     * and setPriceCeilingCPM overwrites it with the ceiling it applies.
     */
    public void newCPMCeilAfterBannerImpressionReceived(String cpmCeilPostImpressionVar) {
        cpmCeilPostImpression = cpmCeilPostImpressionVar;
    }

    public void onAdClicked(MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner clicked");
    }

    public void onAdCollapsed(MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner collapsed");
    }

    /**
     * Reports a view failure against the unit chosen by MAX_BANNER_AD_UNIT_ID; the ad argument
     * isn't read.
     */
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        AdUnitBanner adUnit = (AdUnitBanner) Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        // The error text is cut to at most its first 50 characters for tracking.
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "view_fail", error.toString().substring(0, Math.min(50, error.toString().length())), "");
    }

    public void onAdExpanded(MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner expanded");
    }

    /**
     * Clears the loaded and in-progress flags, reports the failure with elapsed request time and
     * waterfall name, and schedules a retry when the banner retry feature is on.
     */
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d("DTC", "mediation log: max: banner: banner failed, " + error.toString() + " - " + MAX_BANNER_AD_UNIT_ID);
        loadInProgress = false;
        isBannerLoaded = false;
        AdUnitBanner adUnit = (AdUnitBanner) Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        Mediation.getInstance().updateAdUnitLoadStatus(isBannerLoaded, adUnit);
        String genus = adUnit.getAdUnitId() + "@";
        // Example: for unit id abc and a waterfall named W, extra is abc@W; with no waterfall it
        // is abc@.
        String extra = error.getWaterfall() != null ? genus + error.getWaterfall().getName() : genus;
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "load_fail", (MediationUtil.getCurrentTimestamp() - adRequestTime) + "", error.toString().substring(0, Math.min(50, error.toString().length())), extra);
        String adType = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
        int delay = 0;
        Track.trackCounter("exception", "", error.toString(), adType, "", "", "", "", "");
        if (MaxAds.getInstance().getMaxFeatureControllerInstance().getBannerLoadFailRetryInstance().isFeatureEnabled()) {
            delay = MaxAds.getInstance().getMaxFeatureControllerInstance().getBannerLoadFailRetryInstance().getBannerLoadFailRetryRuntime().bannerRetryDelay;
            // Converts the configured seconds to milliseconds for postDelayed; a delay of 5 gives
            // 5000 ms.
            long delaySeconds = TimeUnit.SECONDS.toMillis(delay);
            int finalDelay = delay;
            // The Handler posts to the calling thread's looper; the retry goes through
            // maxBNObj.load, so all of load's checks run again.
            new Handler().postDelayed(() -> {
                maxBNObj.load("retry_request");
                MaxAds.getInstance().sendAdTracking("banner", "delayed_retry", finalDelay + "", "", "", adUnit.getAdUnitId());
            }, delaySeconds);
        }
    }

    /**
     * Marks the banner loaded and shows it when a show was requested. It then sends load tracking
     * with revenue and ceilings and schedules the retry for a banner that stays unshown.
     */
    public void onLoaded(MaxAd ad) {
        Log.d("DTC", "mediation log: max: banner: banner loaded: id " + MAX_BANNER_AD_UNIT_ID + ", network " + ad.getNetworkName());
        loadInProgress = false;
        isBannerLoaded = true;
        AdUnitBanner adUnit = (AdUnitBanner) Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        Mediation.getInstance().updateAdUnitLoadStatus(isBannerLoaded, adUnit);

        if(adUnit != null) {
            adUnit.setLoaded(true);
        }

        if (shouldShow) {
            Log.d("DTC", "mediation log: max: banner loaded - and being shown: " + MAX_BANNER_AD_UNIT_ID);
            showBanner();
        }
        String genus = ad.getNetworkName() + "@";
        try {
            Formatter fmt = new Formatter(Locale.US);
            // Both ceilings are added only when both are non-empty; otherwise only the revenue
            // follows the @.
            if (!currentCPMCeilSet.isEmpty() && !cpmCeilPostImpression.isEmpty()) {
                fmt.format("%.6f", Double.parseDouble(currentCPMCeilSet));
                genus += fmt + ",";
                fmt.close();
                fmt = new Formatter(Locale.US);
                fmt.format("%.6f", Double.parseDouble(cpmCeilPostImpression));
                genus += fmt + ",";
                fmt.close();
            }
            fmt = new Formatter(Locale.US);
            fmt.format("%.6f", ad.getRevenue());
            genus += fmt.toString();
            fmt.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Log.d("DTC", "mediation log: max: banner load tracking genus field " + genus + " " + currentCPMCeilSet + " " + cpmCeilPostImpression);
        String adUnitMoreData = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        // extra joins elapsed request time, time since the last load and the request count with @.
        String extra = (MediationUtil.getCurrentTimestamp() - adRequestTime) + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "load", extra, genus, adUnitMoreData);
        scheduleBannerNotShownRetryCall();
        MaxAds.getInstance().getMaxMediationBannerHandler().sendTrackingOnFirstLoadSuccess(adUnit);
        Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
    }

    /**
     * Applies a ceiling to the main view, and to the Flutter view when present, only when the main
     * view exists with an ad unit id equal to adUnitId. Otherwise it keeps the pair pending for
     * init, load or the Flutter request to apply. A null or empty id or ceiling returns early and
     * leaves the pending pair and the average unchanged.
     */
    public void setPriceCeilingCPM(String adUnitId, String cpmCeil, String userAvgCpmVar) {
        Log.d("DTC", "mediation log: max: PCB: setPriceCeilingCPM " + adUnitId + " " + cpmCeil);
        if (adUnitId == null || adUnitId.isEmpty() || cpmCeil == null || cpmCeil.isEmpty())
            return;
        // A null average keeps the earlier value; a non-null one is stored even when the ceiling
        // is only deferred.
        if (userAvgCpmVar != null)
            userAvgCpm = userAvgCpmVar;
        if (maxAdView != null) {
            if (maxAdView.getAdUnitId().equals(adUnitId)) {
                Log.d("DTC", "mediation log: max: PCB: actual setPriceCeilingCPM " + adUnitId + " " + cpmCeil);
                AdUnit adUnit = Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(adUnitId);
                if (adUnit != null)
                    adUnit.setUserAvgCpmAtRequest(userAvgCpm);
                maxAdView.setExtraParameter("mCv4b", cpmCeil);
                if(flutterBannerView != null) {
                    flutterBannerView.setExtraParameter("mCv4b", cpmCeil);
                }
                // After applying, the pending pair is cleared so later requests don't apply it
                // again, and the post-impression value is reset to the applied ceiling.
                currentCPMCeilSet = cpmCeil;
                cpmCeilValueToSet = "";
                cpmCeilAdUnitId = "";
                cpmCeilPostImpression = currentCPMCeilSet;
            } else {
                cpmCeilValueToSet = cpmCeil;
                cpmCeilAdUnitId = adUnitId;
            }
        } else {
            cpmCeilValueToSet = cpmCeil;
            cpmCeilAdUnitId = adUnitId;
        }
    }

    public void setShouldShowBanner(boolean shouldShowFlag) {
        shouldShow = shouldShowFlag;
    }

    /**
     * Records the show intent, moves the view if the game asks, then shows the loaded banner or
     * starts a load when none is loaded. It returns false while a load is running or when the view
     * is missing, but the intent stays set, so onLoaded shows the banner once a load finishes.
     */
    public boolean showBanner() {
        if(!MaxAds.getInstance().checkAndVerifyAdUnitBasedOnSelectiveInit(MAX_BANNER_AD_UNIT_ID)) {
            return false;
        }
        Log.d("DTC", "mediation log: max: banner: coming here to show banner ad");
        // The earlier intent tells whether this is a fresh show; only a fresh show reaches the
        // unified bannerShow tracking.
        boolean flag = getShouldShowBanner();
        setShouldShowBanner(true);
        if (AdsGameSpecific.shouldChangeBannerPosition()) {
            changeBannerPosition();
        }
        if (loadInProgress) {
            Log.d("DTC", "mediation log: max: banner: load already in progress");
            return false;
        }
        if (maxAdView == null) {
            Log.d("DTC", "mediation log: max: banner: banner view is null");
            try {
                Track.trackCounter("ad_tracking_debug", "BANNER", "null_value_tracking", "", MAX_BANNER_AD_UNIT_ID, "adObj_null", "", "", "");
            } catch (Exception e) {
                Analytics.logException(e);
            }
            return false;
        }
        if (!isBannerLoaded) {
            return getBids();
        }
        AdUnit ad = (AdUnit) Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
        // Case-insensitive match on the served network name; for that network the external
        // controller also gets a show call.
        if(ad.getNetworkServed() != null && ad.getNetworkServed().toLowerCase().contains("ps custom network 2".toLowerCase(Locale.US)))
            ExternalCustomAdapterController.getInstance().sendBannerShowCall();
        Mediation.getInstance().getMActivity().runOnUiThread(() -> {
            maxAdView.setVisibility(View.VISIBLE);
            maxAdView.startAutoRefresh();
        });
        Mediation.getInstance().getMediationBannerHandler().sendShowStatusTracking(true);
        if (!flag) { // only call for a fresh show
            Mediation.getInstance().getUnifiedTracking().bannerShow(ad);
        }
        String prevScreen = bannerShownScreen;
        bannerShownScreen = Mediation.getInstance().getScreen();
        // Example: showing on screen A and then again on A sends one view event; a later show on
        // screen B sends another.
        if (!prevScreen.equals(Mediation.getInstance().getScreen())) {

            AdUnitBanner adUnit = (AdUnitBanner) ad;
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "view", PSUtil.isOnline() + "", (MediationUtil.getCurrentTimestamp() - adRequestTime) + "");
            Mediation.getInstance().getBannerAdModel().setGameViewRequestTime();
        }
        return true;
    }

    /**
     * Toggles only the Flutter view and does nothing before addBannerToFlutterView has built it;
     * both branches post to the activity's UI thread.
     */
    public void showOrHideFlutterBanner(Activity activity, boolean show) {
        if(flutterBannerView != null) {
            if (show) {
                activity.runOnUiThread(() -> {
                    Log.d("DTC", "mediation log: max: banner: Flutter showing banner");
                    flutterBannerView.setVisibility(View.VISIBLE);
                    flutterBannerView.startAutoRefresh();
                });
            } else {
                activity.runOnUiThread(() -> {
                    Log.d("DTC", "mediation log: max: banner: Flutter hiding banner");
                    flutterBannerView.setVisibility(View.GONE);
                    flutterBannerView.stopAutoRefresh();
                });
            }
        }
    }


    /**
     * Runs after each successful load; when the retry feature is on and a show is wanted, it
     * schedules a reload after bannerNotShownRetryDelay seconds. The task skips load while one is
     * running but still sends the not_shown_retry event, with 1@1 when a banner is loaded and 0@1
     * otherwise.
     */
    private void scheduleBannerNotShownRetryCall() {
        if (MaxAds.getInstance().getMaxFeatureControllerInstance().getBannerLoadFailRetryInstance().isFeatureEnabled() && shouldShow) { // check only if flag is true
            int delay = MaxAds.getInstance().getMaxFeatureControllerInstance().getBannerLoadFailRetryInstance().getBannerLoadFailRetryRuntime().bannerNotShownRetryDelay;
            long delaySeconds = TimeUnit.SECONDS.toMillis(delay);
            new Handler().postDelayed(() -> {
                AdUnit adUnit = Mediation.getInstance().getBannerAdModel().getAdUnitForAdUnitId(MAX_BANNER_AD_UNIT_ID);
                if (!loadInProgress) {
                    load("loaded_not_shown_request");
                }
                MaxAds.getInstance().sendAdTracking("banner", "not_shown_retry", adUnit.getLastLoadTime() + "@" + adUnit.getLastViewTime(), ((isBannerLoaded) ? "1@1" : "0@1"), adUnit.getAdUnitId(), "");
            }, delaySeconds);
        }
    }

    /**
     * Ignored until init has run. After that it registers the unit in both model maps, chooses the
     * active id again and loads; load rebuilds the view when the id has changed.
     */
    public void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }
        AdUnitBanner bannerAdUnit = (AdUnitBanner) adUnit;
        String adUnitId = bannerAdUnit.getAdUnitId();
        BannerAdModel bannerAdModel = Mediation.getInstance().getBannerAdModel();
        bannerAdModel.updateAdUnitIdToNameMap(adUnitId, adUnit.getName());
        bannerAdModel.updateNameToAdUnitMap(adUnit.getName(), bannerAdUnit);
        updateBannerAdUnit();
        Log.d("DTC", "mediation log: max: banner: update ad unit");
        load("initial_request");
    }


    private void updateBannerAdUnit() { // picks the first ad unit whose name starts with BANNER
        BannerAdModel bannerAdModel = Mediation.getInstance().getBannerAdModel();
        Map<String, AdUnitBanner> hashMap = bannerAdModel.getNameToAdUnitMap();
        String adUnitId = "";
        // Every entry visited before the match is also added to the id-to-name map. The map's
        // iteration order decides which of several BANNER names wins, and with no match the id
        // becomes empty.
        for (Map.Entry<String, AdUnitBanner> adUnit : hashMap.entrySet()) {
            AdUnitBanner bannerAdUnit = adUnit.getValue();
            bannerAdModel.updateAdUnitIdToNameMap(bannerAdUnit.getAdUnitId(), bannerAdUnit.getName());
            if (adUnit.getValue().getName().startsWith("BANNER")) {
                adUnitId = adUnit.getValue().getAdUnitId();
                break;
            }
        }
        MAX_BANNER_AD_UNIT_ID = adUnitId;
    }
}
