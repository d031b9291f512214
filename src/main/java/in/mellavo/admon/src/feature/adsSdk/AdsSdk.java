/*
 * Wraps a single AdmonMediation instance for the game. initialize() builds an AdmonConfig whose
 * getters read live values from Mediation, AdsGameSpecific, PSUtil and DeviceInfo, and registers a
 * callback that sets isInitialized. Game events such as ad loads, displays, clicks, impressions,
 * purchases, puzzle clears, pause and resume are then forwarded to the feature controller's
 * components. Most of them run as tasks on one background thread, so they execute one at a time in
 * the order they were sent. Read methods like impression counts and average revenue query the
 * historic client directly and return a zero, false or empty default while isInitialized is false.
 * initialize() has to run first, because the unguarded getters near the end assume adsSdkInstance
 * is already set.
 */
package in.mellavo.admon.src.feature.adsSdk;

import android.util.Log;

import androidx.annotation.NonNull;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.AdmonConfig;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AndroidData;
import in.mellavo.admon.DecisionMakerInterFace;
import in.mellavo.admon.UnifiedTracking;
import in.mellavo.admon.adSources.postbid.PostBidAds;
import in.mellavo.admon.features.historicClient.HistoricClient;
import in.mellavo.admon.features.itAdsPersonalisation.ItAdsPersonalisationController;
import in.mellavo.admon.features.rvCachingV2.MultipleRvCaching;
import in.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideoHandler;
import in.mellavo.admon.src.audio.AudioAdHandler;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.model.UidIntegration;
import in.mellavo.admon.util.GameInfo;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdsSdk {

    /**
     * Set once by initialize() and never cleared. The null check there prevents a second setup,
     * and the feature-init methods test this field instead of isInitialized.
     */
    private AdmonMediation adsSdkInstance = null;

    /**
     * Written both by initialize(), from the return value of adsSdkInstance.initialize, and by the
     * init callback through setInitialized, so whichever write happens last decides. Every guarded
     * method returns its default while this is false.
     */
    private boolean isInitialized = false;

    /**
     * Single-thread executor created together with adsSdkInstance. Submitted tasks run one after
     * another in submission order, so an onAdRequest stays ahead of an onAdLoaded that was sent
     * after it.
     */
    private ExecutorService backgroundExecutor;

    /**
     * Package-private so the callback from getInitCallback can change the flag once the SDK
     * reports its outcome.
     */
    void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    public void initialize() {

        // Once the flag is set, repeat calls return at once.
        if (isInitialized) {
            return;
        }

        try {
            // If an earlier call already set adsSdkInstance but the init result was false, this
            // branch is skipped, so a later call does not run setup again and only the callback
            // can then set the flag.
            if (adsSdkInstance == null) {
                backgroundExecutor = Executors.newSingleThreadExecutor();

                // Stores the current activity from Mediation in AndroidData before the mediation
                // instance is fetched and initialized.
                AndroidData.INSTANCE.setPlatformActivity(Mediation.getInstance().getMActivity());

                adsSdkInstance = AdmonMediation.Companion.getInstance();

                // The synchronous return value sets the flag now; onSuccess or onError may
                // overwrite it later.
                isInitialized = adsSdkInstance.initialize(getAdmonConfig(), getInitCallback());

                // The features start on the background thread once the decision maker is there:
                // the multi-mediation one when it applies to the user, else the Java one.
                Mediation mediation = Mediation.getInstance();
                initInitialFeatures(mediation.getIsMultiMediationEnabled() ? mediation.getMultiMediationDecisionMaker()
                        : mediation.getDecisionMaker(), mediation.getConsentStatusFlag());
            }
        } catch (Exception e) {
            // Any exception during setup is only logged. isInitialized stays false, and
            // adsSdkInstance may or may not be set, depending on where the failure happened.
            Analytics.logException(e);
        }
    }

    /**
     * Each call returns a new callback. Both branches log under the DTC tag and write the flag
     * through setInitialized.
     */
    public AdmonMediation.InitializationCallback getInitCallback() {
        return new AdmonMediation.InitializationCallback() {
            @Override
            public void onSuccess() {
                Log.d("DTC", "AdsSdk: Initialization successful!");
                setInitialized(true);
            }

            @Override
            public void onError(Exception e) {
                Log.d("DTC", "AdsSdk: Initialization failed: " + e.getMessage());
                setInitialized(false);
            }
        };
    }

    /**
     * Builds a fresh anonymous AdmonConfig. Its getters run whenever the mediation library calls
     * them, so they return current values rather than a snapshot taken at construction.
     */
    private AdmonConfig getAdmonConfig() {
        return new AdmonConfig() {
            @Override
            public int getGid() {
                return 8;
            }

            @NonNull
            @Override
            public String getBuildNo() {
                return String.valueOf(GameSpecific.getBuildNum());
            }

            @Override
            public boolean isAndroid() {
                return true;
            }

            @NonNull
            @Override
            public String getApplicationBundleId() {
                return AdsGameSpecific.getApplicationId();
            }

            @Override
            public boolean getIsDtBuild() {
                return Mediation.getInstance().gameSpecificAdmonCallback.getIsDtBuild();
            }

            @Override
            public boolean isStagingBuild() {
                return AdsGameSpecific.shouldEnableTestMode();
            }

            @Override
            public boolean getIsTablet() {
                // Uses PSUtil here, while isTabletOrIPad below asks DeviceInfo with the current
                // activity instead.
                return PSUtil.isTablet();
            }

            @Override
            public boolean isTabletOrIPad() {
                return DeviceInfo.isTablet(Mediation.getInstance().getMActivity());
            }

            @Override
            public boolean getUserConsentStatus() {
                return Mediation.getInstance().getConsentStatusFlag();
            }

            @Override
            public int getDeviceWidth() {
                return PSUtil.getDeviceWidth();
            }

            @Override
            public int getDeviceHeight() {
                return PSUtil.getDeviceHeight();
            }

            @Override
            public @NonNull String getRuntime(@NonNull String key) {
                // Looks the key up through the game callback, passes the result to
                // RuntimeDataHelper.getOrDefault with an empty-string fallback, then casts what
                // comes back to String.
                return (String) RuntimeDataHelper.getOrDefault(
                        Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(key), ""
                );
            }

            @NonNull
            @Override
            public String getDeviceVolumePercentage() {
                // Volume percentage from DeviceInfo for the current activity, returned as a
                // string.
                return String.valueOf(DeviceInfo.getDeviceVolumePercentage(Mediation.getInstance().getMActivity()));
            }

            @NonNull
            @Override
            public String getUserInstallSource() {
                // The result defaults to "paid"; otherwise the source is parsed as JSON and its
                // trackerName value is lowercased.
                String userInstallSource = Mediation.getInstance().gameSpecificAdmonCallback.getUserInstallSource();
                String trackerName = "paid";

                // An empty source returns the default without any parsing.
                if (userInstallSource.isEmpty()) return trackerName;

                try {
                    // Example: {"trackerName":"Organic"} yields "organic", while JSON without that
                    // key keeps "paid".
                    JSONObject jsonObj = new JSONObject(userInstallSource);
                    if (jsonObj.has("trackerName")) {
                        trackerName = jsonObj.get("trackerName").toString().toLowerCase();
                    }
                } catch (Exception e) {
                    // Parse failures are only logged, so the result stays "paid".
                    Log.d("DTC", "mediation log: getUserInstallSource: Exception: " + e);
                }

                return trackerName;
            }

            @Override
            public long getUserInstallTime() {
                // The install time is read from the game callback twice, once for the log and once
                // for the return value.
                Log.d("DTC", "mediation log: adsSdk: multiMediation: got user installTime: " + Mediation.getInstance().gameSpecificAdmonCallback.getInstallTime());
                return Mediation.getInstance().gameSpecificAdmonCallback.getInstallTime();
            }

            @NonNull
            @Override
            public String getUserCountry() {
                return Mediation.getInstance().gameSpecificAdmonCallback.getCountry();
            }

            @Override
            public long getAvailableMemory() {
                return DeviceInfo.getAvailableMemory(Mediation.getInstance().getMActivity());
            }

            @NonNull
            @Override
            public String getDeviceAvailableMemory() {
                return String.valueOf(getAvailableMemory());
            }

            @Override
            public int getCalenderDayForUser() {
                return adsSdkInstance.getFeatureController().getHistoricClient().getCalenderDayForUser();
            }

            @Override
            public void setUidTokenToNetworks() {
                UidIntegration.getUidIntegrationObj().setUidTokenToNetworks();
            }

            @Override
            public boolean getIsMultiMediationEnabled() {
                return Mediation.getInstance().getIsMultiMediationEnabled();
            }

            @Override
            public int getMemoryTrackingUnderSamplingRate() {
                return Mediation.getInstance().getMemoryTrackingUnderSamplingRate();
            }

            @Override
            public boolean getMemoryTrackingViewSwitch() {
                return Mediation.getInstance().getMemoryTrackingViewSwitch();
            }

            @Override
            public void trackCounter(
                    @NonNull String category,
                    @NonNull String key,
                    @NonNull String value,
                    @NonNull String cat1,
                    @NonNull String cat2,
                    @NonNull String cat3,
                    @NonNull String cat4
            ) {
                // Forwards the seven values and fills the two further parameters of
                // Track.trackCounter with empty strings.
                Track.trackCounter(category, key, value, cat1, cat2, cat3, cat4, "", "");
            }

            @Override
            public boolean getAudioAdsStatus() {
                // True only when the handler returns exactly 1; any other value counts as off.
                return AudioAdHandler.isFeatureOnForTheUser() == 1;
            }

            @Override
            public void setEvtaVioUiConfig(int position) {
                Mediation.getInstance().gameSpecificAdmonCallback.setEvtaVioGamePosition(position);
            }

            @NonNull
            @Override
            public String getUidToken() {
                // Requests the token for "od" from the shared UidIntegration object.
                return UidIntegration.getUidIntegrationObj().getUidToken("od");
            }

            @Override
            public boolean isBannerAtTop() {
                return AdsGameSpecific.getIsBannerAtTop();
            }

            @Override
            public int getLimitedAdTypesInitBannerRefreshInterval() {
                return Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitBannerRefreshInterval();
            }

            @Override
            public boolean checkAndShowPspnAd() {
                // These PSPN methods all delegate to the AdsSdkInitDelay feature of Mediation's
                // feature controller.
                return Mediation.getInstance().getFeatureController().getAdsSdkInitDelay().checkAndShowPspnAds();
            }

            @Override
            public boolean canShowPspnAds(boolean lessThanHalfLevelFlag) {
                return Mediation.getInstance().getFeatureController().getAdsSdkInitDelay().canShowPspnAd(lessThanHalfLevelFlag);
            }

            @Override
            public void turnOffPspnRewardedFlow() {
                Mediation.getInstance().getFeatureController().getAdsSdkInitDelay().turnOffPspnFlow();
            }

            @Override
            public int getExperimentVariant(@NonNull String key) {
                return Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant(key);
            }

            @Override
            public String getScreen() {
                return Mediation.getInstance().getScreen();
            }

            @Override
            public void checkAndLoad(@NonNull AdUnit adUnit, @NonNull String source) {
                MaxAds.getInstance().checkAndLoad(adUnit, source);
            }

            @Override
            public @NonNull Map<String, Boolean> getFeatureFlags() {
                // Four flags (postBid, admon_audio_ads_caching, sta and rvcv2) are forced false
                // whenever multi-mediation is enabled; the rest pass the game callback's value
                // through. Example: with multi-mediation on and post-bid enabled in the game,
                // postBid is still false.
                Map<String, Boolean> features = new HashMap<>();
                features.put("iads", Mediation.getInstance().gameSpecificAdmonCallback.getIsIadsEnabled());
                features.put("postBid", !Mediation.getInstance().getIsMultiMediationEnabled() && Mediation.getInstance().gameSpecificAdmonCallback.getIsPostBidAdsEnabled());
                features.put("admon_audio_ads_caching", !Mediation.getInstance().getIsMultiMediationEnabled() && Mediation.getInstance().gameSpecificAdmonCallback.getIsAudioAdsCachingFeatureEnabled());
                features.put("sta", !Mediation.getInstance().getIsMultiMediationEnabled() && Mediation.getInstance().gameSpecificAdmonCallback.getIsScreenTransitionAdsEnabled());
                features.put("w2evrw", Mediation.getInstance().gameSpecificAdmonCallback.getIsW2eVariableRewardFeatureEnabled());
                features.put("w2elrv2", Mediation.getInstance().gameSpecificAdmonCallback.getIsW2eLetterRevealV2Enabled());
                features.put("rvcv2", !Mediation.getInstance().getIsMultiMediationEnabled() && Mediation.getInstance().gameSpecificAdmonCallback.getIsRvCachingV2Enabled());
                features.put("itAdsPer", Mediation.getInstance().gameSpecificAdmonCallback.getItAdsPersonalisationEnabled());
                // Returned read-only, so the receiver cannot add or change entries in this map.
                return Collections.unmodifiableMap(features);
            }

            @Override
            public void updateAdUnitLoadStatus(boolean isLoaded, @NonNull AdUnit adUnit) {
                Mediation.getInstance().updateAdUnitLoadStatus(isLoaded, adUnit);
            }

            @Override
            public boolean isAnyAdAvailableNative(int adType, @NonNull String placement, boolean doNotShowPlacement) {
                // Static Mediation helpers answer availability and show requests for the given ad
                // type and placement.
                return Mediation.isAnyAdAvailableNative(adType, placement, doNotShowPlacement);
            }

            @Override
            public boolean showAnyAdAvailableNative(int adType, @NonNull String placement, @NonNull String mCurrentScreen) {
                return Mediation.showAnyAdAvailableNative(adType, placement, mCurrentScreen);
            }

            @Override
            public void createRvAdObj(@NonNull String source) {
                MaxMediationRewardedVideoHandler.getMaxMediationRewardedVideoHandler().createRvAdObj(source);
            }

            @Override
            public int getBannerVariant() {
                return MaxAds.getInstance().getBannerVariant();
            }

            @Override
            public void updateForceCloseAdHidden() {
                // The force-close methods from here down route hidden, displayed, clicked and
                // grant events to the ForceCloseAds feature, which also supplies the force-close
                // time and flag.
                Mediation.getInstance().getFeatureController().getForceCloseAds().onAdHidden();
            }

            @Override
            public long getForceCloseTime() {
                return Mediation.getInstance().getFeatureController().getForceCloseAds().getForceCloseTime();
            }

            @Override
            public boolean didForceCloseAd() {
                return Mediation.getInstance().getFeatureController().getForceCloseAds().getDidForceCloseAd();
            }

            @Override
            public void updateForceCloseAdDisplayed(AdUnit adUnit) {
                Mediation.getInstance().getFeatureController().getForceCloseAds().onAdDisplayed(adUnit);
            }

            @Override
            public void updateForceCloseAdClick() {
                Mediation.getInstance().getFeatureController().getForceCloseAds().onAdClicked();
            }

            @Override
            public void updateForceCloseGrantApproved() {
                Mediation.getInstance().getFeatureController().getForceCloseAds().onGrantApproved();
            }

            @Override
            public void logException(@NonNull Exception exception) {
                Analytics.logException(exception);
            }

            @Override
            public void rvClosedCallback() {
                // Reports a rewarded video close to the game with an empty argument.
                AdsGameSpecific.rewardedVideoClosed("");
            }

            @Override
            public void rvGrantRewardCallback() {
                AdsGameSpecific.grantVideoReward();
            }

            @Override
            public long getTimeSinceLastClose(int adType) {
                return Mediation.getInstance().getTimeSinceLastClose(adType);
            }

            @Override
            public void sendInterstitialAdDismissCallback() {
                AdsGameSpecific.interstitialAdDismiss();
            }

            @Override
            public void setFlagNotShowAppOpenAdOnResume(@NonNull String source) {
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume(source);
            }

            @Override
            public void trackMemoryForUser(@NonNull AdUnit adUnit, @NonNull String adSource) {
                MaxAds.getInstance().trackMemoryForUser(adUnit, adSource);
            }

            @Override
            public void setAdAppPauseStatus(boolean status, @NonNull String screen) {
                Mediation.getInstance().setIsAdAppPause(status, screen);
            }

            @NonNull
            @Override
            public String getUserSyncId() {
                return AdsGameSpecific.getUserSyncId();
            }

            @Override
            public boolean getIsScreenValidForW2eVariableGrant(
                    @NonNull String screenName,
                    @NonNull List<String> blockedScreens
            ) {
                return Mediation.getInstance().gameSpecificAdmonCallback.getIsScreenValidForW2eVariableGrant(screenName, blockedScreens);
            }

            @Override
            public void makeGameCall(
                    @NonNull String productId,
                    @NonNull String receipt,
                    @NonNull String screenName
            ) {
                Mediation.getInstance().gameSpecificAdmonCallback.makeGameCall(productId, receipt, screenName);
            }

            @Override
            public void updateForAdView(@NonNull AdUnit adUnit) {
                AdsGameSpecific.afterView(adUnit);
            }

            @Override
            public void calculateAndStoreAdRevenueOnClientForMax(
                    String adUnitId,
                    String correctAdFormatForAdjust,
                    String sourceNetworkName,
                    String sourceUnitId,
                    String adRevenueString,
                    String placementId
            ) {
                // Passes all six values through unchanged to AdsGameSpecific.
                AdsGameSpecific.calculateAndStoreAdRevenueOnClientForMax(
                        adUnitId, correctAdFormatForAdjust, sourceNetworkName,
                        sourceUnitId, adRevenueString, placementId
                );
            }

            @Override
            public void sendHistoricalClientDataToNative(@NonNull List<? extends List<Double>> list) {
                // Hands the list of revenue rows to the HistoricDataNative feature through
                // loadKmpHistoricRevData.
                Mediation.getInstance().getFeatureController().getHistoricDataNative().loadKmpHistoricRevData(list);
            }

            @Override
            public void sendDataBeforeAdLoad() {
                Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
            }

            @Override
            public boolean checkAndVerifyAdUnitBasedOnSelectiveInit(@NonNull String source) {
                return MaxAds.getInstance().checkAndVerifyAdUnitBasedOnSelectiveInit(source);
            }
        };
    }

    /**
     * Guarded by adsSdkInstance rather than isInitialized, so features can be queued as soon as
     * initialize() has created the instance, even before the init callback fires. The work itself
     * runs on the background thread.
     */
    public void initInitialFeatures(DecisionMakerInterFace decisionMaker, boolean hasConsent) {

        if (adsSdkInstance == null) {
            return;
        }

        backgroundExecutor.submit(() -> {
            adsSdkInstance.initFeatures(decisionMaker, hasConsent);
        });
    }

    /**
     * Same guard and threading as initInitialFeatures. Because the executor is single-threaded,
     * when both are called they run in the order they were submitted.
     */
    public void initBridgeDependentFeatures() {
        if (adsSdkInstance == null) {
            return;
        }

        backgroundExecutor.submit(() -> {
            adsSdkInstance.initBridgeDependentFeatures();
        });
    }

    public void initVariantDependentFeatures() {
        if (adsSdkInstance == null) {
            return;
        }

        backgroundExecutor.submit(() -> {
            adsSdkInstance.initVariantDependentFeatures();
        });
    }

    /**
     * Expects seven colon-separated fields: player flag, track flag, session, install time,
     * today's ad revenue, tablet flag and player type. A flag counts as true only for "1".
     */
    public void updateUserInfo(String userInfoStr, Boolean isNewUser) {

        if (!isInitialized) {
            return;
        }

        // Any other field count returns silently. A non-numeric session, install time, revenue or
        // player type throws NumberFormatException here, on the caller's thread.
        String[] userInfo = userInfoStr.split(":");
        if (userInfo.length != 7) {
            return;
        }

        boolean isPlayer = userInfo[0].equals("1");
        boolean shouldTrack = userInfo[1].equals("1");
        int session = Integer.parseInt(userInfo[2]);
        long installTime = Long.parseLong(userInfo[3]);
        // Revenue is divided by 0.7, so "0.7" becomes 1.0 and "1.0" becomes about 1.43.
        double adRevenueToday = Double.parseDouble(userInfo[4]) / 0.7;
        boolean isTablet = userInfo[5].equals("1");
        // Example: "1:0:12:1000:0.7:1:2" gives player true, track false, session 12, install time
        // 1000, revenue 1.0, tablet true and player type 2.
        int playerType = Integer.parseInt(userInfo[6]);

        Log.d(
                "DTC",
                "mediation log: updateUserInfo: userInfo" +
                        Arrays.toString(userInfo) + " " + isPlayer + " " + shouldTrack + " " +
                        session + " " + installTime + " " + adRevenueToday + " " + playerType
        );

        // Parsing happens before submission, so the queued task captures only the finished values.
        backgroundExecutor.submit(() -> {
            adsSdkInstance.getFeatureController().getHistoricClient().updateUserDataAtSessionStart(
                    isPlayer,
                    shouldTrack,
                    adRevenueToday,
                    installTime,
                    session,
                    isNewUser,
                    isTablet,
                    playerType
            );
        });
    }

    /**
     * Returns 0 before initialization, which callers cannot tell apart from a real zero. Otherwise
     * the historic client is queried on the caller's thread, not the executor.
     */
    public int getAdTypeImpressionCount(final int adType, final long startTime, final long endTime) {

        if (!isInitialized) {
            return 0;
        }

        return adsSdkInstance.getFeatureController().getHistoricClient().getImpsCountLastNDays(
                adType, startTime, endTime
        );
    }

    public int getDauDays(final long startTime, final long endTime) {

        if (!isInitialized) {
            return 0;
        }

        // Runs on the caller's thread like the impression count, with 0 as the default when
        // uninitialized.
        return adsSdkInstance.getFeatureController().getHistoricClient().getDauDaysLastNDays(
                startTime, endTime
        );
    }

    /**
     * Asks the historic client to insert pending impressions. The outcome is only logged.
     */
    public void updatePendingImpressionDetails() {

        if (!isInitialized) {
            return;
        }

        adsSdkInstance.getFeatureController().getHistoricClient().checkAndUpdatePendingImpression();
        Log.d("DTC", "AdsSdk: historicClient: Impression insertion done");
    }

    public double getAvgRevenue(
            final int adType, final int fromDay, final int refreshType,
            final int refreshNumber, final int toDay, final boolean isPlacementLevel
    ) {

        if (!isInitialized) {
            return 0.0;
        }

        // The boolean is passed as 1 for placement level and 0 otherwise.
        return adsSdkInstance.getFeatureController().getHistoricClient().getAvgRevenue(
                adType, fromDay, refreshType, refreshNumber, toDay, isPlacementLevel ? 1 : 0
        );
    }

    public int getPlacementImpressionCount(final int adType, final long startTime, final long endTime) {

        if (!isInitialized) {
            return 0;
        }

        // Passes -1 as the second argument and returns only the first component of the returned
        // pair.
        return adsSdkInstance.getFeatureController().getHistoricClient().getPlacementImpsLastNDays(
                adType, -1, startTime, endTime
        ).getFirst();
    }

    public List<Double> getRevenueLatestNImps(final int nImps) {

        if (!isInitialized) {
            // Returns a new empty list when uninitialized, so callers can iterate without a null
            // check.
            return new ArrayList<>();
        }

        // Passes Integer.MAX_VALUE as the second argument alongside nImps.
        return adsSdkInstance.getFeatureController().getHistoricClient().getRevenueLatestNImps(
                nImps, Integer.MAX_VALUE
        );
    }

    public void onUserPurchase(final Double price, final boolean onlyPriceUpdate, final boolean skipAdLtvUpdate) {

        if (!isInitialized) {
            return;
        }

        // Purchase updates are queued, so they run after any events submitted earlier.
        backgroundExecutor.submit(() -> {
            adsSdkInstance.getFeatureController().getHistoricClient().updateUserPurchase(
                    price, onlyPriceUpdate, skipAdLtvUpdate
            );
        });
    }

    public void onScreenChange(String screen) {

        if (!isInitialized) {
            return;
        }

        // Handled directly on the caller's thread through GameInfo, not queued.
        GameInfo.INSTANCE.onScreenChange(screen);
    }

    public void onAdRequest(String placementId) {

        if (!isInitialized) {
            return;
        }

        backgroundExecutor.submit(() -> {
            adsSdkInstance.getFeatureController().getHistoricClient().onAdRequest(placementId);
        });
    }

    public void onAdLoaded(final AdUnit adUnit) {

        if (!isInitialized) {
            return;
        }

        // The mediation-source and ad-type checks run inside the task, so they read the AdUnit
        // when the task executes, not when this method is called.
        backgroundExecutor.submit(() -> {

            // Units with mediation source 3 are skipped entirely: no historic update and no
            // post-bid update.
            if (adUnit.getMediationSource() == 3) {
                return;
            }

            adsSdkInstance.getFeatureController().getHistoricClient().onAdLoaded(adUnit.getName());

            // Post-bid is told about the load and asked to check for reloads for every ps ad type
            // except 2, 7 and 8. The historic update above happens for all types.
            if (
                    adUnit.getPsAdType() != Mediation.PS_AD_TYPE_BANNER
                            && adUnit.getPsAdType() != 7
                            && adUnit.getPsAdType() != 8
            ) {
                adsSdkInstance.getPosBidAds().adLoadedOtherSourcesCallback(adUnit.getPsAdType());
                adsSdkInstance.getPosBidAds().checkReloadRequired();
            }
        });

    }

    public void onAdLoadFailed(final AdUnit adUnit) {

        if (!isInitialized) {
            return;
        }

        backgroundExecutor.submit(() -> {

            if (adUnit.getMediationSource() == 3) {
                return;
            }

            // The historic update is submitted again from inside the first task, so it runs after
            // any tasks queued in between rather than immediately.
            backgroundExecutor.submit(() -> {
                adsSdkInstance.getFeatureController().getHistoricClient().onAdLoadFailed(adUnit.getName());
            });
        });
    }

    public void onAdDisplayed(int adType, final String placementId) {

        if (!isInitialized) {
            return;
        }

        // Type 7 updates screen-transition ads synchronously on the caller's thread, while type 3
        // queues the W2E reward update; other types do nothing.
        if (adType == 7) {
            adsSdkInstance.getFeatureController().getScreenTransitionAds().onAdDisplayed();
        }

        if (adType == 3) {
            backgroundExecutor.submit(() -> {
                adsSdkInstance.getFeatureController().getW2eVariableReward().sendUpdatedRewardToGameOnVideoStarted(placementId);
            });
        }
    }

    public void onCoinsGranted(String placement) {

        if (!isInitialized) {
            return;
        }

        Log.d("DTC", "mediation log: w2eVariableReward: sending tracking on cash grant coins = " + placement);

        backgroundExecutor.submit(() -> {
            adsSdkInstance.getFeatureController().getW2eVariableReward().sendTrackingForCashGranted(placement);
        });

    }

    public void onPuzzleClear(final String puzzleId, final String placementId, final int superClubId, final boolean isHardModeAdTypeLevel) {

        if (!isInitialized) {
            return;
        }

        // Historic and screen-transition updates happen only for hard-mode ad-type levels, while
        // the personalisation controller is told about every puzzle clear.
        backgroundExecutor.submit(() -> {
            if (isHardModeAdTypeLevel) {
                adsSdkInstance.getFeatureController().getHistoricClient().onPuzzleClear(puzzleId, placementId, superClubId);
                adsSdkInstance.getFeatureController().getScreenTransitionAds().onPuzzleClear(puzzleId);
            }

            adsSdkInstance.getFeatureController().getItAdsPersonalisationController().onPuzzleClear(puzzleId);
        });
    }

    public void onImpressionReceived(
            final String source, final int psPlacementId, final int allocatedAdType,
            final int finalAdType, final Double adRevenueSubUnit, final double impressionRevId
    ) {

        if (!isInitialized) {
            return;
        }

        // All six impression values go to the historic client unchanged, queued behind earlier
        // events.
        backgroundExecutor.submit(() -> {
            adsSdkInstance.getFeatureController().getHistoricClient().onImpressionReceived(
                    source, psPlacementId, allocatedAdType, finalAdType, adRevenueSubUnit, impressionRevId
            );
        });
    }

    public void onAdClick(final int mediationId, final int adType, final int adFormat, final String placementId) {

        if (!isInitialized) {
            return;
        }

        backgroundExecutor.submit(() -> {
            adsSdkInstance.getFeatureController().getHistoricClient().onAdClick(
                    mediationId, adType, adFormat, placementId
            );
        });
    }

    public void setFirstSessionOfTheDay(boolean isFirstSessionOfTheDay) {
        if (!isInitialized) {
            return;
        }

        // Only a true value resets screen-transition data; false does nothing.
        if (isFirstSessionOfTheDay) {
            adsSdkInstance.getFeatureController().getScreenTransitionAds().resetData();
        }
    }

    public void resetCachingMultipleRewardedV2Eligibility() {
        if (!isInitialized) {
            return;
        }

        // Runs synchronously on the caller's thread.
        adsSdkInstance.getFeatureController().getMultipleRvCaching().resetFeatureEligibility();
    }

    public boolean isCachingMultipleRewardedV2On() {
        if (!isInitialized) {
            return false;
        }

        return adsSdkInstance.getFeatureController().getMultipleRvCaching().getFeatureEligibility();
    }

    /**
     * Returns true if VI is enabled, or if the SDK is not initialized
     */
    public boolean isViEnabled() {
        if (!isInitialized) {
            return true;
        }

        // When multiple-RV caching v2 is off, the answer is true; only when it is on does the
        // caching object decide. Example: caching on and its isViEnabled false gives false.
        return !isCachingMultipleRewardedV2On() || getCachingMultipleRewardedV2Obj().isViEnabled();
    }

    /**
     * Has no init check and needs adsSdkInstance already set. isViEnabled reaches it only after
     * its own isInitialized check.
     */
    public MultipleRvCaching getCachingMultipleRewardedV2Obj() {
        return adsSdkInstance.getFeatureController().getMultipleRvCaching();
    }

    public void onAppResume() {
        if (!isInitialized) {
            return;
        }

        // Pause and resume are queued on the same thread, so they reach the mediation instance in
        // the order the app reported them.
        backgroundExecutor.submit(() -> {
            adsSdkInstance.onAppResume();
        });

    }

    public void onAppPause() {

        if (!isInitialized) {
            return;
        }

        backgroundExecutor.submit(() -> {
            adsSdkInstance.onAppPause();
        });
    }

    /**
     * Like the other unguarded getters below, this assumes initialize() has already set
     * adsSdkInstance.
     */
    public ItAdsPersonalisationController getItAdsPersonalisationController() {
        return adsSdkInstance.getFeatureController().getItAdsPersonalisationController();
    }

    public void updateNetworkData() {
        if (!isInitialized) {
            return;
        }

        backgroundExecutor.submit(() -> {
            // Refreshes the iads networks data on the background thread.
            adsSdkInstance.getFeatureController().getIads().updateNetworksData();
        });
    }

    public HistoricClient getHistoricClient() {
        return adsSdkInstance.getFeatureController().getHistoricClient();
    }

    //sta ads start
    public ScreenTransitionAds getStaObj() {
        // Returns null before initialization, so callers must check the result.
        if (!isInitialized) {
            return null;
        }

        return adsSdkInstance.getFeatureController().getScreenTransitionAds();
    }
    public boolean getStaEligibility() {
        if (!isInitialized) {
            return false;
        }

        return adsSdkInstance.getFeatureController().getScreenTransitionAds().getFeatureEligibility();
    }
    //sta ads end

    public PostBidAds getPostBidAds() {
        return adsSdkInstance.getPosBidAds(); // will adsSdkInstance ever be null?
    }

    public UnifiedTracking getUnifiedTracking() {
        return adsSdkInstance.getFeatureController().getUnifiedTracking(); // will adsSdkInstance ever be null?
    }
}
