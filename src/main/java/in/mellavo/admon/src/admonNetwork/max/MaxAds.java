/*
 * Connects the AppLovin MAX SDK to the game's mediation layer through one lazily created instance
 * that owns the banner, interstitial, app-open and rewarded handlers, takes Dart calls and session
 * data, and drives SDK start-up. Start-up runs in stages: init() checks consent and the init
 * delay, initMax() starts the SDK (or waits for computed ad units under selective init), and the
 * SDK callback applies any stored ad units and then calls checkAndInitAdUnits, which runs its body
 * only once. Each MAX listener callback finds its AdUnit by ad unit id, reports to the decision
 * maker, then routes by how the unit is currently used (show events) or by its mediation ad type
 * (load events). Shared state is the init and consent flags, the stored ad unit JSON, the session
 * variants and the per-unit load counts.
 */
package in.mellavo.admon.src.admonNetwork.max;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.CustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.ExternalCustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.InternalCustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.features.MaxFeatureController;
import in.mellavo.admon.src.admonNetwork.max.features.deInit.CustomAdUnitInit;
import in.mellavo.admon.src.admonNetwork.max.features.selectiveInit.SelectiveInit;
import in.mellavo.admon.src.admonNetwork.max.model.appOpen.multipleAdUnit.MaxMediationAppOpenController;
import in.mellavo.admon.src.admonNetwork.max.model.appOpen.singleAdUnit.MaxMediationAppOpen;
import in.mellavo.admon.src.admonNetwork.max.model.banners.MaxMediationBannerHandler;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.MaxMediationInterstitialHandler;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.midPuzzleAds.MaxMediationMidPuzzleAds;
import in.mellavo.admon.src.admonNetwork.max.model.screenTransitionAds.MaxMediationScreenTransitionAds;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideoHandler;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideos;
import in.mellavo.admon.src.admonNetwork.max.networks.aps.MaxMediationAPS;
import in.mellavo.admon.src.admonNetwork.max.networks.aps.MaxMediationAPSBanners;
import in.mellavo.admon.src.admonNetwork.max.networks.aps.MaxMediationAPSRewardedVideos;
import in.mellavo.admon.src.admonNetwork.max.networks.aps.MaxMediationAPSVideoInterstitials;
import in.mellavo.admon.src.admonNetwork.max.networks.mintegral.MaxMediationMintegral;
import in.mellavo.admon.src.audio.AudioAdHandler;
import in.mellavo.admon.src.controller.AppOpenController;
import in.mellavo.admon.src.controller.InterstitialController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.controller.TrackingHandler;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;
import in.mellavo.admon.src.interfaces.AoInterface;
import in.mellavo.admon.src.interfaces.BannerInterface;
import in.mellavo.admon.src.interfaces.ItInterface;
import in.mellavo.admon.src.interfaces.MaxInterface;
import in.mellavo.admon.src.interfaces.MediationInterface;
import in.mellavo.admon.src.interfaces.RvInterface;
import in.mellavo.admon.src.interfaces.ScreenTransitionInterface;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MaxAds implements MediationInterface, BannerInterface, ItInterface, RvInterface, MaxInterface, AoInterface, ScreenTransitionInterface, MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener {

    /**
     * Created on the first getInstance call and reused afterwards; creation is not synchronized.
     */
    private static MaxAds maxAds;
    private final Mediation mediation;
    private final MaxMediationBannerHandler _maxMediationBannerHandler;
    private final MaxMediationInterstitialHandler _maxMediationInterstitialHandler;
    private final MaxMediationAppOpenController _maxMediationAppOpenController;
    private final MaxMediationRewardedVideoHandler _maxMediationRewardedVideoHandler;
    private final MaxFeatureController _maxFeatureController;
    private final CustomAdUnitInit _customAdUnitInit;
    /**
     * Successful load count per ad unit id: onAdLoaded increments it, getLoadCountForAdUnit reads
     * it (0 when absent) and resetLoadCountForAdUnit drops the entry.
     */
    private final HashMap<String, Integer> ecaAdUnitLoadCount = new HashMap<String, Integer>();
    /**
     * Set only inside the SDK init callback; checkAndInitAdUnits, apsNetworkInit and
     * checkAndLoadCustomAdapterConfig all do nothing until it is true.
     */
    private Boolean maxInitComplete = false;
    /**
     * True from the initialize call until its callback, so init() calls that arrive while the SDK
     * is starting do not start it again.
     */
    private boolean maxInitInProgress = false;
    /**
     * Last consent decision; grantConsent sets it true and revokeConsent false, and it is passed
     * to the custom adapter config load.
     */
    private boolean isConsentGranted = false;
    /**
     * Set by either consent method; it allows checkAndInitAdUnits to proceed and, under selective
     * init, allows MAX to start.
     */
    private Boolean consentChecked = false;
    /**
     * Set at the start of checkAndInitAdUnits' body so ad unit init, APS init and the session
     * start tracking happen at most once per instance.
     */
    private boolean adUnitsInitDone = false;
    /**
     * Raw ad unit JSON from Dart kept while MAX is not yet initialized; an empty value means none
     * is held, which makes initMax wait under selective init.
     */
    private String adUnitsComputed = "";
    /**
     * Turns true on the first non-empty updateAdUnits call and is never reset; reported by
     * getAdUnitsComputed.
     */
    private boolean updateAdUnitsReceived = false;
    /**
     * When true, initMax starts MAX under selective init even without computed ad units; set by
     * initMediationDefault and by an empty ad unit update.
     */
    private boolean selectiveInitByDefaultFlow = false;
    public MaxMediationAPS maxMediationAPS = new MaxMediationAPS();
    public MaxMediationAPSBanners maxMediationAPSBanners = new MaxMediationAPSBanners();
    public MaxMediationAPSVideoInterstitials maxMediationAPSVideoInterstitials = new MaxMediationAPSVideoInterstitials();
    public MaxMediationAPSRewardedVideos maxMediationAPSRewardedVideos = new MaxMediationAPSRewardedVideos();
    //Session values received - start
    private int bannerVariant = 0;
    /**
     * These variants and bannerVariant stay 0 until updateSessionDataReceivedFromDart overwrites
     * them, and are passed to the custom adapter config load.
     */
    private int interstitialVariant = 0;
    private int videoVariant = 0;
    //Session values received - end

    @Override
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName) {
        // The tracking overloads only forward to the TrackingHandler instance, so per-type
        // handlers holding this object can report through it.
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, eventName);
    }

    @Override
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, @NonNull String eventName, @NonNull String param1, @NonNull String param2) {
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, eventName, param1, param2);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, @NonNull String eventName, @NonNull String param1, @NonNull String param2, @NonNull String param3) {
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, eventName, param1, param2, param3);
    }

    /**
     * The handlers are built once here and given this object so they can call back into it. The
     * custom ad unit init is built last because it needs the banner handler's multiple-banners
     * object and the interstitial handler's controller.
     */
    private MaxAds() {
        mediation = Mediation.getInstance();
        // initiate the mediation handlers here - start
        _maxMediationBannerHandler = MaxMediationBannerHandler.getMaxMediationBannerHandler(this);
        _maxMediationInterstitialHandler = MaxMediationInterstitialHandler.getMaxMediationInterstitialHandler(this);
        _maxMediationAppOpenController = MaxMediationAppOpenController.getMaxMediationAppOpenControllerInstance(this);
        _maxMediationRewardedVideoHandler = MaxMediationRewardedVideoHandler.getMaxMediationRewardedVideoHandler();
        _maxFeatureController = MaxFeatureController.getMaxFeatureControllerInstance(mediation, this);
        _customAdUnitInit = new CustomAdUnitInit(mediation, this, _maxMediationBannerHandler.getMaxMediationMultipleBanners(), _maxMediationInterstitialHandler.getMaxMediationInterstitialsController());
        // initiate the mediation handlers here - end
    }

    /**
     * Loads custom adapter data only when the feature is on, session data has arrived, Dart units
     * are computed and MAX has finished init. It is called from both checkAndInitAdUnits and
     * updateSessionDataReceivedFromDart, so whichever of those runs after the other conditions
     * hold triggers the load.
     */
    private void checkAndLoadCustomAdapterConfig() {
        //Load if custom adapter feature is on ->
        boolean isCustomAdapterOn = mediation.gameSpecificAdmonCallback.getIsCustomAdapterEnabled();
        if (!isCustomAdapterOn)
            return;

        //If session data already received
        if (mediation.getIsSessionDataReceived()) {
            //If dart units already computed
            if (mediation.isDartUnitsComputed()) {
                //If max init done
                if (maxInitComplete) {
                    CustomAdapterController.getInstance().loadCustomAdapterData(mediation.gameSpecificAdmonCallback.getGameId(),
                            mediation.gameSpecificAdmonCallback.getEnvironment(),
                            mediation.getFirstSessionOfDay(),
                            bannerVariant, interstitialVariant, videoVariant, getConsentStatus(), mediation.getMActivity());
                }
            }
        }
    }

    /**
     * Reads the SDK's user identifier on a new background thread and sets the mediation uid only
     * when none is set, so an identifier already present is kept.
     */
    private void checkAndSetUid() {
        Runnable runnable = () -> {
            String userId = AppLovinSdk.getInstance(mediation.getMActivity()).getSettings().getUserIdentifier();
            if (userId == null || userId.isEmpty()) {
                setMediationUid(mediation.getUid());
            }
        };
        Thread uiThread = new Thread(runnable);
        uiThread.start();
    }

    /**
     * For the external custom network the user-supplied CPM is per thousand impressions, so
     * dividing by 1000 gives per-impression revenue. For example, a CPM of 2.5 gives 0.0025. A
     * value of -1 means no CPM was supplied, and MAX's revenue is used. All other networks use
     * ad.getRevenue() directly.
     */
    private double getActualRevenueForCustomAdapter(MaxAd ad) {

        String adUnitName = ad.getPlacement();

        //if custom network external, return CPM provided by user
        if (ad.getNetworkName().equalsIgnoreCase("ps custom network 2")) {
            double cpmProvidedByUser = ExternalCustomAdapterController.getInstance().getAdShownNetworkCpm(adUnitName);
            if (cpmProvidedByUser != -1)
                return cpmProvidedByUser / 1000;
        }
        return ad.getRevenue();
    }

    /**
     * Lazy creation on first call; the first caller also builds all handlers through the private
     * constructor.
     */
    public static MaxAds getInstance() {
        if (maxAds == null) {
            maxAds = new MaxAds();
        }
        return maxAds;
    }

    /**
     * Starts from a plain config with the MAX mediation provider. When selective init is eligible
     * it is rebuilt with the ad unit ids held by the selective init feature, so MAX initializes
     * only those units; those ids must already be set, which initMax does through
     * updateSelectiveInitAdUnitData.
     */
    private AppLovinSdkInitializationConfiguration getMaxInitConfig() {
        AppLovinSdkInitializationConfiguration sdkConfig = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY", mediation.getMActivity()).setMediationProvider("max").build();

        if (_maxFeatureController.getSelectiveInitInstance().getSelectiveInitFeatureEligibility()) {
            sdkConfig = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY", mediation.getMActivity()).setMediationProvider("max").setAdUnitIds(_maxFeatureController.getSelectiveInitInstance().getAdUnitIdsData()).build();

            Log.d("DTC", "mediation log: max: selectiveInit: adUnitIds initialized by max: " + sdkConfig.getAdUnitIds());
        }

        return sdkConfig;
    }

    /**
     * The counters below feed sendCustomAdUnitInitTracking; the active counts and the session
     * totals come from the per-type handlers and shared objects.
     */
    private int getNumBNAdUnitsActive() {
        return _maxMediationBannerHandler.getAdUnitsActive();
    }

    private int getNumITAdUnitsActive() {
        return MaxMediationInterstitials.maxITObj.getAdUnitsActive();
    }

    private int getNumRVAdUnitsActive() {
        // RV backfill counts as one extra rewarded unit. For example, 2 active rewarded units with
        // backfill active give 3.
        int rvAdUnitsActive = MaxMediationRewardedVideos.maxRVObj.getAdUnitsActive();
        // rv backfill counts as one more rewarded ad unit
        if (MaxMediationInterstitials.maxITObj.isRVBackfillActive()) {
            return rvAdUnitsActive + 1;
        }
        return rvAdUnitsActive;
    }

    private int getTotalNumOfBNAdUnit() {
        return _maxMediationBannerHandler.getTotalAdUnitsAllowedInSession();
    }

    private int getTotalNumOfITAdUnit() {
        return MaxMediationInterstitials.maxITObj.getAdUnitsActive();
    }

    private int getTotalNumOfRVAdUnit() {
        // Same backfill rule as the active count: 3 allowed rewarded units plus active backfill
        // report 4.
        if (MaxMediationInterstitials.maxITObj.isRVBackfillActive()) {
            return MaxMediationRewardedVideos.maxRVObj.getTotalAdUnitsAllowed() + 1;
        }
        return MaxMediationRewardedVideos.maxRVObj.getTotalAdUnitsAllowed();
    }

    // Method to increment the load count for a specific ad unit
    private void incrementLoadCountForAdUnit(String adUnitId) {
        // An absent or zero entry starts at 1, otherwise the count goes up by one, so 3 becomes 4.
        // Errors are logged and not thrown, so a load callback is never interrupted here.
        try {
            Integer currentCount = ecaAdUnitLoadCount.get(adUnitId);
            if (currentCount == null || currentCount == 0) {
                ecaAdUnitLoadCount.put(adUnitId, 1);
            } else {
                currentCount = currentCount + 1;
                ecaAdUnitLoadCount.put(adUnitId, currentCount);
            }
        } catch (Exception e) {
            Analytics.logException(new Exception("mediation log: max: customAdapter: incrementLoadCountForAdUnit: error: " + e));
        }
    }

    /**
     * Starts the MAX SDK initialization. Returns FALSE if init is deferred because selective init is waiting for computed ad units
     */
    private boolean initMax() {
        SelectiveInit selectiveInitInstance = _maxFeatureController.getSelectiveInitInstance();
        // Under selective init MAX waits for the computed ad units from Dart unless the default
        // flow has been forced. The game callback is still told that native init is done, and
        // false tells init() to skip APS variants and memory tracking. A later updateAdUnits or
        // initMediationDefault starts MAX again.
        if (selectiveInitInstance.getSelectiveInitFeatureEligibility() && adUnitsComputed.isEmpty() && !selectiveInitByDefaultFlow) {
            mediation.gameSpecificAdmonCallback.makeNativeInitDoneCall();
            return false;
        }

        // Set before the asynchronous initialize call so a second init() during start-up is
        // rejected by its in-progress check.
        maxInitInProgress = true;

        // The decision maker's ad unit maps are prepared before the SDK starts, so the init
        // callback and updateAdUnits can look up units by name and id.
        Mediation.getInstance().getDecisionMaker().initAdUnitMaps(false);

        checkAndSetUid();

        // The stored ad units are given to selective init before getMaxInitConfig reads its ad
        // unit ids for the SDK config.
        if (selectiveInitInstance.getSelectiveInitFeatureEligibility()) {
            updateSelectiveInitAdUnitData(adUnitsComputed);
            selectiveInitInstance.sendTracking();
        }

        //disable creative debugger
        AppLovinSdk.getInstance(mediation.getMActivity()).getSettings().setCreativeDebuggerEnabled(false);

        //Enable verbose logging - Start
        boolean shouldEnableTestMode = AdsGameSpecific.shouldEnableTestMode();
        // Verbose SDK logging is turned on only when the game reports test mode.
        if (shouldEnableTestMode)
            AppLovinSdk.getInstance(mediation.getMActivity()).getSettings().setVerboseLogging(true);
        //Enable verbose logging - end

        _maxFeatureController.getSequentialAdLoadingInstance().checkAndDisableB2bAdUnitLoad();

        // The SDK calls back when init finishes. Both flags are set before checkAndInitAdUnits
        // runs, because that method requires maxInitComplete.
        AppLovinSdk.getInstance(mediation.getMActivity()).initialize(getMaxInitConfig(), config -> {

            Log.i("DTC", "mediation log: max: Ad SDK initialization finished");
            Track.trackCounter("ad_tracking_max", "", "init_callback", "", "success", "", "", "", "");
            maxInitComplete = true;
            maxInitInProgress = false;

            _maxFeatureController.getAdsSoundControllerInstance().enableSoundAndSendTracking();

            try {
                // Ad units that arrived before init finished were only stored by updateAdUnits,
                // since maxInitComplete was false. They are applied here, and applying them after
                // the flag is set lets updateAdUnits go through its full update path.
                if (mediation.isDartUnitsComputed()) {
                    if (!adUnitsComputed.isEmpty()) {
                        updateAdUnits(adUnitsComputed);
                    }
                }

                // Exceptions are logged rather than thrown, so the init flags stay set even when
                // applying ad units or ad unit init fails.
                checkAndInitAdUnits();

            } catch (Exception e) {
                Analytics.logException(e);
            }

        }); //init callback

        // True means the SDK initialize call was made; completion is reported later through the
        // callback.
        return true;
    }

    /**
     * The banner, app-open and interstitial setters below hand the Dart values to the handler that
     * owns that ad type.
     */
    private void newCPMCeilAfterBannerImpressionReceived(String cpm, String networkName) {
        _maxMediationBannerHandler.newCPMCeilAfterBannerImpressionReceived(cpm, networkName);
    }

    private void setAppOpenDynamicBid(final MethodCall call) {

        _maxMediationAppOpenController.setCachingMultipleAppOpenDynamicBid(call);
    }

    private void setBannerPriceCeilingCPM(String bannerAdUnitId, String cpmCeil, String pcCPMFloor, String avgCpm) {
        _maxMediationBannerHandler.setBannerPriceCeilingCPM(bannerAdUnitId, cpmCeil, pcCPMFloor, avgCpm);
    }

    private void setCachingMultipleInterstitialsData(final MethodCall call) {
        // Multiple-interstitial caching data is ignored once Dart units are computed, so a late
        // call cannot change the configuration already in use.
        if (mediation.isDartUnitsComputed()) {
            return;
        }

        _maxMediationInterstitialHandler.getMaxMediationInterstitialsController().setCachingMultipleInterstitialsData(call);
    }

    private void setCachingMultipleInterstitialsDynamicBid(final MethodCall call) {
        _maxMediationInterstitialHandler.getMaxMediationInterstitialsController().setCachingMultipleInterstitialsDynamicBid(call);
    }

    private void setITCachingV3Data(final MethodCall call) {
        _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().setITCachingV3Data(call);
    }

    private void setInterstitialPriceCeilingCPM(MethodCall call) {
        MaxMediationInterstitials.maxITObj.setInterstitialPriceCeilingCPM(call);
    }

    private void setMultipleBannersCachingData(final MethodCall call) {
        // Same rule as for interstitials: late caching data is dropped, with a debug counter
        // recording the skip.
        if (mediation.isDartUnitsComputed()) {
            try {
                Track.trackCounter("ad_tracking_debug", "multiple_banners", "dart_units_already_computed", "", "", "", "", "", "");
            } catch (Exception e) {
                Analytics.logException(e);
            }
            return;
        }
        _maxMediationBannerHandler.getMaxMediationMultipleBanners().setMultipleBannersCachingData(call);
    }

    private void setRewardedVideoPriceFloorCPM(final MethodCall call) {
        MaxMediationRewardedVideos.maxRVObj.setRewardedVideoPriceFloorCPM(call);
    }

    /**
     * Checks and provides max network specific details to be attached in the AdUnit object
     *
     * @param maxAd - ad info received in callback from max
     * @param adUnit - reference to the AdUnit model object
     */
    private void updateAdUnitDataForMaxAd(MaxAd maxAd, AdUnit adUnit) {
        // Copies MAX network details onto the AdUnit. Null creative ids or a null waterfall leave
        // the AdUnit's earlier values as they were.
        adUnit.setNetworkServed(maxAd.getNetworkName());
        adUnit.setNetworkPlacement(maxAd.getNetworkPlacement());

        if (maxAd.getCreativeId() != null) {
            adUnit.setCreativeId(maxAd.getCreativeId());
        }

        if (maxAd.getAdReviewCreativeId() != null) {
            adUnit.setAdReviewCreativeId(maxAd.getAdReviewCreativeId());
        }

        if (maxAd.getWaterfall() != null) {
            adUnit.setWaterFallName(maxAd.getWaterfall().getName());
        }

    }

    /**
     * Banner Interface methods
     */
    @Override
    public void addBannerToFlutterView(Activity curActivity) {
        _maxMediationBannerHandler.addBannerToFlutterView(curActivity);
    }

    @Override
    public String appendAppOpenCachingAdUnitNames(String colonSeparatedAdUnitNames) {
        String appendedAdUnitNames = "";
        // With multiple app-open caching on, the generic APP_OPEN name is replaced by the
        // initialized app-open unit names, so the list names real units.
        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
            colonSeparatedAdUnitNames = colonSeparatedAdUnitNames.replace("APP_OPEN", _maxMediationAppOpenController.getInitializedAdUnitNames(":"));
        }

        // check and append interstitial ad units if it compare switch is on
        AppOpenController itHandler = mediation.getMediationAoHandler();
        // With backfill on, an app-open unit that is already available means no interstitial units
        // are appended.
        if (itHandler.getIsAppOpenBackfillSwitchEnabled() && getNumberOfAdUnitsAvailable(colonSeparatedAdUnitNames) > 0) {
            // with backfill on, don't append interstitial units if an app open ad unit is already available
            return colonSeparatedAdUnitNames;
        }

        // Interstitial units, plus RV_BACKFILL when VI is enabled, are collected when the
        // interstitial compare switch or the backfill switch is on.
        if (itHandler.getIsItCompareSwitchOnForAppOpen() || itHandler.getIsAppOpenBackfillSwitchEnabled()) {
            appendedAdUnitNames += _maxMediationInterstitialHandler.getInitializedAdUnitNames(":");

            if (Mediation.getInstance().getFeatureController().getAdsSdk().isViEnabled()) {
                appendedAdUnitNames += ":RV_BACKFILL";
            }

            // If backfill is on, only append if at least two of these ad units are available
            if (itHandler.getIsAppOpenBackfillSwitchEnabled() && getNumberOfAdUnitsAvailable(appendedAdUnitNames) < 2) {
                appendedAdUnitNames = "";
            }
        }

        // append the collected interstitial ad units
        if (!appendedAdUnitNames.isEmpty()) {
            // The colon keeps the joined list splittable by getNumberOfAdUnitsAvailable and the
            // callers.
            colonSeparatedAdUnitNames += ":" + appendedAdUnitNames;
        }

        Log.d("DTC", "mediation log: max: appOpen: appendAppOpenCachingPlacements final colonSeparatedAdUnitNames " + colonSeparatedAdUnitNames);
        return colonSeparatedAdUnitNames;
    }

    @Override
    public String appendItCachingAdUnitNames() {
        // Starts from the initialized interstitial names. Rewarded names are added depending on
        // which interstitial caching mode is active for the user.
        StringBuilder colonSeparatedAdUnitNames = new StringBuilder(_maxMediationInterstitialHandler.getInitializedAdUnitNames(":"));
        String rvAdUnitName = _maxMediationRewardedVideoHandler.getInitializedAdUnitNames(":");
        String[] rvAdUnitNames = rvAdUnitName.split(":");

        // With multiple-interstitial caching, RV_BACKFILL needs both the rvb switch and VI
        // enabled, and rewarded units need the rv switch.
        if (_maxMediationInterstitialHandler.isCachingMultipleInterstitialsOn()) {
            if (_maxMediationInterstitialHandler.getRvbSwitch()) {
                final AdsSdk adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();
                if (adsSdk.isViEnabled()) {
                    colonSeparatedAdUnitNames.append(":RV_BACKFILL");
                }
            }

            //check and append rewarded video ad units if it compare switch is on
            if (_maxMediationInterstitialHandler.getRvSwitch()) {

                boolean shouldCompareRvCpm = false;
                // The CPM filter applies only when no interstitial is loaded and the handler asks
                // for the comparison. Otherwise every rewarded unit is appended.
                if (Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits() == 0 && _maxMediationInterstitialHandler.shouldCompareCpmToAppendRv()) {
                    shouldCompareRvCpm = true;
                }

                for (String rvAdUnit : rvAdUnitNames) {
                    double rvCPM = 0;
                    if (getAdUnitForAdUnitName(rvAdUnit) != null) {
                        rvCPM = getAdUnitForAdUnitName(rvAdUnit).getCpm();
                    }
                    // add rv units if cpm compare is off, or if rv cpm with multiplier is greater than IT cpm floor
                    if (!shouldCompareRvCpm || (rvCPM * mediation.getMediationItHandler().getRvMultiplierValue() > _maxMediationInterstitialHandler.getCpmFloor())) {
                        colonSeparatedAdUnitNames.append(":").append(rvAdUnit);
                    }
                }

                // This second pass only logs each unit's CPM, floor and multiplier for the filter
                // above; it does not change the list.
                if (shouldCompareRvCpm) {
                    for (String rvAdUnit : rvAdUnitNames) {
                        double rvCPM = getAdUnitForAdUnitName(rvAdUnit) != null ? getAdUnitForAdUnitName(rvAdUnit).getCpm() : 0.0;
                        Log.d("DTC", "mediation log: max: multiple interstitials V3: RvinITMinFloorCheck [" + "ITfloor: " + _maxMediationInterstitialHandler.getCpmFloor() + ", " + rvAdUnit + ", " + rvCPM + ", " + "Multiplier: " + mediation.getMediationItHandler().getRvMultiplierValue() + " ]");
                    }
                }
            }
        } else if (Mediation.getInstance().getMediationItHandler().isItCachingV1EnabledForUser()) {
            // dynamic dar configuration
            // on/off a rv from being appended in IT caching
            if (mediation.getMediationItHandler().getRvAsItV1Enabled()) {
                for (String rvAdUnit : rvAdUnitNames) {
                    colonSeparatedAdUnitNames.append(":").append(rvAdUnit);
                }
            }

            // on/off rv backfill from being appended in IT caching
            if (mediation.getMediationItHandler().getRvbAsItV1Enabled()) {
                final AdsSdk adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();
                if (adsSdk.isViEnabled()) {
                    colonSeparatedAdUnitNames.append(":RV_BACKFILL");
                }
            }
        }

        return colonSeparatedAdUnitNames.toString();
    }

    @Override
    public String appendRvCachingAdUnitNames(String colonSeparatedAdUnitNames) {
        final AdsSdk adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();
        // With multiple rewarded V2 caching, RV_BACKFILL (if VI is enabled) and then the
        // initialized interstitial names are appended. A colon is added only when the input is
        // non-empty, so "video_1" becomes "video_1:RV_BACKFILL:" followed by the interstitial
        // names, while an empty input starts with RV_BACKFILL.
        if (adsSdk.isCachingMultipleRewardedV2On()) {
            List<String> adUnitsToAppend = new ArrayList<>();
            if (adsSdk.isViEnabled()) {
                adUnitsToAppend.add("RV_BACKFILL");
            }

            String interstitialAdUnitsToAppend =
                    _maxMediationInterstitialHandler.getInitializedAdUnitNames(":");

            if (interstitialAdUnitsToAppend != null && !interstitialAdUnitsToAppend.isEmpty()) {
                adUnitsToAppend.add(interstitialAdUnitsToAppend);
            }

            if (!adUnitsToAppend.isEmpty()) {
                if (!colonSeparatedAdUnitNames.isEmpty()) {
                    colonSeparatedAdUnitNames += ":";
                }
                colonSeparatedAdUnitNames += String.join(":", adUnitsToAppend);
            }
        } else {
            // append interstitial units with rv units for rv a/b testing
            if (mediation.getMediationRvHandler().isRvCachingEnabledForUser()) {
                // Without V2, the interstitial handler builds the combined list for users in
                // rewarded caching.
                colonSeparatedAdUnitNames =
                        _maxMediationInterstitialHandler.getInterstitialInclusionAdUnitNames(colonSeparatedAdUnitNames);
            }
        }

        return colonSeparatedAdUnitNames;
    }

    @Override
    public String appendScreenTransitionAdUnitNames(String colonSeparatedAdUnitNames) {
        // The APP_OPEN placeholder is replaced exactly as in the app-open list. Unlike that list,
        // no backfill availability rule applies here: interstitials and RV_BACKFILL are appended
        // whenever the screen transition compare switch is on.
        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
            colonSeparatedAdUnitNames = colonSeparatedAdUnitNames.replace("APP_OPEN", _maxMediationAppOpenController.getInitializedAdUnitNames(":"));
        }

        // check and append interstitial ad units if it compare switch is on
        String itAdUnitsToAppend = "";
        if (mediation.getMediationStaHandler().getItCompareSwitch()) {
            itAdUnitsToAppend += _maxMediationInterstitialHandler.getInitializedAdUnitNames(":");

            if (Mediation.getInstance().getFeatureController().getAdsSdk().isViEnabled()) {
                itAdUnitsToAppend += ":RV_BACKFILL";
            }
        }

        // If itAdUnitsToAppend is not empty, then adding it to the list
        if (!itAdUnitsToAppend.isEmpty()) {
            colonSeparatedAdUnitNames += ":" + itAdUnitsToAppend;
        }

        Log.d("DTC", "mediation log: max: sta: appendScreenTransitionAdUnitNames colonSeparatedAdUnitNames based on compare switch " + colonSeparatedAdUnitNames);
        return colonSeparatedAdUnitNames;
    }

    public void apsNetworkInit() {
        // APS starts only after session data, computed Dart units and MAX init. It is called from
        // both checkAndInitAdUnits and updateSessionDataReceivedFromDart, so whichever happens
        // last starts it.
        if (mediation.getIsSessionDataReceived() && mediation.isDartUnitsComputed() && maxInitComplete) {
            maxMediationAPS.init(mediation.getMActivity());
        }
    }

    /**
     * Inits ad units once, after dart units are computed, MAX init is complete and consent is checked (or the game privacy policy status allows it)
     */
    @Override
    public void checkAndInitAdUnits() {
        // Reached from the SDK init callback, the consent methods and the Dart unit computation,
        // so it must tolerate calls before all conditions hold; those calls simply do nothing.
        Log.d("DTC", "mediation log: max: checkAndInitAdUnits " + mediation.isDartUnitsComputed() + " " + maxInitComplete + " " + consentChecked);
        if (mediation.isDartUnitsComputed() && maxInitComplete && (consentChecked || AdsGameSpecific.getGamePrivacyPolicyStatus()) && !adUnitsInitDone) {
            // The flag is set before any work, so a call made while this body runs cannot init the
            // ad units a second time.
            adUnitsInitDone = true;
            apsNetworkInit();
            checkAndLoadCustomAdapterConfig();
            // Variant-dependent features are set up before the handlers load, after APS and the
            // custom adapter config.
            mediation.getFeatureController().initVariantDependentFeatures(false);

            Activity mActivity = mediation.getMActivity();
            // The banner, rewarded and interstitial handler init runs on the UI thread. The
            // app-open init, the init callback to the game and the session start tracking run on
            // the calling thread, so they may happen before the UI-thread work.
            mActivity.runOnUiThread(() -> {
                _maxMediationBannerHandler.checkAndInitAdUnits();
                _maxMediationRewardedVideoHandler.init();
                _maxMediationInterstitialHandler.init();
            });
            checkAndInitAppOpenAds();

            AdsGameSpecific.handleMediationInitCallback();

            Mediation.getInstance().getDecisionMaker().sendSessionStartUnifiedTracking();
        }
    }

    @Override
    public void checkAndInitAppOpenAds() {
        // App-open units are needed when the user is in the app-open experiment or eligible for
        // screen transition ads, since screen transitions can show app-open units.
        if (!mediation.getMediationAoHandler().getAppOpenExpEligible() && !Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility()) {
            return;
        }

        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
            _maxMediationAppOpenController.init();
        } else {
            MaxMediationAppOpen.maxAppOpenObj.checkAndInitAppOpenAdUnit();
        }
    }

    public void checkAndInitMaxBasedOnSelectiveInitStatus() {
        // Selective init defers MAX start-up until consent is known. Passing true to init skips
        // init's own CMP check, because consent has already been checked here.
        boolean doInitMax = _maxFeatureController.getSelectiveInitInstance().getSelectiveInitFeatureEligibility() && consentChecked;

        if (doInitMax) {
            init(true);
        }
    }

    public void checkAndLoad(final AdUnit adUnit, String source) {
        // Mediation ad types used in this file: 1 interstitial, 2 banner, 3 rewarded, 4 app open.
        // Banners and unknown types are not reloaded here.
        switch (adUnit.getMediationAdType()) {
            case 1:
                _maxMediationInterstitialHandler.checkAndLoad(adUnit, source);
                break;
            case 3:
                _maxMediationRewardedVideoHandler.checkAndLoad(adUnit, source);
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.load(adUnit.getAdUnitId(), source);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.checkAndLoad(adUnit, source);
                }
                break;
        }
    }

    public void checkAndReload() {
        Log.d("DTC", "mediation log: debug checkAndReload: " + _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().isReloadEnabled());
        // Reloads low-CPM cached interstitial and rewarded units after an interstitial is hidden,
        // when the V3 controller allows it. The threshold is recalculated before the units are
        // compared against it.
        if (_maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().isReloadEnabled()) {
            _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().updateReloadThreshold();

            Map<String, AdUnit> itAdUnitMap = Mediation.getInstance().getDecisionMaker().getAdUnitsByName(1);
            List<String> adUnitNames = new ArrayList<>(itAdUnitMap.keySet());

            try {
                // Sorting by ascending CPM makes the cheapest units use up the reload budget
                // first. Names with no AdUnit sort as CPM 0, and a sort failure is logged, leaving
                // the map's order.
                adUnitNames.sort((o1, o2) -> {
                    double cpm1 = (getAdUnitForAdUnitName(o1) != null) ? getAdUnitForAdUnitName(o1).getCpm() : 0;
                    double cpm2 = (getAdUnitForAdUnitName(o2) != null) ? getAdUnitForAdUnitName(o2).getCpm() : 0;
                    return Double.compare(cpm1, cpm2);
                });
            } catch (Exception e) {
                Analytics.logException(e);
            }

            Log.d("DTC", "mediation log: checkAndReload: " + adUnitNames);

            List<String> reloadAdUnits = _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().getReloadAdUnits();
            int adUnitCount = _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().getReloadAdUnitCount();
            double reloadITCpmThreshold = _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().getReloadItCpmThreshold();
            double reloadRVCpmThreshold = _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().getReloadRvCpmThreshold();
            Log.d("DTC", "mediation log: debug: checkAndReload: " + adUnitCount + " - " + reloadAdUnits);
            for (String adUnitName : adUnitNames) {
                // Only units on the V3 reload list that are loaded are considered; unloaded ones
                // skip the budget check entirely through continue.
                if (reloadAdUnits.contains(adUnitName)) {
                    AdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
                    if (!adUnit.getLoaded()) {
                        continue;
                    }

                    // Interstitial names are matched in lower case. Each counts against the
                    // budget, but it is destroyed and reloaded only after the threshold is
                    // calculated and only when its CPM is below it, e.g. CPM 1.2 against threshold
                    // 2.0 is reloaded with status success.
                    if (adUnitName.contains("INTERSTITIAL".toLowerCase())) {
                        adUnitCount--;

                        if (_maxMediationInterstitialHandler.getIsInterstitialReloadThresholdCalculated()) {
                            Log.d("DTC", "mediation log: debug: checkAndReload: name:" + adUnitName + " cpm:" + adUnit.getCpm() + " threshold:" + reloadITCpmThreshold);
                            String status = "fail";
                            double cpm = adUnit.getCpm();
                            if (cpm < reloadITCpmThreshold) {
                                Log.d("DTC", "mediation log: debug: checkAndReload: reloading " + adUnitName);
                                Mediation.getInstance().getUnifiedTracking().destroyTracking(adUnit, "itCachingV3", "IT_THRESHOLD_HIGHER", 1);
                                _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().reload(adUnit, "IT_THRESHOLD_HIGHER");
                                status = "success";
                            }
                            String trackingValue = cpm + "@" + reloadITCpmThreshold;
                            String trackingValue2 = adUnit.getAdUnitId() + "@" + adUnit.getName();
                            sendAdTracking("multiple_interstitials", "ad_destroy", status, "ad_shown", trackingValue, trackingValue2);
                        }
                    } else if (adUnitName.toLowerCase().contains("VIDEO".toLowerCase()) && _maxMediationInterstitialHandler.getRvSwitch()) {
                        final AdsSdk adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();
                        // Without rewarded V2 caching, rewarded units are skipped when the first
                        // rewarded V2 name is in the interstitial list.
                        if (!adsSdk.isCachingMultipleRewardedV2On() && adUnitNames.contains(adsSdk.getCachingMultipleRewardedV2Obj().getFirstRvName())) {
                            continue;
                        }
                        adUnitCount--;
                        // Same rule as interstitials, using the rewarded threshold and the
                        // rewarded handler's reload.
                        if (_maxMediationInterstitialHandler.getIsRewardedVideoReloadThresholdCalculated()) {
                            Log.d("DTC", "mediation log: debug: checkAndReload: name:" + adUnitName + " cpm:" + adUnit.getCpm() + " threshold:" + reloadRVCpmThreshold);
                            String status = "fail";
                            double cpm = adUnit.getCpm();
                            if (cpm < reloadRVCpmThreshold) {
                                Log.d("DTC", "mediation log: debug: checkAndReload: reloading " + adUnitName);
                                Mediation.getInstance().getUnifiedTracking().destroyTracking(adUnit, "itCachingV3", "RV_THRESHOLD_HIGHER", 1);
                                _maxMediationRewardedVideoHandler.reload(adUnit, "RV_THRESHOLD_HIGHER");
                                status = "success";
                            }
                            String trackingValue = cpm + "@" + reloadRVCpmThreshold;
                            String trackingValue2 = adUnit.getAdUnitId() + "@" + adUnit.getName();
                            sendAdTracking("multiple_interstitials", "ad_destroy", status, "ad_shown", trackingValue, trackingValue2);
                        }
                    }
                }

                // With the destroy-and-reload switch on, the loop stops once the budget reaches 0;
                // with it off, it stops only below 0, which allows one more unit. For example, a
                // budget of 2 covers two counted units with the switch on and three with it off.
                if (_maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().getDestroyAndReloadFixSwitch()) {
                    if (adUnitCount <= 0)
                    {
                        Log.d("DTC", "mediation log: debug: checkAndReload: reloading count exhausted");
                        break;
                    }
                } else {
                    if (adUnitCount < 0) {
                        Log.d("DTC", "mediation log: debug: checkAndReload: reloading count exhausted");
                        break;
                    }
                }
            }
        }
    }

    public boolean checkAndVerifyAdUnitBasedOnSelectiveInit(String adUnitName) {
        return _maxFeatureController.getSelectiveInitInstance().checkAndVerifyAdUnit(adUnitName);
    }

    /**
     * Builds the app-open view_cpm tracking: the best interstitial CPM against all available
     * app-open CPMs, the network with six-decimal US-format revenue, and the unit and waterfall.
     * Units used as a screen transition (currentlyUsedAs 7) are tagged as such.
     */
    public void fireAoViewCpmTracking(final MaxAd maxAd) {
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null)
            return;

        final String track_g = getMaxITCpm() + "@" +
                _maxMediationAppOpenController.getAllAppOpenAvailableCpm();

        String track_o = maxAd.getNetworkName() + "@";
        try {
            // Locale.US keeps the decimal point a dot whatever the device locale, so the tracked
            // revenue always parses the same way.
            Formatter fmt = new Formatter(Locale.US);
            fmt.format("%.6f", maxAd.getRevenue());
            track_o += fmt.toString();
            fmt.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        String track_s = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";
        if (maxAd.getWaterfall() != null) {
            track_s += maxAd.getWaterfall().getName();
        }

        if (adUnit.getCurrentlyUsedAs() == 7) {
            track_s += "@screen_transition";
        }

        // The same values are sent twice: once tied to the ad unit and once as a plain app_open
        // counter with the current screen.
        sendAdTrackingWithAdUnitId(adUnit, "view_cpm", track_g, track_o, track_s);

        sendAdTracking("app_open", "view_cpm", Mediation.getInstance().getScreen(), track_g, track_o, track_s);
    }

    public void fireItViewCpmTracking(final MaxAd maxAd) {
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null)
            return;

        // The shown unit has already been consumed, so a unit whose psAdType is 1 is added back to
        // the loaded count to reflect the state before the show.
        int loadedAdUnits = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits();

        if (adUnit.getPsAdType() == Mediation.PS_AD_TYPE_INTERSTITIAL) {
            loadedAdUnits++;
        }
        String track_g = loadedAdUnits + "@" +
                _maxMediationInterstitialHandler.getNumberOfAdUnitsInitialised() +
                "@";

        AdUnit adUnit1 = getAdUnitForAdUnitName("VIDEO_1");
        AdUnit adUnit2 = getAdUnitForAdUnitName("VIDEO_2");

        String track_o = "" + maxAd.getRevenue();

        String track_s = adUnit.getAdUnitId() + "@" + adUnit.getName();
        String track_r;

        String track_4_cpm = "";
        String track_5_cpm = "";
        // Rewarded CPMs for the tracking: a loaded unit reports its stored CPM. A unit that was
        // just shown (matching the placement) reports revenue times 1000, since MAX revenue is per
        // impression; e.g. 0.004 becomes 4.000000.
        if (adUnit1 != null) {
            if (adUnit1.getLoaded()) {
                track_4_cpm = String.format(Locale.US, "%.6f", adUnit1.getCpm());
            } else if (adUnit1.getName().equals(maxAd.getPlacement())) {
                track_4_cpm = String.format(Locale.US, "%.6f", (maxAd.getRevenue()) * 1000);
            }
        }

        if (adUnit2 != null) {
            if (adUnit2.getLoaded()) {
                track_5_cpm = String.format(Locale.US, "%.6f", adUnit2.getCpm());
            } else if (adUnit2.getName().equals(maxAd.getPlacement())) {
                track_5_cpm = String.format(Locale.US, "%.6f", (maxAd.getRevenue()) * 1000);
            }
        }

        InterstitialController controller = Mediation.getInstance().getMediationItHandler();
        // V3 users also get the switches, per-unit CPM data, ceiling and floor with whether each
        // is active (ceil not 0.0 or 1000.0, floor not 0.0 with the floor switch on), and dynamic
        // bid data. V2 users get backfill availability, the rewarded CPMs, the view count and all
        // units' CPMs. Other users send an empty track_r.
        if (controller.isItCachingV3EnabledForUser()) {
            track_g += controller.getRvbSwitchForItCachingV2OrV3() + "@" + controller.getRvSwitchForItCachingV2OrV3();

            track_r = _maxMediationInterstitialHandler.getMaxMediationInterstitialsControllerV3().getAbbrAdUnitNamesToCpmData(maxAd) + "@RV1-" + track_4_cpm + "@RV2-" + track_5_cpm;
            track_o += "@" + adUnit.getCpmCeil() + "@" + (!adUnit.getCpmCeil().equals("0.0") && !adUnit.getCpmCeil().equals("1000.0"));
            track_o += "@" + adUnit.getCpmFloor() + "@" + (!adUnit.getCpmFloor().equals("0.0") && _maxMediationInterstitialHandler.getFloorSwitch());
            track_o += "@" + adUnit.getDynamicBidTrackingDataForIT();
        } else if (controller.isItCachingV2EnabledForUser()) {
            track_g += _maxMediationInterstitialHandler.isRvBackFillAdUnitAvailable();
            track_r = "" + (adUnit1 == null ? 0.0 : adUnit1.getCpm()) + "@" + (adUnit2 == null ? 0.0 : adUnit2.getCpm());
            track_r += "@" + adUnit.getViewCount();

            track_s += "@" + _maxMediationInterstitialHandler.getCPMDataForAllAdUnits(maxAd);
        } else {
            track_r = "";
        }

        // Mid-puzzle shows are tagged mid_interstitial. Otherwise screen transition shows are
        // tagged screen_transition, and everything else is tagged interstitial.
        if (!adUnit.isInterstitialShownAsMidPuzzleAd() && !adUnit.isRvBackFillShownAsMidPuzzleAd() && !adUnit.isRvShownAsMidPuzzleAd()) {
            //appOpenAd shown as screen transition
            if (adUnit.isAppOpenShownAsScreenTransitionAd() || adUnit.isInterstitialShownAsScreenTransitionAd() || adUnit.isRvBackFillShownAsScreenTransitionAd()) {
                track_s += "@screen_transition";
            } else {
                track_s += "@interstitial";
            }
        } else {
            track_s += "@mid_interstitial";
        }

        // A final flag, 1 or 0, records whether a rewarded ad was not shown because of a force
        // close in the mid-puzzle flow.
        track_s += "@" + (mediation.getMediationMidPuzzleHandler().isRvNotShownDueToForceClose() ? "1" : "0");

        sendAdTracking("multiple_interstitials", "view_cpm", track_g, track_r, track_o, track_s);
    }

    public String getAbbreviationFromAdUnitName(String adUnitName) {
        // Works on the lower-cased name: "interstitial_2" becomes "IT2", "interstitial" becomes
        // "IT", "video_1" becomes "RV1", and "rv_backfill" becomes "VI". Any other name, including
        // "video" without an underscore, is returned lower-cased as is.
        String key = adUnitName.toLowerCase();
        if (key.contains("INTERSTITIAL".toLowerCase() + "_")) {
            key = key.replace("INTERSTITIAL".toLowerCase() + "_", "IT");
        } else if (key.contains("INTERSTITIAL".toLowerCase())) {
            key = key.replace("INTERSTITIAL".toLowerCase(), "IT");
        } else if (key.contains("VIDEO".toLowerCase() + "_")) {
            key = key.replace("VIDEO".toLowerCase() + "_", "RV");
        } else if (key.equals("RV_BACKFILL".toLowerCase())) {
            key = "VI";
        }

        return key;
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        return Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(adUnitId);
    }

    /**
     * Gets the AdUnit for the ad unit name provided, mapping the generic app open, interstitial and banner names to their first cached ad unit when caching is on
     *
     * @param adUnitName - name of the ad unit for which the AdUnit model needs to be returned
     */
    @Override
    public AdUnit getAdUnitForAdUnitName(String adUnitName) {
        // Under caching, the generic names map to a concrete unit: APP_OPEN to the first app-open
        // name, INTERSTITIAL to the first interstitial name, and BANNER to "banner_0". Other names
        // pass through unchanged to the decision maker lookup, which may return null.
        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn() && adUnitName.equals("APP_OPEN")) {
            adUnitName = _maxMediationAppOpenController.getFirstAppOpenName();
        }

        if (_maxMediationInterstitialHandler.isCachingMultipleInterstitialsOn() && adUnitName.equals("INTERSTITIAL")) {
            adUnitName = Mediation.getInstance().getInterstitialAdModel().getFirstInterstitialName();
        }

        if (_maxMediationBannerHandler.isMultipleBannerCachingOn() && adUnitName.equals("BANNER")) {
            adUnitName = "BANNER".toLowerCase() + "_0";
        }

        return Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(adUnitName);
    }

    public boolean getAdUnitsComputed() {
        return updateAdUnitsReceived;
    }

    @Override
    public int[] getAdUnitsLoadedForAllAdTypes() {
        // Slots: 0 banner, 1 interstitial, 2 rewarded, 3 app open.
        int[] numberOfAdUnitsLoadedForAdTypes = new int[4];

        //initialize array with number of ad units in each category
        // banner, interstitial, rewarded video, app open
        numberOfAdUnitsLoadedForAdTypes[0] = 0;
        numberOfAdUnitsLoadedForAdTypes[1] = 0;
        numberOfAdUnitsLoadedForAdTypes[2] = 0;
        numberOfAdUnitsLoadedForAdTypes[3] = 0;

        String[] interstitialAdUnitNames = {"INTERSTITIAL", "RV_BACKFILL"};
        String[] videoAdUnitNames = {"VIDEO_1", "VIDEO_2", "VIDEO_3"};
        int i;

        //for banner, just return the active number of adUnits
        numberOfAdUnitsLoadedForAdTypes[0] = _maxMediationBannerHandler.getNumberOfLoadedAdUnits();

        //for mla, check if caching is on, if yes return count, else check first ad unit name only
        if (_maxMediationInterstitialHandler.isCachingMultipleInterstitialsOn()) {
            numberOfAdUnitsLoadedForAdTypes[1] = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits();
        } else {
            // Without interstitial caching, INTERSTITIAL and RV_BACKFILL each add one when
            // available, so the slot ranges from 0 to 2.
            for (i = 0; i < interstitialAdUnitNames.length; i++) {
                if (isAdUnitAvailable(interstitialAdUnitNames[i])) {
                    numberOfAdUnitsLoadedForAdTypes[1] += 1;
                }
            }
        }

        //for tangent phase, check directly in adUnit list
        for (i = 0; i < videoAdUnitNames.length; i++) {
            if (isAdUnitAvailable(videoAdUnitNames[i])) {
                numberOfAdUnitsLoadedForAdTypes[2] += 1;
            }
        }

        // for appOpen, check if caching is enabled or not
        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
            numberOfAdUnitsLoadedForAdTypes[3] = _maxMediationAppOpenController.getNumberOfLoadedAdUnits();
        } else {
            numberOfAdUnitsLoadedForAdTypes[3] = isAdUnitAvailable("APP_OPEN") ? 1 : 0;
        }

        return numberOfAdUnitsLoadedForAdTypes;
    }

    /**
     * Returns int value for the active variant of Banner
     */
    public int getBannerVariant() {
        return bannerVariant;
    }

    public boolean getBids(String adUnit) {
        // Requests bids for the named unit: type 1 goes to the interstitial handler, type 4 loads
        // app open with source "view", and any other type is treated as rewarded. The named unit
        // must exist.
        AdUnit maxAdUnitObj = getAdUnitForAdUnitName(adUnit);

        if (maxAdUnitObj.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_INTERSTITIAL) {
            return _maxMediationInterstitialHandler.getBids(maxAdUnitObj.getAdUnitId(), maxAdUnitObj.getPsAdType());
        } else if (maxAdUnitObj.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_APP_OPEN) {
            if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                return _maxMediationAppOpenController.load(maxAdUnitObj.getAdUnitId(), "view");
            } else {
                return MaxMediationAppOpen.maxAppOpenObj.getBids(maxAdUnitObj.getPsAdType(), "view");
            }
        } else {
            return _maxMediationRewardedVideoHandler.getBids(maxAdUnitObj, "view");
        }
    }

    public boolean getConsentStatus() {
        return isConsentGranted;
    }

    public CustomAdUnitInit getCustomAdUnitInitInstance() {
        return _customAdUnitInit;
    }

    /**
     * With app-open caching, the controller's default names are used; otherwise the single generic
     * APP_OPEN name.
     */
    public String getDefaultAppOpenAdUnitNames() {
        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
            return _maxMediationAppOpenController.getDefaultAppOpenAdUnitNames();
        }

        return "APP_OPEN";
    }

    /**
     * Returns int value for the active variant of Interstitial
     */
    public int getInterstitialVariant() {
        return interstitialVariant;
    }

    // Method to get the load count for a specific ad unit
    @Override
    public int getLoadCountForAdUnit(String adUnitId) {
        // Returns 0 for ids never loaded or already reset; errors are logged and also give 0.
        try {
            Integer loadCount = ecaAdUnitLoadCount.get(adUnitId);
            return loadCount != null ? loadCount : 0;
        } catch (Exception e) {
            Analytics.logException(new Exception("mediation log: max: customAdapter: getLoadCountForAdUnit: error: " + e));
        }
        return 0;
    }

    public MaxFeatureController getMaxFeatureControllerInstance() {
        return _maxFeatureController;
    }

    public double getMaxITCpm() {
        // The best interstitial-side CPM: the larger of the highest loaded interstitial CPM and
        // the RV backfill CPM, which counts as 0 when there is no backfill unit.
        double rvBackfillCpm = 0;
        if (MaxAds.getInstance().getAdUnitForAdUnitName("RV_BACKFILL") != null) {
            rvBackfillCpm = MaxAds.getInstance().getAdUnitForAdUnitName("RV_BACKFILL").getCpm();
        }
        double itCPM = Mediation.getInstance().getInterstitialAdModel().getMaxLoadedCpmForInterstitial();
        return Math.max(itCPM, rvBackfillCpm);
    }

    /**
     * Returns Boolean value for the init complete status of MAX
     */
    public boolean getMaxInitComplete() {
        return maxInitComplete;
    }

    public double getMaxLoadedCpm(boolean calculateRvWithMultiplierValue) {
        // Missing rewarded or backfill units count as CPM 0. Backfill joins the interstitial
        // maximum only when the rvb switch is on.
        double mediationItMaxCPM = Mediation.getInstance().getInterstitialAdModel().getMaxLoadedCpmForInterstitial();
        double mediationRv1MaxCPM = 0, mediationRv2MaxCPM = 0, mediationRvBackfillMaxCPM = 0;
        if (getAdUnitForAdUnitName("VIDEO_1") != null)
            mediationRv1MaxCPM = MaxAds.getInstance().getAdUnitForAdUnitName("VIDEO_1").getCpm();

        if (getAdUnitForAdUnitName("VIDEO_2") != null)
            mediationRv2MaxCPM = MaxAds.getInstance().getAdUnitForAdUnitName("VIDEO_2").getCpm();

        if (getAdUnitForAdUnitName("RV_BACKFILL") != null)
            mediationRvBackfillMaxCPM = MaxAds.getInstance().getAdUnitForAdUnitName("RV_BACKFILL").getCpm();

        boolean itcrvAllowed = getMaxMediationInterstitialHandler().getRvbSwitch();
        if (itcrvAllowed) {
            mediationItMaxCPM = Math.max(mediationItMaxCPM, mediationRvBackfillMaxCPM);
        }
        double rvCPM;
        // rvCPM holds the multiplier, or 1 when none is wanted. For example, interstitial 3,
        // backfill 5 with rvb on, RV1 2 and RV2 4 with multiplier 1.5 and the rv switch on give
        // max(5, max(3, 6)) = 6. With the rv switch off the result is 5.
        if (calculateRvWithMultiplierValue) {
            rvCPM = getMaxMediationInterstitialHandler().getRvMultiplierValue();
        } else {
            rvCPM = 1;
        }

        boolean itcvAllowed = getMaxMediationInterstitialHandler().getRvSwitch();

        if (itcvAllowed) {
            mediationRv1MaxCPM = mediationRv1MaxCPM * rvCPM;
            mediationRv2MaxCPM = mediationRv2MaxCPM * rvCPM;
            return Math.max(mediationItMaxCPM, Math.max(mediationRv1MaxCPM, mediationRv2MaxCPM));
        }

        return mediationItMaxCPM;
    }

    public MaxMediationAppOpenController getMaxMediationAppOpenController() {
        return _maxMediationAppOpenController;
    }

    public MaxMediationBannerHandler getMaxMediationBannerHandler() {
        return _maxMediationBannerHandler;
    }

    public MaxMediationInterstitialHandler getMaxMediationInterstitialHandler() {
        return _maxMediationInterstitialHandler;
    }

    public MaxMediationRewardedVideoHandler getMaxMediationRewardedVideoHandler() {
        return _maxMediationRewardedVideoHandler;
    }

    /**
     * Checks and returns number of ad units available out of the list of ad units in the colonSeparatedAdUnitNames
     *
     * @param colonSeparatedAdUnitNames - List of AdUnit names separated by colon
     */
    public int getNumberOfAdUnitsAvailable(String colonSeparatedAdUnitNames) {
        // Each colon-separated name is checked through isAdUnitAvailable; unknown or empty names
        // count as unavailable. For example, "interstitial_1:RV_BACKFILL" with only the backfill
        // loaded gives 1.
        int availableAdUnits = 0;
        for (String adUnitName : colonSeparatedAdUnitNames.split(":")) {
            if (isAdUnitAvailable(adUnitName)) {
                availableAdUnits += 1;
            }
        }

        return availableAdUnits;
    }

    public int getNumberOfAdUnitsInitialized(int mediationAdType) {
        // Rewarded always reports 3, and single app open reports 1; the other types ask their
        // handler, and unknown types give 0.
        switch (mediationAdType) {
            case 1:
                return _maxMediationInterstitialHandler.getNumberOfAdUnitsInitialised();
            case 2:
                return _maxMediationBannerHandler.getNumberOfAdUnitsInitialised();
            case 3:
                return 3;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    return _maxMediationAppOpenController.getNumberOfAdUnitsInitialised();
                } else {
                    return 1;
                }
            default:
                return 0;
        }
    }

    /**
     * Return session data for any logic calculation in unified tracking
     */
    @Override
    public JSONObject getSessionData(JSONObject paramObject) {
        // Each feature's flag and runtime are serialized as a JSON string under its own key in the
        // given object, which is filled in place and returned. If any step throws, the keys
        // already written stay and the rest are missing.
        try {
            //Experiment data - start
            JSONObject maxVariantInfo = new JSONObject();
            maxVariantInfo.put("initMaxVariantExp", AdsGameSpecific.getIsMaxSingleAdTypeExperimentEnabled());
            maxVariantInfo.put("maxVariantRuntimes", AdsGameSpecific.loadMaxSingleAdTypeRuntime());
            paramObject.put("maxVariantInfo", maxVariantInfo.toString());
            //Experiment data - end

            //Dt build data - start
            JSONObject dtBuildInfo = new JSONObject();
            dtBuildInfo.put("initDT", AdsGameSpecific.getIsDTBuildFeatureEnabled());
            dtBuildInfo.put("dtRuntimes", AdsGameSpecific.loadAdmonMaxDTBuildRuntime());
            paramObject.put("dtInfo", dtBuildInfo.toString());
            //Dt build data - end

            //Early cohort data - start
            JSONObject ecVariantInfo = new JSONObject();
            ecVariantInfo.put("initEC", AdsGameSpecific.getIsEarlyCohortFeatureEnabled());
            ecVariantInfo.put("ecRuntimes", AdsGameSpecific.loadAdmonMaxECRuntime());
            paramObject.put("ecInfo", ecVariantInfo.toString());
            //Early cohort data - end

            //Price ceil banner Feature - start
            JSONObject pcbVariantInfo = new JSONObject();
            pcbVariantInfo.put("initPCB", AdsGameSpecific.getIsPriceCeilingBannerFeatureEnabled());
            pcbVariantInfo.put("pcbRuntimes", AdsGameSpecific.loadAdmonMaxPCBRuntime());
            paramObject.put("pcbInfo", pcbVariantInfo.toString());
            //Price ceil banner Feature - end

            //Price ceil interstitial Feature - start
            JSONObject pcfitVariantInfo = new JSONObject();
            pcfitVariantInfo.put("initPCFIT", AdsGameSpecific.getIsPriceCeilingInterstitialFeatureEnabled());
            pcfitVariantInfo.put("pcfitRuntimes", AdsGameSpecific.loadAdmonMaxPCFITRuntime());
            paramObject.put("pcfitInfo", pcfitVariantInfo.toString());
            //Price ceil interstitial Feature - end

            //Price floor rewarded video Feature - start
            JSONObject pfrvVariantInfo = new JSONObject();
            pfrvVariantInfo.put("initPFRV", AdsGameSpecific.getIsPriceFloorRewardedVideoFeatureEnabled());
            pfrvVariantInfo.put("pfrvRuntimes", AdsGameSpecific.loadAdmonMaxPFRVRuntime());
            paramObject.put("pfrvInfo", pfrvVariantInfo.toString());
            //Price floor rewarded video Feature - end

            //Historical client data feature - start
            JSONObject historicalClientVariantInfo = new JSONObject();
            historicalClientVariantInfo.put("initHistoric", AdsGameSpecific.getIsHistoricalClientDataFeatureEnabled());
            paramObject.put("historicClientInfo", historicalClientVariantInfo.toString());
            //Historical client data feature - end

            //IT Caching data - start
            JSONObject itCachingVariantInfo = new JSONObject();
            itCachingVariantInfo.put("itCachingInit", AdsGameSpecific.getIsItCachingEnabled());
            itCachingVariantInfo.put("itCachingRuntime", AdsGameSpecific.loadItCachingRuntime());
            paramObject.put("itCachingInfo", itCachingVariantInfo.toString());
            //IT Caching data - end

            //RV Caching data - start
            JSONObject rvCachingVariantInfo = new JSONObject();
            rvCachingVariantInfo.put("rvCachingInit", AdsGameSpecific.getIsRvCachingEnabled());
            rvCachingVariantInfo.put("rvCachingRuntime", AdsGameSpecific.loadRvCachingRuntime());
            paramObject.put("rvCachingInfo", rvCachingVariantInfo.toString());
            //RV Caching data - end

            //Multiple banner Caching data - start
            JSONObject multipleBannersCachingVariantInfo = new JSONObject();
            multipleBannersCachingVariantInfo.put("initCachingMultipleBanners", AdsGameSpecific.getIsMultipleBannerCachingFeatureEnabled());
            multipleBannersCachingVariantInfo.put("cmbRuntimes", AdsGameSpecific.loadMultipleBannerCachingRuntime());
            paramObject.put("cmbInfo", multipleBannersCachingVariantInfo.toString());
            //Multiple banner Caching data - end

            //Multiple interstitial Caching data - start
            JSONObject multipleCachingVariantInfo = new JSONObject();
            multipleCachingVariantInfo.put("initCachingMultipleInterstitials", AdsGameSpecific.getIsCachingMultipleInterstitialFeatureEnabled());
            multipleCachingVariantInfo.put("cmitRuntimes", AdsGameSpecific.loadCachingMultipleInterstitialRuntime());
            paramObject.put("cmitInfo", multipleCachingVariantInfo.toString());
            //Multiple interstitial Caching data - end

            //Custom Ad Unit Caching data - start
            JSONObject customAdUnitVariantInfo = new JSONObject();
            customAdUnitVariantInfo.put("initCustomAdUnit", mediation.gameSpecificAdmonCallback.getIsCustomAdUnitEnabled());
            customAdUnitVariantInfo.put("customAdUnitRuntime", _customAdUnitInit.loadAdmonCustomAdUnitRuntime());
            paramObject.put("caitInfo", customAdUnitVariantInfo.toString());
            //Custom Ad Unit Caching data - end

            //ITCaching V3 data - start
            JSONObject itCachingV3VariantInfo = new JSONObject();
            itCachingV3VariantInfo.put("initITCachingV3", mediation.gameSpecificAdmonCallback.getIsITCachingV3Enabled());
            itCachingV3VariantInfo.put("itcv3Runtimes", _maxMediationInterstitialHandler.loadAdmonITCachingV3Runtime());
            paramObject.put("itcv3Info", itCachingV3VariantInfo.toString());
            //ITCachingV3 Caching data - end

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return paramObject;
    }

    /**
     * Returns int value for the active variant of Video
     */
    public int getVideoVariant() {
        return videoVariant;
    }

    @Override
    public void grantConsent(boolean fromDart) {
        Log.i("DTC", "mediation log:  max: privacy: grant consent");
        Track.trackCounter("consent", "max_mediation", "true", "", "", "", "", "", "");
        // The SDK privacy settings are updated before the local flags, so later ad loads and the
        // tracking below see consent as granted.
        AppLovinPrivacySettings.setHasUserConsent(true);
        AppLovinPrivacySettings.setDoNotSell(false);
        consentChecked = true;
        isConsentGranted = true;
        // Only Dart-originated consent is forwarded to the custom adapter controller.
        if (fromDart) {
            CustomAdapterController.getInstance().updateConsentStatus(isConsentGranted);
        }

        try {
            Track.trackCounter("consent_sdk", "max_mediation", "" + AppLovinPrivacySettings.hasUserConsent(mediation.getMActivity()), "", "", "", "", "", "");
        } catch (Exception e) {
            Analytics.logException(e);
        }

        // A failure in this debug counter is ignored so consent handling continues.
        try {
            Track.trackCounter("debug",
                    "grant",
                    mediation.gameSpecificAdmonCallback.isCMPVariantUser() + "",
                    maxInitComplete + "",
                    fromDart + "",
                    "", "", "", "");
        } catch (Exception e) {

        }

        // Native-originated consent continues start-up: MAX is started if it has not finished
        // init, otherwise the ad units are initialized. Passing true skips init's CMP check, which
        // consentChecked now satisfies anyway.
        if (!fromDart) {
            if (!maxInitComplete) {
                init(true);
            } else {
                checkAndInitAdUnits();
            }
        }
    }

    /**
     * Handles the function calls received from Dart
     */
    @Override
    public boolean handleDartCall(MethodCall call) {
        // The action name is read from argument "a"; a missing or unrecognized action makes the
        // method return false, and every listed action returns true.
        String action = call.argument("a");
        boolean validDartCall = true;
        if (action == null)
            validDartCall = false;
        else {
            switch (action) {
                case "setITCachingV3Data":
                    setITCachingV3Data(call);
                    break;
                case "setBannerCPMCeil":
                    String bannerAdUnitId = call.argument("adUnit");
                    String bannerCPMCeil = call.argument("cpmCeil");
                    String bannerCPMFloor = call.argument("cpmFloor");
                    String bannerAvgCpm = call.argument("avgCpm");

                    setBannerPriceCeilingCPM(bannerAdUnitId, bannerCPMCeil, bannerCPMFloor, bannerAvgCpm);
                    break;
                case "setRewardedVideoPriceFloor":
                    setRewardedVideoPriceFloorCPM(call);
                    break;
                case "setCachingMultipleInterstitialsData":
                    setCachingMultipleInterstitialsData(call);
                    break;
                case "setInterstitialCPMCeil":
                    setInterstitialPriceCeilingCPM(call);
                    break;
                case "newCPMCeilAfterBannerImpression":
                    newCPMCeilAfterBannerImpressionReceived(call.argument("cpmCeil"), call.argument("cpmFloor"));
                    break;
                case "setMultipleBannersCachingData":
                    setMultipleBannersCachingData(call);
                    break;
                case "setCachingMultipleInterstitialsDynamicBid":
                    setCachingMultipleInterstitialsDynamicBid(call);
                    break;
                case "setAppOpenDynamicBid":
                    setAppOpenDynamicBid(call);
                    break;
                case "updateCustomUnitsParameter":
                    this._customAdUnitInit.setCustomUnitsParameter(call);
                    break;
                default:
                    validDartCall = false;
            }
        }
        return validDartCall;
    }

    @Override
    public void handleOnLowMemoryWarning() {
        _customAdUnitInit.handleOnLowMemoryWarning();
    }

    @Override
    public boolean hideBanner() {
        // With no banner unit, the wish to hide is recorded on the handler so a banner created
        // later starts hidden. Only a unit of type 2 is hidden; anything else returns false.
        AdUnit adUnit = getAdUnitForAdUnitName("BANNER");

        if (adUnit == null) {
            _maxMediationBannerHandler.setShouldShowBanner(false);
            _maxMediationBannerHandler.setBannerShowStatusAtStart(false);
            return false;
        }
        Log.d("DTC", "mediation log: max: multiple banners: hidePlacement: " + adUnit.getJSONObject().toString());

        if (adUnit.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_BANNER) {
            return _maxMediationBannerHandler.hidePlacement();
        }

        return false;
    }

    /**
     * inits mediation
     */
    @Override
    public void init(boolean fromDartCall) {
        // The feature controller is initialized on every call, before the consent and delay
        // checks.
        _maxFeatureController.init();
        boolean cmpEligible = mediation.gameSpecificAdmonCallback.isCMPVariantUser();
        // Start-up proceeds for Dart-originated calls, non-CMP users, or CMP users whose consent
        // is known. CMP users without consent are recorded with a timestamp and stopped until a
        // consent call starts init again.
        if (fromDartCall || !cmpEligible || (cmpEligible && consentChecked)) {
            // Users eligible for delayed ad init stop here; the counter records the time of the
            // stop.
            if (mediation.gameSpecificAdmonCallback.getIsEligibleForAdsInitDelay()) {
                Track.trackCounter("debug", "delayed_ad_init", "ads_init", "stopped", "", "", "" + MediationUtil.getCurrentTimestampMs(), "", "");
                return;
            }

            // The SDK is started only once: not while init is in progress and not after it
            // completed. APS variants and memory tracking follow only when initMax actually
            // started the SDK.
            if (!maxInitComplete && !maxInitInProgress) {
                if (!initMax()) {
                    return;
                }

                maxMediationAPS.loadAdmonAPSEligibleVariants();

                TrackingHandler.getInstance().sendSessionStartMemoryTracking();
            }
        } else {
            Track.trackCounter("debug", "cmp", "ads_init", "stopped", "", "", "" + MediationUtil.getCurrentTimestampMs(), "", "");
        }
    }

    /**
     * starts initialization of ad units for mediation sdk
     */
    @Override
    public void initMediationDefault() {
        // Forcing the default flow lets initMax start MAX under selective init without computed ad
        // units, subject to consent being checked.
        selectiveInitByDefaultFlow = true;
        checkAndInitMaxBasedOnSelectiveInitStatus();
    }

    /**
     * Checks and returns TRUE if ad unit with name supplied is currently available based on its adType
     *
     * @param adUnitName - Name of the ad unit which needs to be checked as available
     */
    public boolean isAdUnitAvailable(String adUnitName) {
        boolean isAvailable = false;
        AdUnit adUnit = getAdUnitForAdUnitName(adUnitName);

        if (adUnit == null) {
            return isAvailable;
        }

        // Banners count as available as soon as the unit exists. Rewarded units are also available
        // when cross-promo ads can show. Single app open is checked by name, while the caching
        // controller checks the AdUnit.
        switch (adUnit.getMediationAdType()) {
            case 2:
                isAvailable = true;
                break;
            case 1:
                isAvailable = _maxMediationInterstitialHandler.isAdUnitAvailable(adUnit);
                break;
            case 3:
                if (_maxMediationRewardedVideoHandler.isAdUnitAvailable(adUnit) || PSXpromoAds.canShowPSXpromoAds()) {
                    isAvailable = true;
                }
                break;
            case 4:
                if (isMultipleAppOpenCachingOn()) {
                    isAvailable = _maxMediationAppOpenController.isAdUnitAvailable(adUnit);
                } else {
                    isAvailable = MaxMediationAppOpen.maxAppOpenObj.isAdUnitAvailable(adUnitName);
                }
                break;
        }

        return isAvailable;
    }

    @Override
    public boolean isAnyFullScreenAdPlaying() {
        // True when any handler reports a full-screen ad playing; the caching app-open controller
        // is consulted only while caching is on.
        return _maxMediationInterstitialHandler.isAnyFullScreenAdPlaying() || _maxMediationRewardedVideoHandler.getIsAdPlaying() || MaxMediationAppOpen.maxAppOpenObj.getIsAdPlaying() ||
                (_maxMediationAppOpenController.isCachingMultipleAppOpenOn() && _maxMediationAppOpenController.getIsAdPlaying()) ||
                MaxMediationMidPuzzleAds.getMaxMediationMidPuzzleAds().getIsPlacementPlaying() || MaxMediationScreenTransitionAds.getMaxMediationScreenTransitionAds().getIsPlacementPlaying();
    }

    public boolean isMultipleAppOpenCachingOn() {
        return _maxMediationAppOpenController.isCachingMultipleAppOpenOn();
    }

    @Override
    public int numberOfAppOpenAdUnitsLoaded() {
        // Reports 0 when neither app open nor screen transition is eligible, matching
        // checkAndInitAppOpenAds, which does not init app-open units in that case.
        if (!mediation.getMediationAoHandler().getAppOpenExpEligible() && !Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility()) {
            return 0;
        }

        if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
            return _maxMediationAppOpenController.getNumberOfLoadedAdUnits();
        } else {
            return isAdUnitAvailable("APP_OPEN") ? 1 : 0;
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("DTC", "mediation log: max: onAdClicked " + ad.getPlacement());
        // Events for ids unknown to the decision maker are ignored. The decision maker gets the
        // network details before the click is reported.
        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
            return;

        Mediation.getInstance().getDecisionMaker().updateAdInfo(adUnit.getName(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getCreativeId(), ad.getAdReviewCreativeId(), (ad.getWaterfall() == null) ? null : ad.getWaterfall().getName());
        Mediation.getInstance().getDecisionMaker().onAdClicked(1, adUnit.getName());

        Log.d("DTC", "mediation log: checking currentlyUsed: onAdClicked: " + adUnit.getPsAdType() + " " + adUnit.getCurrentlyUsedAs());
        // Routing uses currentlyUsedAs rather than the unit's own type, because a unit can be
        // shown as another type, such as a rewarded unit shown as an interstitial.
        switch (adUnit.getCurrentlyUsedAs()) {
            case 2:
                _maxMediationBannerHandler.onAdClicked(ad);
                break;
            case 1:
                _maxMediationInterstitialHandler.onAdClicked(ad);
                break;
            case 3:
                _maxMediationRewardedVideoHandler.onAdClicked(ad);
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.onAdClicked(ad);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.onAdClicked(ad);
                }
                break;
            case 5:
                MaxMediationMidPuzzleAds.getMaxMediationMidPuzzleAds().onAdClicked(ad);
                break;
            case 7:
                MaxMediationScreenTransitionAds.getMaxMediationScreenTransitionAds().onAdClicked(ad);
                break;
            default:
                break;
        }

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d("DTC", "mediation log: max: onAdCollapsed " + ad.getPlacement());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, @NonNull MaxError error) {
        Log.d("DTC", "mediation log: max: onAdDisplayFailed " + ad.getPlacement());

        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
            return;

        // The failure is recorded with the latest network details, then routed by current usage
        // like the click.
        Mediation.getInstance().getDecisionMaker().updateAdInfo(adUnit.getName(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getCreativeId(), ad.getAdReviewCreativeId(), (ad.getWaterfall() == null) ? null : ad.getWaterfall().getName());
        Mediation.getInstance().getDecisionMaker().onAdDisplayFailed(1, adUnit.getName(), error.toString());

        Log.d("DTC", "mediation log: checking currentlyUsed: onAdDisplayFailed: " + adUnit.getPsAdType() + " " + adUnit.getCurrentlyUsedAs());
        switch (adUnit.getCurrentlyUsedAs()) {
            case 2:
                _maxMediationBannerHandler.onAdDisplayFailed(ad, error);
                break;
            case 1:
                _maxMediationInterstitialHandler.onAdDisplayFailed(ad, error);
                break;
            case 3:
                _maxMediationRewardedVideoHandler.onAdDisplayFailed(ad, error);
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.onAdDisplayFailed(ad, error);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.onAdDisplayFailed(ad, error);
                }
                break;
            case 5:
                MaxMediationMidPuzzleAds.getMaxMediationMidPuzzleAds().onAdDisplayFailed(ad, error);
                break;
            case 7:
                MaxMediationScreenTransitionAds.getMaxMediationScreenTransitionAds().onAdDisplayFailed(ad, error);
                break;
            default:
                break;
        }

        // After a failed show the unit is reloaded with source "view_failed". Its usage and show
        // multiplier are then reset so the next show starts with no leftover state.
        checkAndLoad(adUnit, "view_failed");
        adUnit.resetCurrentlyUsedAs();
        adUnit.setShowMultiplier(1);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("DTC", "mediation log: max: onAdDisplayed " + ad.getPlacement() + " " + ad.getNetworkName());

        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
            return;

        Mediation.getInstance().getDecisionMaker().updateAdInfo(adUnit.getName(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getCreativeId(), ad.getAdReviewCreativeId(), (ad.getWaterfall() == null) ? null : ad.getWaterfall().getName());
        // Displayed revenue goes to the decision maker before the per-usage handler runs.
        Mediation.getInstance().getDecisionMaker().onAdDisplayed(1, adUnit.getName(), ad.getRevenue());

        switch (adUnit.getCurrentlyUsedAs()) {
            case 1:
                // Both interstitial and mid-puzzle shows update the last interstitial show time.
                mediation.getMediationItHandler().setLastInterstitialShowTime();
                _maxMediationInterstitialHandler.onAdDisplayed(ad);
                break;
            case 3:
                // Rewarded usage reports the video start before the generic displayed event.
                _maxMediationRewardedVideoHandler.onRewardedVideoStarted(ad);
                _maxMediationRewardedVideoHandler.onAdDisplayed(ad);
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.onAdDisplayed(ad);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.onAdDisplayed(ad);
                }
                break;
            case 5:
                mediation.getMediationItHandler().setLastInterstitialShowTime();
                MaxMediationMidPuzzleAds.getMaxMediationMidPuzzleAds().onAdDisplayed(ad);
                break;
            case 7:
                MaxMediationScreenTransitionAds.getMaxMediationScreenTransitionAds().onAdDisplayed(ad);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d("DTC", "mediation log: max: onAdExpanded " + ad.getPlacement());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("DTC", "mediation log: max: onAdHidden " + ad.getPlacement());

        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null) return;

        // The hide is reported to the decision maker before routing, and usage is reset afterwards
        // so the unit is free for its next show.
        Mediation.getInstance().getDecisionMaker().onAdHidden(1, adUnit.getName());

        Log.d("DTC", "mediation log: checking currentlyUsed: onAdHidden: " + adUnit.getPsAdType() + " " + adUnit.getCurrentlyUsedAs());
        switch (adUnit.getCurrentlyUsedAs()) {
            case 1:
                _maxMediationInterstitialHandler.onAdHidden(ad);
                // After an interstitial closes, cached low-CPM units may be destroyed and
                // reloaded.
                checkAndReload();
                break;
            case 3:
                // An interstitial-type unit used as rewarded has no MAX reward callback, so the
                // reward is granted here with a null reward before completion is reported.
                if (adUnit.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_INTERSTITIAL)
                    _maxMediationRewardedVideoHandler.onUserRewarded(ad, null);

                _maxMediationRewardedVideoHandler.onRewardedVideoCompleted(ad);
                _maxMediationRewardedVideoHandler.onAdHidden(ad);
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.onAdHidden(ad);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.onAdHidden(ad);
                }
                break;
            case 5:
                MaxMediationMidPuzzleAds.getMaxMediationMidPuzzleAds().onAdHidden(ad);
                break;
            case 7:
                MaxMediationScreenTransitionAds.getMaxMediationScreenTransitionAds().onAdHidden(ad);
                break;
            default:
                break;
        }

        adUnit.resetCurrentlyUsedAs();
        adUnit.setShowMultiplier(1);
    }

    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, MaxError error) {
        Log.d("DTC", "mediation log: max: onAdLoadFailed " + adUnitId + ", " + error.getMessage());

        // Latency is tracked before the lookup, so failures for ids unknown to the decision maker
        // are still recorded.
        TrackingHandler.getInstance().sendLatencyTracking(adUnitId, error);

        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Mediation.getInstance().getDecisionMaker().onAdLoadFailed(1, adUnit.getName(), error.toString());

        // Load events route by the unit's mediation ad type, not by current usage, because a load
        // belongs to the unit's own format. Custom adapter internal and external flows record the
        // request, with false marking the failure for the external flow.
        switch (adUnit.getMediationAdType()) {
            case 2:
                _maxMediationBannerHandler.onAdLoadFailed(adUnitId, error);

                // Check and send tracking for Custom Ad Unit(Banner) Ad Load Failed event
                if (CustomAdapterController.getInstance().isInternalFlowRunningForBanners())
                    CustomAdapterController.getInstance().fireRequestTrackingForInternalFlowLogic("banner", adUnitId);

                if (CustomAdapterController.getInstance().isExternalFlowRunningForBanners()) {
                    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic("banner", adUnitId, false);
                }
                break;
            case 1:
                _maxMediationInterstitialHandler.onAdLoadFailed(adUnitId, error);

                // Check and send tracking for Custom Ad Unit(Interstitial) Ad Load Failed event
                if (CustomAdapterController.getInstance().isInternalFlowRunningForInterstitial())
                    CustomAdapterController.getInstance().fireRequestTrackingForInternalFlowLogic("interstitial", adUnitId);

                if (CustomAdapterController.getInstance().isExternalFlowRunningForInterstitial()) {
                    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic("interstitial", adUnitId, false);
                }
                break;
            case 3:
                _maxMediationRewardedVideoHandler.onAdLoadFailed(adUnitId, error);

                // Check and send tracking for Custom Ad Unit(W2E) Ad Load Failed event
                if (CustomAdapterController.getInstance().isInternalFlowRunningForRewarded())
                    CustomAdapterController.getInstance().fireRequestTrackingForInternalFlowLogic("w2e", adUnitId);

                if (CustomAdapterController.getInstance().isExternalFlowRunningForRewarded()) {
                    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic("w2e", adUnitId, false);
                }

                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.onAdLoadFailed(adUnitId, error);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.onAdLoadFailed(adUnitId, error);
                }
            default:
                break;
        }

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d("DTC", "mediation log: max: onAdLoaded " + ad.getPlacement() + " " + ad.getNetworkName());
        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
            return;

        Mediation.getInstance().getDecisionMaker().updateAdInfo(adUnit.getName(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getCreativeId(), ad.getAdReviewCreativeId(), (ad.getWaterfall() == null) ? null : ad.getWaterfall().getName());

        //Send ad loaded success for counting - start
        incrementLoadCountForAdUnit(ad.getAdUnitId());
        // ECA - Send latency tracking on load success for every single ad load request
        TrackingHandler.getInstance().sendLatencyTracking(ad);
        //Send ad loaded success for counting - end
        switch (adUnit.getMediationAdType()) {
            case 2:
                _maxMediationBannerHandler.onAdLoaded(ad);

                // Check and send Ad Load Success for Custom Ad Unit(Banner) feature
                if (CustomAdapterController.getInstance().isInternalFlowRunningForBanners())
                    CustomAdapterController.getInstance().fireRequestTrackingForInternalFlowLogic("banner", ad.getAdUnitId());

                if (CustomAdapterController.getInstance().isExternalFlowRunningForBanners()) {
                    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic("banner", ad.getAdUnitId(), true);
                }
                break;
            case 1:
                _maxMediationInterstitialHandler.onAdLoaded(ad);

                // Check and send Ad Load Success for Custom Ad Unit(Interstitial) feature
                if (CustomAdapterController.getInstance().isInternalFlowRunningForInterstitial())
                    CustomAdapterController.getInstance().fireRequestTrackingForInternalFlowLogic("interstitial", ad.getAdUnitId());

                if (CustomAdapterController.getInstance().isExternalFlowRunningForInterstitial()) {
                    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic("interstitial", ad.getAdUnitId(), true);
                }
                break;
            case 3:
                _maxMediationRewardedVideoHandler.onAdLoaded(ad);

                // Check and send tracking for Custom Ad Unit(W2E) Ad Loaded event
                if (CustomAdapterController.getInstance().isInternalFlowRunningForRewarded())
                    CustomAdapterController.getInstance().fireRequestTrackingForInternalFlowLogic("w2e", ad.getAdUnitId());

                if (CustomAdapterController.getInstance().isExternalFlowRunningForRewarded()) {
                    ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic("w2e", ad.getAdUnitId(), true);
                }
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    _maxMediationAppOpenController.onAdLoaded(ad);
                } else {
                    MaxMediationAppOpen.maxAppOpenObj.onAdLoaded(ad);
                }
            default:
                break;
        }

        // The decision maker is told of the load with its revenue only after the type handler has
        // processed it.
        Mediation.getInstance().getDecisionMaker().onAdLoaded(1, adUnit.getName(), ad.getRevenue());
    }

    @Override
    public void onAdRevenuePaid(@NonNull MaxAd ad) {
        try {
            // revenuePrecise takes the ad's encrypted_cpm value when present; if reading it throws
            // or gives an empty string, the revenue as text is used instead. For the external
            // custom network, both values are replaced by the user-CPM-based revenue.
            double revenue = ad.getRevenue();
            String revenuePrecise = "";
            boolean isRevenueEncrypted = false;
            try {
                revenuePrecise = ad.getAdValue("encrypted_cpm", "");
            } catch (Exception ignored) {
            }

            if (!revenuePrecise.isEmpty()) {
                isRevenueEncrypted = false;
            } else {

                revenuePrecise = "" + ad.getRevenue();
                isRevenueEncrypted = true;
            }

            if (ad.getNetworkName().equalsIgnoreCase("ps custom network 2")) {
                revenue = getActualRevenueForCustomAdapter(ad);
                revenuePrecise = "" + revenue;
            }

            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());
            if (adUnit == null)
                return;

            Mediation.getInstance().getDecisionMaker().updateAdInfo(adUnit.getName(), ad.getNetworkName(), ad.getNetworkPlacement(), ad.getCreativeId(), ad.getAdReviewCreativeId(), (ad.getWaterfall() == null) ? null : ad.getWaterfall().getName());

            String networkServed = "";

            // For the custom networks the network actually shown is taken from the matching
            // adapter controller and then reset, so the next impression for that ad type does not
            // reuse it.
            if (ad.getNetworkName().equalsIgnoreCase("PS Custom Network"))  // check for custom network name
            {
                String adTypeName = MediationUtil.getAdTypeTrackingNameForAdUnitName(ad.getPlacement());

                networkServed = InternalCustomAdapterController.getInstance().getNetworkShown(adTypeName);

                InternalCustomAdapterController.getInstance().resetNetworkShown(adTypeName);
            }

            if (ad.getNetworkName().equalsIgnoreCase("ps custom network 2"))  // check for custom network name
            {
                String adTypeName = MediationUtil.getAdTypeTrackingNameForAdUnitName(ad.getPlacement());

                networkServed = ExternalCustomAdapterController.getInstance().getNetworkShown(adTypeName);

                ExternalCustomAdapterController.getInstance().resetNetworkShown(adTypeName);
            }

            Mediation.getInstance().getDecisionMaker().onRevenuePaid(1, adUnit.getName(), revenue, isRevenueEncrypted, revenuePrecise, networkServed, ad.getFormat().getLabel(), ad.getNetworkName());


            //total revenue sent to mintegral
            MaxMediationMintegral.returnOnAdSpendIntegration(ad, mediation.getMActivity());

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onCreativeIdGenerated(@NonNull String creativeId, MaxAd ad) {
        Log.i("DTC", "mediation log: max: onCreativeIdGenerated " + creativeId);
        // The AdUnit lookup may return null; the tracking handler receives it as is.
        TrackingHandler.getInstance().sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getAdReviewCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "onCreativeIdGenerated", ad.getRevenue() + "");
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        // Pausing marks the banner as not to be shown and tells the custom adapter controller
        // about the pause.
        _maxMediationBannerHandler.getMaxMediationMultipleBanners().setShouldShowBanner(false);
        CustomAdapterController.getInstance().onAppPause(mediation.getMActivity());
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // On resume the banner is shown again only if the multiple-banners object reports one was
        // showing.
        if (_maxMediationBannerHandler.getMaxMediationMultipleBanners().getShowingBanner())
            _maxMediationBannerHandler.getMaxMediationMultipleBanners().checkAndShowBanner(null, false);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.d("DTC", "mediation log: max: onUserRewarded " + ad.getPlacement());
        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(ad.getAdUnitId());

        //If rewarded ad is shown as interstitial, the rewarded video handler is not notified
        if (adUnit == null || !adUnit.isRewardedVideoShownAsInterstitial()) {
            _maxMediationRewardedVideoHandler.onUserRewarded(ad, reward);
        }

        if (adUnit != null)
            Mediation.getInstance().getDecisionMaker().onUserRewarded(adUnit.getName());
    }

    // Method to reset the load count for a specific ad unit
    public void resetLoadCountForAdUnit(String adUnitId) {
        try {
            // Removing the entry makes the next getLoadCountForAdUnit return 0.
            ecaAdUnitLoadCount.remove(adUnitId);
        } catch (Exception e) {
            Analytics.logException(new Exception("mediation log: max: customAdapter: resetLoadCountForAdUnit: error: " + e));
        }
    }

    @Override
    public void revokeConsent(boolean fromDart) {
        Log.i("DTC", "mediation log: max: privacy: revoke consent");
        Track.trackCounter("consent", "max_mediation", "false", "", "", "", "", "", "");
        // Mirrors grantConsent with consent off and do-not-sell on. Consent still counts as
        // checked, so start-up continues the same way after a revoke.
        AppLovinPrivacySettings.setHasUserConsent(false);
        AppLovinPrivacySettings.setDoNotSell(true);
        consentChecked = true;
        isConsentGranted = false;
        if (fromDart) {
            CustomAdapterController.getInstance().updateConsentStatus(isConsentGranted);
        }

        try {
            Track.trackCounter("consent_sdk", "max_mediation", "" + AppLovinPrivacySettings.hasUserConsent(mediation.getMActivity()), "", "", "", "", "", "");
        } catch (Exception e) {
            Analytics.logException(e);
        }

        try {
            Track.trackCounter("debug",
                    "revoke",
                    mediation.gameSpecificAdmonCallback.isCMPVariantUser() + "",
                    maxInitComplete + "",
                    fromDart + "",
                    "", "", "", "");
        } catch (Exception e) {

        }

        if (!fromDart) {
            if (!maxInitComplete) {
                init(true);
            } else {
                checkAndInitAdUnits();
            }
        }
    }

    /**
     * Sends ad_tracking_max counter tracking
     *
     * @param genus - String value representing Genus of the tracking event
     * @param species - String value representing Species of the tracking event
     * @param order - String value representing Order of the tracking event
     * @param family - String value representing Family of the tracking event
     * @param phylum - String value representing Phylum of the tracking event
     * @param specialCase - String value representing the special case field of the tracking event
     */
    public void sendAdTracking(String genus, String species, String order, String family, String phylum, String specialCase) {
        // Fills six of the counter's eight fields; the last two are always empty.
        Track.trackCounter("ad_tracking_max", genus, species, order, family, phylum, specialCase, "", "");
    }

    /**
     * Sends tracking for Custom AdUnit Init
     */
    public void sendCustomAdUnitInitTracking(String placement) {
        // Sent only for users with custom ad units enabled. Genus and species are built from the
        // active and total banner, interstitial and rewarded counts above, plus whether audio ads
        // are on.
        if (!_customAdUnitInit.getCustomAdUnitEnabledForUser()) {
            return;
        }
        Track.trackCounter("ad_tracking_max", "custom_ad_unit_init", placement, _customAdUnitInit.getTrackOrder(placement), _customAdUnitInit.getTrackFamily(placement), _customAdUnitInit.getTrackGenus(getNumBNAdUnitsActive(), getNumITAdUnitsActive(), getNumRVAdUnitsActive(), AudioAdHandler.isFeatureOnForTheUser()), _customAdUnitInit.getTrackSpecies(getTotalNumOfBNAdUnit(), getTotalNumOfITAdUnit(), getTotalNumOfRVAdUnit()), "", "");
    }

    /**
     * Sends debug tracking for an ad unit event
     *
     * @param adUnit - AdUnit for which the event is tracked
     * @param eventName - String representing the specific event which needs to be tracked
     */
    @Override
    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String eventName) {
        // A null unit means the id or name matched nothing; it is logged and no tracking is sent.
        if (adUnit == null) {
            Log.i("DTC", "mediation log: max BAD LOGIC - adUnit match failed in tracking");
            return;
        }

        Track.trackCounter("debug", adUnit.getTrackP(), eventName, mediation.getScreen(), PSUtil.isOnline() + "", adUnit.getTrackG(), adUnit.getAdUnitId(), "", ""); // track debug
    }

    //Max specific methods - start

    /**
     * Sets UID for Max
     */
    @Override
    public void setMediationUid(String uid) {
        // Used by checkAndSetUid when the SDK has no identifier yet.
        AppLovinSdk.getInstance(mediation.getMActivity()).getSettings().setUserIdentifier(uid);
    }

    /**
     * Shows the ad unit with the name provided based on its adType
     */
    public boolean showAd(String adUnit, int callbackId) {
        boolean adShowSuccess = false;
        AdUnit maxAdUnitObj = getAdUnitForAdUnitName(adUnit);

        // With no unit for the name, a BANNER request is remembered as a show-at-start wish so the
        // banner can appear once it exists; every missing unit returns false.
        if (maxAdUnitObj == null) {
            if (adUnit.equals("BANNER")) {
                _maxMediationBannerHandler.setBannerShowStatusAtStart(true);
            }
            return false;
        }

        Log.d("DTC", "mediation log: max: multiple banners: showPlacement2: " + maxAdUnitObj.getJSONObject().toString());

        Log.d("DTC", "mediation log: testing caching for adUnit: showAd called for: " + maxAdUnitObj.getAdUnitId());

        // Shows route by the unit's own mediation ad type; interstitials and single app open
        // receive the requested name, and rewarded receives the AdUnit.
        switch (maxAdUnitObj.getMediationAdType()) {
            case 2:
                adShowSuccess = _maxMediationBannerHandler.showAd();
                break;
            case 1:
                adShowSuccess = _maxMediationInterstitialHandler.showAd(adUnit);
                break;
            case 3:
                adShowSuccess = _maxMediationRewardedVideoHandler.showAd(maxAdUnitObj);
                break;
            case 4:
                if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                    adShowSuccess = _maxMediationAppOpenController.showAd(adUnit);
                } else {
                    adShowSuccess = MaxMediationAppOpen.maxAppOpenObj.showAd(adUnit);
                }
                break;
            default:
                adShowSuccess = false;
                break;
        }

        // The view request time is stamped whether or not the show worked. Non-banner units that
        // failed to show have their usage reset so callbacks are not routed by a show that never
        // happened.
        maxAdUnitObj.setLastViewRequestTime();
        if (maxAdUnitObj.getMediationAdType() != Mediation.MEDIATION_AD_TYPE_BANNER && !adShowSuccess) {
            // reset currentlyUsedAs flag if show failed
            maxAdUnitObj.resetCurrentlyUsedAs();
        }

        return adShowSuccess;
    }

    @Override
    public boolean showAnyAdUnitAvailable(String adUnitName, int callbackId) {
        // Shows only when the unit is currently available, so unavailable names return false
        // without a show attempt.
        if (isAdUnitAvailable(adUnitName)) {
            return showAd(adUnitName, callbackId);
        }

        return false;
    }

    /**
     * Shows the Mediation Debugger for MAX
     */
    @Override
    public void showMediationDebugger() {
        AppLovinSdk.getInstance(mediation.getMActivity()).showMediationDebugger();
    }

    @Override
    public void showOrHideFlutterBanner(Activity curActivity, boolean status) {
        _maxMediationBannerHandler.showOrHideFlutterBanner(curActivity, status);
    }

    public void trackMemoryForUser(AdUnit adUnit, String loadFailReason) {
        TrackingHandler.getInstance().trackMemoryForUser(adUnit, loadFailReason);
    }

    @Override
    public void updateAdUnits(String updatedAdUnits) {
        Log.d("DTC", "mediation log: max: updateAdUnits: " + updatedAdUnits);

        // Null or "{}" means no computed units. Under selective init this forces the default flow,
        // clears any stored units and tries to start MAX; otherwise nothing happens.
        if (updatedAdUnits == null || updatedAdUnits.equals("{}")) {
            if (_maxFeatureController.getSelectiveInitInstance().getSelectiveInitFeatureEligibility()) {
                selectiveInitByDefaultFlow = true;
                adUnitsComputed = "";

                checkAndInitMaxBasedOnSelectiveInitStatus();
            }

            return;
        }

        updateAdUnitsReceived = true;

        // Before MAX init finishes the units are only stored. Under selective init this may start
        // MAX with them; otherwise the init callback applies them later.
        if (!maxInitComplete) {
            adUnitsComputed = updatedAdUnits;
            checkAndInitMaxBasedOnSelectiveInitStatus();
            return;
        }

        // When selective init is enabled but this user is not eligible, the selective init data
        // and its tracking are still updated once MAX runs.
        if (mediation.gameSpecificAdmonCallback.getIsSelectiveInitFeatureEnabled() && !_maxFeatureController.getSelectiveInitInstance().getSelectiveInitFeatureEligibility()) {
            updateSelectiveInitAdUnitData(updatedAdUnits);
            _maxFeatureController.getSelectiveInitInstance().sendTracking();
        }

        try {
            JSONObject adUnitsJsonObject = new JSONObject(updatedAdUnits);

            // Three paths build or update ad units: custom ad unit users create objects and update
            // the de-init queue, limited ad type users create only the required types, and
            // everyone else updates existing units by name.
            if (_customAdUnitInit.getCustomAdUnitEnabledForUser()) {
                // Create MaxAdUnit objects for each ad unit
                _customAdUnitInit.createAdUnitObjectForEachAdType(adUnitsJsonObject);

                // update ad unit deInit queue for custom ad unit
                _customAdUnitInit.updateAdUnitDeInitQueue(adUnitsJsonObject);
            } else if (Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitEnabled()) {
                Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().createAdUnitObjectForRequiredAdType(adUnitsJsonObject);
            } else {
                HashMap<String, AdUnit> adUnits = Mediation.getInstance().getDecisionMaker().getAdUnitsByName(1);

                // Update each new ad unit and load if required
                // iterate over current ad units available
                for (String key : adUnits.keySet()) {
                    AdUnit adUnit = adUnits.get(key);
                    String fbAdUnitId;

                    // A name missing from the JSON gives an empty id, and the JSON text "null" is
                    // also skipped, so those units keep their current id.
                    if (!adUnitsJsonObject.has(key)) {
                        fbAdUnitId = "";
                    } else {
                        fbAdUnitId = adUnitsJsonObject.getString(key);
                    }

                    // The new id is set on the AdUnit before the type-specific single-unit object
                    // is updated with it.
                    if (adUnit != null && !fbAdUnitId.equals("null") && !fbAdUnitId.isEmpty()) {
                        adUnit.setAdUnitId(fbAdUnitId);
                        Log.i("DTC", "mediation max log: updated ad unit: " + adUnit.getName() + " " + adUnit.getAdUnitId());
                        switch (adUnit.getMediationAdType()) {
                            case 2:
                                MaxMediationBanners.maxBNObj.updateAdUnit(adUnit);
                                break;
                            case 1:
                                MaxMediationInterstitials.maxITObj.updateAdUnit(adUnit);
                                break;
                            case 3:
                                MaxMediationRewardedVideos.maxRVObj.updateAdUnit(adUnit);
                                break;
                            case 4:
                                MaxMediationAppOpen.maxAppOpenObj.updateAdUnit(adUnit);
                                break;
                        }
                    }
                }
            }

            // Caching handlers receive the whole JSON object, in addition to the per-unit updates
            // above.
            if (_maxMediationBannerHandler.isMultipleBannerCachingOn()) {
                _maxMediationBannerHandler.updateAdUnit(adUnitsJsonObject);
            }

            if (_maxMediationInterstitialHandler.isCachingMultipleInterstitialsOn()) {
                Log.d("DTC", "mediation log: mediationDartUnitsComputed: itCaching status " + MaxAds.getInstance().getMaxMediationInterstitialHandler().isCachingMultipleInterstitialsOn());
                _maxMediationInterstitialHandler.updateAdUnit(adUnitsJsonObject);
            }

            // The single app-open object takes the APP_OPEN id whenever it is present, even with
            // app-open caching on.
            if (adUnitsJsonObject.has("APP_OPEN")) {
                MaxMediationAppOpen.maxAppOpenObj.setUpdatedAdUnitId(adUnitsJsonObject.optString("APP_OPEN"));
            }

            if (_maxMediationAppOpenController.isCachingMultipleAppOpenOn()) {
                _maxMediationAppOpenController.updateAdUnit(adUnitsJsonObject);
            }

            if (_maxMediationRewardedVideoHandler.isCachingMultipleRewardedV2On()) {
                _maxMediationRewardedVideoHandler.updateAdUnit(adUnitsJsonObject);
            }
        } catch (Exception e) {
            // Invalid JSON is logged with the raw text; units updated before the failure keep
            // their new ids.
            Analytics.logException(e);
            Log.i("DTC", "mediation log: max: updateAdUnits - Unable to parse as json - " + updatedAdUnits);
        }
    }

    public void updateSelectiveInitAdUnitData(String adUnitsData) {
        _maxFeatureController.getSelectiveInitInstance().updateAdUnitsData(adUnitsData);
    }

    @Override
    public void updateSessionDataReceivedFromDart(MethodCall call) {
        // All three variants must be present, as they are unboxed into int fields.
        bannerVariant = call.argument("bannerVariant");
        interstitialVariant = call.argument("interstitialVariant");
        videoVariant = call.argument("videoVariant");

        Log.d("DTC", "mediation log: max: updateSessionDataReceivedFromDart: " + bannerVariant + " " + interstitialVariant + " " + videoVariant);

        String bannerPriceCeilingAdUnitId = call.argument("bannerAdUnit");
        String bannerPriceCeilingCPMCeil = call.argument("bannerCPMCeil");
        String bannerPriceCeilingCPMFloor = call.argument("bannerCPMFloor");
        String avgCpm = call.argument("bannerAvgCpm");

        // Banner ceiling data is applied only when ad unit, ceiling and floor are present; the
        // average CPM may be null.
        if ((bannerPriceCeilingCPMCeil != null) && (bannerPriceCeilingCPMFloor != null) && (bannerPriceCeilingAdUnitId != null)) {
            setBannerPriceCeilingCPM(bannerPriceCeilingAdUnitId, bannerPriceCeilingCPMCeil, bannerPriceCeilingCPMFloor, avgCpm);
        }

        String interstitialPriceCeilingAdUnitId = call.argument("interstitialAdUnit");
        String interstitialPriceCeilingCPMCeil = call.argument("interstitialCPMCeil");
        String interstitialPriceCeilingCPMFloor = call.argument("interstitialCPMFloor");

        // The interstitial ceiling needs its ad unit, ceiling and floor, and the rewarded floor
        // needs both the floor and its switch; the handlers read their values from the call
        // itself.
        if ((interstitialPriceCeilingAdUnitId != null) && (interstitialPriceCeilingCPMCeil != null) && (interstitialPriceCeilingCPMFloor != null)) {
            setInterstitialPriceCeilingCPM(call);
        }

        String rewardedVideoCPMFloor = call.argument("rewardedVideoCPMFloor");
        String rewardedVideoCPMFloorSwitch = call.argument("rewardedVideoCPMFloorSwitch");

        if ((rewardedVideoCPMFloor != null) && (rewardedVideoCPMFloorSwitch != null)) {
            setRewardedVideoPriceFloorCPM(call);
        }

        // Session data is one of the conditions for APS and the custom adapter, so both are
        // attempted again now that it has arrived.
        apsNetworkInit();

        checkAndLoadCustomAdapterConfig();
        mediation.getFeatureController().initVariantDependentFeatures(false);
    }
    //Max specific methods - end
}
