/*
 * Drives the app's Java mediation on Robolectric through the same entry points the game uses,
 * Mediation's static bridges and Dart's "mediation" method, then checks what reaches the SDKs, the
 * views and the JS bridge. Each test calls start(), which launches the app and sets up MAX only
 * when its init is not yet complete. Assertions on JS are scoped by taking js() first and then
 * reading only the calls evaluated after that index with jsSince. The rule_ tests check single
 * rules: cooldown, retry, surfacing, reward timing, banner placement, locale, and runtime or unit
 * parsing.
 */
package in.mellavo.admon.src.controller;

import static in.mellavo.admon.AdmonMediationTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.vungle.ads.VungleAds;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.features.selectiveInit.SelectiveInit;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnit.MaxMediationInterstitialsController;
import in.mellavo.admon.src.feature.itAdOnTime.ITAdOnTimeRuntime;
import in.mellavo.admon.src.feature.spinnerOpts.SpinnerOptsRuntime;
import in.mellavo.admon.src.offerwall.Offerwall;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.flutter.Dart;

/**
 * The Java mediation from the program's start, driven as the game's JS (Mediation's static bridges) and Dart (the
 * "mediation" method) drive it. MediationUtil's clock is instrumented so that it follows Robolectric's simulated time,
 * which each test first sets to the wall clock. Methods run in name order: job1 starts MAX, the others find it started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.mellavo.admon.src.supplemental")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediationTest {

    /**
     * Dart's unit map in the JSON form the "unitsComputed" action takes. The ids here (it1, rv1,
     * bn1) are the ones that unit() lookups and the setBannerCPMCeil calls expect later.
     */
    static final String UNITS = "{\"BANNER\":\"bn1\",\"INTERSTITIAL\":\"it1\",\"VIDEO_1\":\"rv1\",\"VIDEO_2\":\"rv2\",\"RV_BACKFILL\":\"rvb1\",\"APP_OPEN\":\"ao1\"}";

    static Mediation mediation() {
        return Mediation.getInstance();
    }

    /**
     * Keys and values alternate, for example ("a", "grantAllConsents"). Dart.args turns them into
     * the argument map of one "mediation" call, and that call's result is returned.
     */
    public static String dart(Object... keysAndValues) {
        return Dart.call("mediation", Dart.args(keysAndValues));
    }

    /**
     * Looks the unit up by placement name in the decision maker's table. It returns null before
     * Dart's units arrive, which is why awaitStart checks for null before reading the id.
     */
    public static AdUnit unit(String name) {
        return mediation().getDecisionMaker().getAdUnitForAdUnitName(name);
    }

    /**
     * The count of JS calls evaluated so far. Callers keep it as a start index so that later
     * checks ignore calls made by earlier steps or earlier tests.
     */
    static int js() {
        return Cocos2dxJavascriptJavaBridge.getEvaluated().size();
    }

    static boolean jsSince(int from, String call) {
        return Dart.jsFrom(from).stream().anyMatch(js -> js.contains(call));
    }

    static void settle(int seconds) throws InterruptedException {
        StartApp.settle(Duration.ofSeconds(seconds));
    }

    /** Launches the app with the simulated clock at the wall clock's time, and tells it the JS is up. */
    public static ActivityController<AppActivity> launch() throws Exception {
        // Moves Robolectric's uptime forward to the wall clock's reading. For example, with uptime
        // 100 ms and a wall clock of 5,000 ms it advances by 4,900 ms, so timestamps taken from
        // either clock agree.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
        ActivityController<AppActivity> app = StartApp.launch();
        // Marks the game's JS as started; the mediation calls that follow depend on it.
        Util.initJSComplete();
        return app;
    }

    /** Launches the app; MAX is started already (job1 does it, or this as job1 would). */
    static ActivityController<AppActivity> start() throws Exception {
        ActivityController<AppActivity> app = launch();
        // Runs the full setup only when MAX reports that its init has not completed, so each later
        // test reuses the started MAX.
        if (!MaxAds.getInstance().getMaxInitComplete()) {
            startMediation();
            awaitStart();
        }
        return app;
    }

    /**
     * Waits for the mediation's start: MAX's init done, Dart's units in place, the banner view made, the interstitial
     * loaded and the ads SDK's features up (on its own thread).
     */
    static void awaitStart() throws InterruptedException {
        // The "it1" check ends the wait only after Dart's map has set the interstitial's id, not
        // merely once some unit exists. The banner is searched for under the activity's content
        // root, and the feature controller comes up on its own thread, so every condition is
        // polled together.
        await(() -> MaxAds.getInstance().getMaxInitComplete() && unit("INTERSTITIAL") != null && "it1".equals(unit("INTERSTITIAL").getAdUnitId())
                && unit("INTERSTITIAL").getLoaded() && bannerIn(mediation().getMActivity().findViewById(android.R.id.content)) != null
                && AdmonMediation.Companion.getInstance().getFeatureController().getIsInitialized());
    }

    /** What the game has stored, then the mediation start as the JS and Dart make it. */
    static void startMediation() throws Exception {
        // Each file is saved before the loader that reads it: Experiment.get() after the
        // experiments, and PSRuntime.load() after the runtime. Otherwise the loaders would read
        // nothing.
        GameSpecific.saveToLocalStorage("wc_user.json", "{\"refId\":\"r1\",\"name\":\"n\",\"email\":\"Player.One@example.com\",\"gender\":\"\","
                + "\"fbid\":\"\",\"curDevice\":\"d\",\"deviceHash\":\"h\",\"infoHash\":\"i\",\"created\":\"1\"}");
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[{\"expName\":\"admon_uid_integration\",\"chosenVariant\":\"1\"},"
                + "{\"expName\":\"admon_eid_enrichment\",\"chosenVariant\":\"1\"},{\"expName\":\"admon_inter_force_close\",\"chosenVariant\":\"1\"}]}");
        Experiment.get();
        // Runtime keys end in "_var1" to match chosenVariant "1" of each experiment above. job2's
        // force close relies on the force-close entry.
        GameSpecific.saveToLocalStorage("wc_runtime.json", "{\"rawRuntime\":{\"admon_uid_integration_var1\":\"al|im:1\","
                + "\"admon_eid_enrichment_var1\":\"1:vu^lr:mf^lr\",\"admon_force_close_inter_set1\":\"1:1_1:0:3:all:0:3\"}}");
        PSRuntime.load();
        // Runs before Dart's session data, consent and units. settle(5) then gives the
        // asynchronous start time to run.
        Mediation.initMediation();
        dart("a", "sessionData", "bannerVariant", 1, "interstitialVariant", 1, "videoVariant", 1,
                "rewardedVideoCPMFloor", "5", "rewardedVideoCPMFloorSwitch", "1");
        dart("a", "grantAllConsents");
        dart("a", "unitsComputed", "adUnits", UNITS);
        settle(5);
    }

    /**
     * Depth-first search that returns the first MaxAdView in the view tree. It returns null for a
     * leaf that is not a banner, or when no child holds one.
     */
    static MaxAdView bannerIn(View view) {
        if (view instanceof MaxAdView) return (MaxAdView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MaxAdView found = bannerIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void job1_initWaitsForTheDelayThenStartsMaxWithDartUnitsAndConsentReachesSdkAndGame() throws Exception {
        launch();
        // With the delay flag on, initMediation stops before initialising the SDK and reports
        // "delayed_ad_init:ads_init:stopped", which the asserts below check.
        AdsGameSpecific.setIsEligibleForAdsSDKDelay(true);
        int from = js();
        startMediation();
        AppLovinSdk sdk = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(sdk.isInitialized());
        assertTrue(jsSince(from, "delayed_ad_init:ads_init:stopped"));

        // Clearing the flag and calling initMediation again is what actually starts MAX.
        AdsGameSpecific.setIsEligibleForAdsSDKDelay(false);
        Mediation.initMediation();
        awaitStart();
        assertTrue(sdk.isInitialized());
        assertTrue(MaxAds.getInstance().getMaxInitComplete());
        assertTrue(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
        assertEquals("it1", unit("INTERSTITIAL").getAdUnitId());
        assertEquals("rv1", unit("VIDEO_1").getAdUnitId());
        assertTrue(unit("INTERSTITIAL").getLoaded());

        from = js();
        // Opting out clears AppLovin consent, sets do-not-sell, and tells the game the status as
        // "1" joined with the reason. Opting back in restores consent.
        dart("a", "updateMediationConsentStatus", "optedOut", "true", "optReason", "settings");
        assertFalse(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(RuntimeEnvironment.getApplication()));
        assertTrue(jsSince(from, "psPrivacyObj.updateUserChosenConsentStatusToGame(\"1:settings\")"));
        dart("a", "updateMediationConsentStatus", "optedOut", "false", "optReason", "");
        assertTrue(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void job2_interstitialShowsIsForceClosedAfterTheRuntimeTimeAndOnCloseJsHearsTheExitCallback() throws Exception {
        start();
        assertTrue(Mediation.isAnyAdAvailableNative(1, "home", false));
        int from = js();
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", "p1"));
        settle(1);
        assertTrue(MaxAds.getInstance().isAnyFullScreenAdPlaying());
        // No activity has started 1 s into the ad, so the force close has not yet fired.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Four seconds have now passed in total, past the runtime's 3 s, so the relaunch intent
        // should be queued.
        settle(3);
        // Force close: after the runtime's 3 s the game's activity is brought back over the ad.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        settle(2);
        assertTrue(jsSince(from, "adsObj.interstitialExitCallBack"));
        // The interstitial is loaded again after it closes.
        assertTrue(unit("INTERSTITIAL").getLoaded());
    }

    @Test
    public void job3_rewardedShowsTheBestUnitAndACompletedViewGrantsTheReward() throws Exception {
        start();
        Mediation.loadAdForPlacementsNative("VIDEO_1:VIDEO_2");
        settle(1);
        int from = js();
        assertTrue(Mediation.showAnyAdAvailableNative(3, "home", "p1"));
        // Enough simulated time for the rewarded ad to play to its end. The reward is granted, and
        // the short-view close callback is not sent.
        settle(31);
        assertTrue(jsSince(from, "adsObj.grantVideoReward"));
        assertFalse(jsSince(from, "adsObj.rewardedVideoClosed"));
    }

    @Test
    public void job4_bannerShowsAndHidesAtTheGamePositionAndAFailedLoadIsRetriedOnTheNextShow() throws Exception {
        start();
        int from = js();
        // A CPM ceiling of -1 makes the banner load fail. The failure is reported to JS as a load
        // status of false for BANNER, and the banner stays unloaded.
        dart("a", "setBannerCPMCeil", "adUnit", "bn1", "cpmCeil", "-1", "cpmFloor", "0", "avgCpm", "1");
        Mediation.showAnyAdAvailableNative(2, "home", "");
        settle(2);
        assertTrue(Dart.jsFrom(from).stream().anyMatch(js -> js.startsWith("adsObj.updatePlacementLoadStatus") && js.contains("false") && js.contains("BANNER")));
        assertFalse(MaxMediationBanners.getIsBannerLoaded());

        // With a usable ceiling, the next show tracks a forced retry request rather than waiting
        // for a fresh load cycle.
        dart("a", "setBannerCPMCeil", "adUnit", "bn1", "cpmCeil", "3", "cpmFloor", "0", "avgCpm", "1");
        from = js();
        Mediation.showAnyAdAvailableNative(2, "home", "");
        settle(2);
        assertTrue(jsSince(from, "ad_tracking_max:banner:request:BANNER:force_retry_request"));
        assertTrue(jsSince(from, "ad_tracking_max:banner:load:BANNER:0.0:0:"));
        assertTrue(MaxMediationBanners.getIsBannerLoaded());
        MaxAdView banner = bannerIn(AdsGameSpecific.getFrameLayout());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(Mediation.hidePlacementNative("BANNER", "home", ""));
        settle(1);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void job5_appOpenIsEligibleOnResumeWhenNoOtherFullScreenAdIsUp() throws Exception {
        start();
        // Turns app-open ads on through the flags; settle(2) lets the app-open unit load before
        // availability is checked.
        Mediation.setFlagsForAppOpenAds("0", "0", "1");
        settle(2);
        assertTrue(Mediation.isAnyAppOpenPlacementAvailableNative("home"));
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", ""));
        settle(1);
        // The app-open show is refused while the interstitial shown just before is still up.
        assertFalse(Mediation.showAnyAppOpenPlacementAvailableNative("home", ""));
        settle(6);
        int from = js();
        assertTrue(Mediation.showAnyAppOpenPlacementAvailableNative("home", ""));
        settle(1);
        assertTrue(jsSince(from, "ad_tracking_max:app_open:view:home"));
        assertTrue(MaxAds.getInstance().isAnyFullScreenAdPlaying());
        // After five more seconds the app-open ad is no longer counted as playing.
        settle(5);
        assertFalse(MaxAds.getInstance().isAnyFullScreenAdPlaying());
    }

    @Test
    public void job6_eventsAreTrackedAndTheImpressionReachesDartHistoricCpmAndTheCrashMonitor() throws Exception {
        ActivityController<AppActivity> app = start();
        dart("a", "loadHistoricCpmData", "cpm", "{\"RV\":[1,1,1,1]}");
        dart("a", "crashTracking");
        Mediation.loadAdForPlacementNative("VIDEO_1");
        settle(1);
        // The expected 5.0 equals the rewarded CPM floor "5" that startMediation sends with its
        // floor switch "1".
        assertEquals(5.0, unit("VIDEO_1").getCpm(), 0.001);
        int from = js(), messages = StartApp.dartMessages().size();
        assertTrue(Mediation.showAnyRVPlacementAvailableNative("VIDEO_1", "shop", ""));
        settle(31);
        assertTrue(jsSince(from, "ad_tracking_max:w2e:view:shop"));
        assertTrue(jsSince(from, "ad_tracking_max:w2e:close:shop"));
        // A revenue of 0.005 per impression is a CPM of 0.005 × 1000 = 5.
        assertTrue(Dart.messagesFrom(messages).stream().anyMatch(m -> m.toString().contains("onImpressionReceived") && m.toString().contains("0.005")));
        // The historic data [1,1,1,1] plus this impression's CPM of 5 averages to (1+1+1+1+5)/5 =
        // 1.8.
        assertEquals(1.8, mediation().getFeatureController().getHistoricDataNative().getDartHistoricCpmAverageForAdType("REWARDED"), 0.001);
        app.pause();
        // Pausing the activity is what writes the monitored unit into "prefs_mediation"; mode 0 is
        // Context.MODE_PRIVATE.
        assertTrue(app.get().getSharedPreferences("prefs_mediation", 0).getString("monitor_ad_unit", "").contains("VIDEO_1"));
    }

    @Test
    public void job7_offerwallConnectsShowsAndReportsTheBalanceAndIdsReachTheNetworks() throws Exception {
        start();
        int from = js();
        Offerwall.getInstance().initOfferwall();
        settle(3);
        assertTrue(Offerwall.getInstance().hasAnyOfferwall());
        Offerwall.getInstance().showAnyOfferwallAvailable();
        settle(3);
        // The offerwall reports the user's balance to JS through updateTapjoyCash.
        assertTrue(jsSince(from, "admonOfferwallObj.updateTapjoyCash"));

        Mediation.loadAdForPlacementNative("VIDEO_2");
        settle(1);
        // After this load, AppLovin's extra parameters hold a non-empty uid2_token and Vungle's
        // first-party data holds a ramp_id.
        assertFalse(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).getSettings().getExtraParameters().getOrDefault("uid2_token", "").isEmpty());
        assertNotNull(VungleAds.firstPartyData.getCustomData().get("ramp_id"));
    }

    @Test
    public void rule_interstitialCooldownFollowsTheImpressionsPerDau() throws Exception {
        start();
        int from = js();
        // A minimum time of 5 gives the boundary below: shouldShowITImpsDauImprovement is false at
        // 5 and true at 6, so the check is strictly greater than 5.
        dart("a", "itImpsDauImprovement", "toShowImpression", "true", "toShowCurrentImpression", "true", "minTime", "5");
        assertTrue(jsSince(from, "mediationObj.setIsITImpsPerDauFeatureOnForUser"));
        assertFalse(Mediation.shouldShowITImpsDauImprovement(5));
        assertTrue(Mediation.shouldShowITImpsDauImprovement(6));
        from = js();
        dart("a", "sendITAvailableTracking", "placementName", "", "puzzleType", "daily", "userInCooldown", "3", "puzzleClearTime", "12");
        // With a cooldown of 3 the tracked line carries true; with 6 it carries false. In both
        // cases it is followed by the puzzle type and preceded by the clear time 12.
        assertTrue(jsSince(from, ":INTERSTITIAL:12:true:daily"));
        from = js();
        dart("a", "sendITAvailableTracking", "placementName", "", "puzzleType", "daily", "userInCooldown", "6", "puzzleClearTime", "12");
        assertTrue(jsSince(from, ":INTERSTITIAL:12:false:daily"));
    }

    /** Shows twice before the first ad is up, so the SDK finds it gone and reports the second display failed. */
    static List<String> showTwice() throws InterruptedException {
        int from = js();
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", ""));
        // The second show comes before the first ad is up, so it is the display that fails.
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", ""));
        settle(1);
        // The calls are captured after 1 s so that only each show's immediate callbacks are
        // compared. The extra 6 s that follow leave time for the shown ad to end before the caller
        // goes on.
        List<String> calls = Dart.jsFrom(from);
        settle(6);
        return calls;
    }

    @Test
    public void rule_interstitialRetriesAFailedShowOnceWhenDartTurnsRetryOn() throws Exception {
        start();
        List<String> calls = showTwice();
        // With retry off, the failure goes straight to JS's fail callback and no retry view
        // request is made.
        assertTrue(calls.stream().anyMatch(js -> js.startsWith("adsObj.interstitialAdViewFailCB")));
        assertFalse(calls.stream().anyMatch(js -> js.contains("debug:interstitial:view_request") && js.contains("INTERSTITIAL@false")));

        // With retry switched on, the failed show is retried as a view request with
        // INTERSTITIAL@false and JS gets no fail callback.
        dart("a", "viewFailRetry", "itRetrySwitch", "1", "rvRetrySwitch", "1");
        calls = showTwice();
        assertFalse(calls.stream().anyMatch(js -> js.startsWith("adsObj.interstitialAdViewFailCB")));
        assertTrue(calls.stream().anyMatch(js -> js.contains("debug:interstitial:view_request") && js.contains("INTERSTITIAL@false")));
    }

    @Test
    public void rule_interstitialSurfacesTheHighestCpmWithRewardedUnitsScaledByTheirMultiplier() throws Exception {
        start();
        Mediation.loadAdForPlacementNative("VIDEO_1");
        settle(1);
        InterstitialController interstitials = mediation().getMediationItHandler();
        // A multiplier of 0 scales VIDEO_1's CPM to 0, so the interstitial leads. With a
        // multiplier of 2, VIDEO_1's floor CPM of 5 becomes 10 and outranks it.
        dart("a", "itCaching", "rvEnabled", "1", "rvbEnabled", "0", "rvMultiplier", "0", "rvbMultiplier", "1", "itReloadSwitch", "0");
        assertEquals("INTERSTITIAL", interstitials.getItAdUnitsToSurface(false)[0]);
        dart("a", "itCaching", "rvEnabled", "1", "rvbEnabled", "0", "rvMultiplier", "2", "rvbMultiplier", "1", "itReloadSwitch", "0");
        assertEquals("VIDEO_1", interstitials.getItAdUnitsToSurface(false)[0]);

        int from = js();
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", ""));
        settle(31);
        // The ad is shown as an interstitial even though it comes from a rewarded unit. It is
        // tracked as a w2e view and closes with the interstitial exit callback, and no reward is
        // granted.
        assertTrue(jsSince(from, "ad_tracking_max:w2e:view:home"));
        assertTrue(jsSince(from, "adsObj.interstitialExitCallBack"));
        assertFalse(jsSince(from, "adsObj.grantVideoReward"));
    }

    /** Whether the rewarded handler grants ("grant") or reports a short view ("closed") after the given view. */
    static String rewardAfter(String unit, boolean completed, int seconds) {
        MediationRvHandler rewarded = mediation().getMediationRvHandler();
        int from = js();
        // The start time is taken before the simulated clock moves, so the elapsed time the
        // handler measures is exactly the given number of seconds.
        rewarded.setVideoStartTime();
        rewarded.setVideoSeenCompletely(completed);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        rewarded.checkAndGrantReward(unit(unit));
        // Returns "none" when neither the grant call nor the short-view close call was evaluated.
        return jsSince(from, "adsObj.grantVideoReward") ? "grant" : jsSince(from, "adsObj.rewardedVideoClosed") ? "closed" : "none";
    }

    @Test
    public void rule_rewardNeedsACompletedViewOfFiveSecondsOrFifteenSecondsWatched() throws Exception {
        start();
        // A completed view grants at 5 s but not at 4 s. An incomplete view grants at 15 s but not
        // at 14 s. An RV_BACKFILL unit grants for a completed view even at 0 s.
        assertEquals("closed", rewardAfter("VIDEO_1", true, 4));
        assertEquals("grant", rewardAfter("VIDEO_1", true, 5));
        assertEquals("closed", rewardAfter("VIDEO_1", false, 14));
        assertEquals("grant", rewardAfter("VIDEO_1", false, 15));
        assertEquals("grant", rewardAfter("RV_BACKFILL", true, 0));
    }

    @Test
    public void rule_bannerMovedBetweenTopAndBottomLeavesNoEmptyContainerInTheGameFrame() throws Exception {
        start();
        // Showing after each move, bottom then top then bottom, makes the banner change container
        // three times.
        for (boolean top : new boolean[] {false, true, false}) {
            AdsGameSpecific.setNewBannerPosition(top);
            Mediation.showAnyAdAvailableNative(2, "home", "");
        }
        ViewGroup frame = AdsGameSpecific.getFrameLayout();
        await(() -> bannerIn(frame) != null);
        // Any RelativeLayout left in the game frame must still hold a child.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            assertFalse(child instanceof RelativeLayout && ((RelativeLayout) child).getChildCount() == 0);
        }
        Mediation.hidePlacementNative("BANNER", "home", "");
    }

    @Test
    public void rule_multipleInterstitialLoadIsReadOnADeviceWithCommaDecimals() throws Exception {
        start();
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma, for example 0,005, so the load's number
        // handling must not depend on the default locale. The finally block restores the locale
        // for the tests that follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            MaxMediationInterstitialsController.getMaxMediationInterstitialsControllerInstance(MaxAds.getInstance())
                    .onAdLoaded(new MaxAd("it1", MaxAdFormat.INTERSTITIAL, 0.005, "creative_de"));
        } finally {
            Locale.setDefault(locale);
        }
        // The in-progress flag is cleared only once the load callback has been processed.
        assertFalse(unit("INTERSTITIAL").getLoadInProgress());
    }

    @Test
    public void rule_itAdOnTimeRuntimeWithTrailingEmptyFieldsLoads() throws Exception {
        start();
        // Fields 1-4 and 7 empty keep their defaults; the trailing empty one must still count as a field.
        assertTrue(new ITAdOnTimeRuntime().loadRuntime("90:::::0:1:"));
    }

    @Test
    public void rule_spinnerRuntimeWithoutTheExtraSpinsFieldLoads() throws Exception {
        start();
        SpinnerOptsRuntime runtime = new SpinnerOptsRuntime();
        runtime.loadRuntimes("1:0:5:10:3:1_2:50_50:100");
        // A runtime string with these eight fields is loaded and flagged as loaded.
        assertTrue(runtime.getIsRuntimeLoaded());
    }

    @Test
    public void rule_selectiveInitKeepsItsUnitsWhenTheLoadedUnitsAreNotJson() throws Exception {
        start();
        SelectiveInit selectiveInit = MaxAds.getInstance().getMaxFeatureControllerInstance().getSelectiveInitInstance();
        // A string that is not JSON is passed as the loaded units. The assertion then checks that
        // a fixed id is still in the stored ids, so the update must not replace them.
        selectiveInit.updateAdUnitsData("BANNER=bn1");
        assertTrue(selectiveInit.getAdUnitIdsData().contains("b06002e4a1d74f6e"));
    }
}
