package in.mellavo.admon.multiMediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.admon.adSources.admob.AdmobFunctionality;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.multiMediation.AbInfra.AbInfra;
import in.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.util.MediationUtil;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.flutter.Dart;
import localserver.LocalServer;

/**
 * Multi-mediation from the program's start. Whether it applies is decided once a process, so this
 * class has its own sandbox (the extra instrumented package only sets it apart) and its tests run
 * in order on one started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.mellavo.admon.multiMediation.AbInfra")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiMediationTest {
    static final String ELIGIBILITY = "AM_MX:organic@0_100&0_100@MX_AM";
    private static MultiMediationDecisionMaker dm;
    private static ActivityController<AppActivity> app;

    /**
     * An organic user on day 0, in variant 1 of the multi-mediation experiments, whose device holds the
     * old client's ad history (interstitials at CPM 2, rewarded at 3, banners 1 to 3.5), starts the
     * app; Dart then starts mediation and grants consent.
     */
    static MultiMediationDecisionMaker start() throws Exception {
        if (dm != null) return dm;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.historic_client_data_8", "{\"interstitialCPMs\":[2,2,2,2,2,2],\"rewardedVideoCPMs\":[3,3,3,3,3,3],"
                        + "\"bannerCPMs\":[1,1.5,2,2.5,3,3.5],\"timeToPuzzleClearNCount\":{},\"crashesDataPerDauDay\":[],"
                        + "\"last100PuzzleType\":[],\"last100PuzzleClearTime\":[],\"last100PuzzleClearInterstitialRelation\":[]}").commit();
        app = StartApp.launch();
        Util.initJSComplete();
        StringBuilder experiments = new StringBuilder();
        for (String name : new String[] {"v1", "inter_psg", "w2e_psg", "banner_psg"}) {
            experiments.append(experiments.length() == 0 ? "" : ",").append("{\"expName\":\"admon_multi_mediation_").append(name).append("\",\"chosenVariant\":\"1\"}");
        }
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[" + experiments + "]}");
        Experiment.get();
        GameSpecific.saveToLocalStorage("wc_runtime.json", "{\"rawRuntime\":{\"admon_multimed_var1\":\"" + ELIGIBILITY + "\","
                + "\"admon_multi_inter_set1\":\"1:0_0:MXIT0_AMIT1_AMITPRE0:1:0_1_2:1.2_0.9@1.0_0.8@0.8_0.7:1.1_1.0_0.9:0.6:2_1_0:1:0.5:0.6:0"
                + ":1.5_1.2@1.3_1.1@1.1_1.0:3_3_2:0.8_0.8_0.8:2_0.2:1.0_1.0_1.0\","
                + "\"admon_multi_w2e_set1\":\"1:0_0:AMRV0_MXRV0:1:0_1_2:1.2_0.9@1.0_0.8@0.8_0.7:1.1_1.0_0.9:0.6:2_2_1:0\","
                + "\"admon_multi_banner_set1\":\"1:0_0:AMBN0_MXBN0:1:0:2_2:1_1:-1:0:0_5:0_1_2:1.5_1.2@1.5_1.2@1.5_1.2"
                + ":0.5_0.8@0.5_0.8@0.5_0.8:0.5:10\"}}");
        PSRuntime.load();
        dart("initMediationSdkDefault");
        dart("grantAllConsents");
        dm = MultiMediationDecisionMaker.Companion.getInstance();
        await(() -> loaded("MXIT0") && loaded("AMIT1") && loaded("AMITPRE0") && loaded("AMRV0") && loaded("MXRV0") && loaded("MXBN0"));
        return dm;
    }

    static void dart(String action) {
        Dart.call("mediation", Map.of("a", action));
    }

    /**
     * Runs the main looper 0.5 s of simulated time at a time, and the work that each step starts (StartApp.drain),
     * until the condition holds; the real time between steps lets the program's real-time delays run alongside.
     * Only a fault keeps it unmet for a minute.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("waited a minute", System.nanoTime() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartApp.drain();
            Thread.sleep(50);
        }
    }

    static AdUnit unit(String name) {
        return dm.getAdUnitForAdUnitName(name);
    }

    static boolean loaded(String name) {
        return unit(name) != null && unit(name).getLoaded();
    }

    public static boolean sent(int from, String text) {
        return Dart.jsFrom(from).stream().anyMatch(js -> js.contains(text));
    }

    static void assertFloor(String name, double floor, String type) {
        assertEquals(floor, Double.parseDouble(unit(name).getCpmFloor()), 1e-9);
        assertEquals(type, unit(name).getFloorType());
    }

    @Test
    public void a_eligibleUserRunsMultiMediationOnTheDownloadedUnits() throws Exception {
        start();
        assertTrue(Mediation.getInstance().getIsMultiMediationEnabled());
        assertSame(dm, AdmonMediation.Companion.getInstance().getDecisionMakerInterFace());
        // The organic entry's list, MAX first, applies on day 0.
        assertEquals("MXIT0", MultiMediationEligibility.Companion.getInstance().getDefaultAdUnitName(1));
        assertTrue(LocalServer.requests.contains("GET /ps_core_web/ab_ad_units/8/" + GameSpecific.getBuildNum() + ".json"));
        assertEquals(AbInfra.Companion.getInstance().getDefaultAdUnitIdForAdUnit("MXIT0"), unit("MXIT0").getAdUnitId());
        assertEquals(3, AbInfra.Companion.getInstance().getPlacementsInfoForAdUnit("AMBN0").getCeilAdUnits().size());
        assertFalse(MaxAds.getInstance().getMaxInitComplete());
    }

    @Test
    public void b_unitsLoadWithFloorsFromHistoryAndTheBestShows() throws Exception {
        start();
        // Interstitials average CPM 2: the first unit asks 1.2x that, the next the lower of 1.0x it
        // and 0.8x the best loaded; each network pays at its floor.
        assertFloor("MXIT0", 2.4, "floor_multiplier_1");
        assertFloor("AMIT1", 1.92, "floor_multiplier_2");
        assertEquals(1, unit("MXIT0").getMediationSource());
        assertEquals(2.4, unit("MXIT0").getCpm(), 1e-9);
        // The banner's ceiling and floor come from the last 5 banner impressions.
        assertEquals(3.0, Double.parseDouble(unit("AMBN0").getCpmCeil()), 1e-9);
        assertFloor("AMBN0", 0.8, "floor_multiplier_2");
        assertTrue(unit("AMBN0").getAdUnitId().endsWith("AMBN0-ceil5.0"));

        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        assertTrue(Mediation.showAnyAdAvailableNative(1, "home", ""));
        await(() -> sent(js, "adsObj.interstitialExitCallBack"));
        assertTrue(sent(js, "ad_tracking_max:interstitial:view:MXIT0:2.4"));
        assertTrue(sent(js, "max_ilrd:"));
        assertEquals(List.of(0.0024), AdmonMediation.Companion.getInstance().getFeatureController().getHistoricClient()
                .getRevenueLatestNImps(1, 1, 1, 1));
        // Shown, the unit asks again, now in the bucket of two loaded units.
        await(() -> loaded("MXIT0"));
        assertFloor("MXIT0", 1.54, "floor_multiplier_2");
    }

    @Test
    public void c_placementControllersFollowTheirCachingRules() throws Exception {
        start();
        // The preloaded AdMob interstitial holds the buffer of its bucket at 1.1x the average.
        assertFloor("AMITPRE0", 2.2, "fm1");
        assertEquals(2, InterstitialAdPreloader.getNumAdsAvailable(unit("AMITPRE0").getAdUnitId()));

        // A failed load counts an attempt in the bucket of the loaded units; past its cap the retry asks no floor.
        AdUnitIt amit1 = (AdUnitIt) unit("AMIT1");
        dm.onAdLoadFailed(5, "AMIT1", "No fill");
        assertEquals(1, amit1.getReloadBucketRetryAttempt());
        assertEquals(2, amit1.getLoadBucketIndex());
        await(() -> amit1.getLoaded());
        assertEquals("no_floor", amit1.getFloorType());

        // Rewarded units ask by bucket too, AdMob's load valued at 1.1x its floor; the best shows and,
        // watched for 5 s to the end, grants the reward.
        assertFloor("AMRV0", 3.6, "floor_multiplier_1");
        assertEquals(3.96, unit("AMRV0").getCpm(), 1e-9);
        assertFloor("MXRV0", 3.0, "floor_multiplier_1");
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        assertTrue(Mediation.showAnyAdAvailableNative(3, "home", ""));
        shadowOf(Looper.getMainLooper()).idle();
        long shownAt = MediationUtil.INSTANCE.getCurrentTimestamp();
        AdmonMediationTest.await(() -> MediationUtil.INSTANCE.getCurrentTimestamp() >= shownAt + 5);
        await(() -> sent(js, "adsObj.grantVideoReward"));
        assertTrue(sent(js, "ad_tracking_max:w2e:view:AMRV0"));

        // The earliest loaded banner shows; every 2 s it is shown again and every 1 s reloaded.
        AdUnit banner = unit("AMBN0");
        int views = banner.getViewCount(), requests = banner.getRequestCount();
        assertTrue(Mediation.showPlacementNative("BANNER", "home", ""));
        assertEquals("AMBN0", dm.getBannerController().getAdUnitNameInView());
        await(() -> banner.getViewCount() >= views + 2 && banner.getRequestCount() > requests);
        // A pause takes the banner down and the resume puts one back; the game's hide takes it away.
        app.pause();
        assertEquals("", dm.getBannerController().getAdUnitNameInView());
        app.resume();
        assertFalse(dm.getBannerController().getAdUnitNameInView().isEmpty());
        dart("hidePlacement");
        assertEquals("", dm.getBannerController().getAdUnitNameInView());
    }

    @Test
    public void d_eligibilityRulesPickTheMediationList() throws Exception {
        start();
        MultiMediationEligibility eligibility = MultiMediationEligibility.Companion.getInstance();
        try {
            // An entry for another install source leaves the default list.
            assertTrue(eligibility.loadRuntimes("AM_MX:paid@0_100&0_100@MX_AM"));
            assertEquals("AMIT0", eligibility.getDefaultAdUnitName(1));
            // A non-payer is held to the second day range.
            assertTrue(eligibility.loadRuntimes("AM_MX:organic@0_100&1_100@MX_AM"));
            assertEquals("AMIT0", eligibility.getDefaultAdUnitName(1));
            // Malformed entries are passed over and the first match wins, its source in any case.
            assertTrue(eligibility.loadRuntimes("AM_MX:organic@0_100|ORGANIC@0_5&0_5@LP_AM|organic@0_5&0_5@MX"));
            assertEquals("LPBN0", eligibility.getDefaultAdUnitName(2));
            assertTrue(eligibility.isAdUnitMediationEligible("AMRV2"));
            assertFalse(eligibility.isAdUnitMediationEligible("MXRV0"));
            // A runtime without entries is refused.
            assertFalse(eligibility.loadRuntimes("AM_MX"));
        } finally {
            eligibility.loadRuntimes(ELIGIBILITY);
        }
    }

    @Test
    public void e_consentReachesBothNetworks() throws Exception {
        start();
        dart("revokeAllConsents");
        await(() -> !AdmobFunctionality.Companion.getUserConsentStatus() && !AppLovinPrivacySettings.hasUserConsent(app.get()));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app.get()));
        dart("grantAllConsents");
        await(() -> AdmobFunctionality.Companion.getUserConsentStatus() && AppLovinPrivacySettings.hasUserConsent(app.get()));
    }
}
