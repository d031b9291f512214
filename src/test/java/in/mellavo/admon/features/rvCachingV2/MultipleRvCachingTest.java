package in.mellavo.admon.features.rvCachingV2;

import static in.mellavo.admon.AdmonMediationTest.await;
import static in.mellavo.admon.AdmonMediationTest.jsCalls;
import static in.mellavo.admon.src.controller.MediationTest.dart;
import static in.mellavo.admon.src.controller.MediationTest.launch;
import static in.mellavo.admon.src.controller.MediationTest.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.reflect.Field;
import java.time.Duration;

import org.cocos2dx.javascript.AppActivity;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import in.mellavo.GameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.flutter.Dart;

/**
 * RV caching v2 from the program's start, for a user outside multi-mediation (the Java MAX path). The feature and
 * multi-mediation are decided once a process, so this class has its own sandbox; as in MediationTest, MediationUtil's
 * clock follows Robolectric's simulated time, so that a 30 s video counts as watched. Methods run in name order: the
 * job starts the app, the rule test reads the user's variant from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"in.mellavo.admon.src.supplemental", "in.mellavo.admon.features.rvCachingV2"})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultipleRvCachingTest {
    @Test
    public void job_unitsStartOneByOneReloadWhenUnshownAndRetryFailedLoadsWithBackOff() throws Exception {
        // A device with 1 GB free, in variant 1 of admon_w2e_max: from day 0, up to 3 units, one a second past a
        // 500 MB memory check; unshown ads are reloaded after 2 s, failed loads retried after 1 s doubling up to 2 s.
        ActivityController<AppActivity> app = launch();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[{\"expName\":\"admon_w2e_max\",\"chosenVariant\":\"1\"}]}");
        Experiment.get();
        GameSpecific.saveToLocalStorage("wc_runtime.json", "{\"rawRuntime\":{\"admon_w2e_caching_set1\":\"1:0_0:0_0:500:3:1:0:1_0.9:0:2:1_2\"}}");
        PSRuntime.load();
        Mediation.initMediation();
        dart("a", "sessionData", "bannerVariant", 1, "interstitialVariant", 1, "videoVariant", 1);
        dart("a", "grantAllConsents");
        // Dart's units hold four rewarded units for the feature; the runtime allows three.
        dart("a", "unitsComputed", "adUnits", "{\"INTERSTITIAL\":\"it1\",\"VIDEO_1\":\"rv1\",\"MULTIPLE_REWARDED\":"
                + "\"{\\\"video_0\\\":\\\"m0\\\",\\\"video_1\\\":\\\"m1\\\",\\\"video_2\\\":\\\"m2\\\",\\\"video_3\\\":\\\"m3\\\"}\"}");

        await(() -> MaxAds.getInstance().getMaxMediationRewardedVideoHandler().getInitializedAdUnitNames(":").equals("video_0:video_1:video_2")
                && unit("video_2").getLoaded());
        assertFalse(Mediation.getInstance().getIsMultiMediationEnabled());
        assertTrue(jsCalls("w2e:load:video_1:").size() > 0);
        // An ad left unshown is destroyed and loaded anew.
        await(() -> jsCalls("w2e:request:video_0:NOT_SHOWN_TIMER").size() > 0);
        assertTrue(jsCalls("w2e:destroy:video_0:rvcv2@NOT_SHOWN_TIMER").size() > 0);

        // The best loaded unit shows; while it plays, the network stops filling it (its floor is above a ceiling).
        int from = jsCalls("").size();
        assertTrue(Mediation.showAnyAdAvailableNative(3, "home", ""));
        await(() -> Dart.jsFrom(from).stream().anyMatch(js -> js.contains("w2e:view:video_")));
        String shown = Dart.jsFrom(from).stream().filter(js -> js.contains("w2e:view:video_")).findFirst().get().split(":")[3];
        MaxRewardedAd ad = MaxRewardedAd.getInstance(unit(shown).getAdUnitId());
        ad.setExtraParameter("mCv4b", "-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Dart.jsFrom(from).stream().anyMatch(js -> js.startsWith("adsObj.grantVideoReward")));

        // The reload after the close fails; retries come 1 s, then 2 s, then 2 s (the cap) after each failure.
        String retry = "w2e:request:" + shown + ":retry_request:", failed = "w2e:load_fail:" + shown + ":";
        await(() -> jsCalls(retry).size() == 1);
        long first = System.nanoTime();
        await(() -> jsCalls(retry).size() == 2);
        long second = System.nanoTime();
        assertTrue((second - first) / 1e6 >= 1900);
        await(() -> jsCalls(failed).size() == 3);
        ad.setExtraParameter("mCv4b", "");
        await(() -> jsCalls(retry).size() == 3);
        assertTrue((System.nanoTime() - second) / 1e6 < 3500);
        await(() -> unit(shown).getLoaded());
    }

    @Test
    public void rule_runtimeTakesTheFirstSetOfTheUsersVariantAndRefusesBrokenSets() {
        // The user is in variant 1 (from the job): the second set names it; empty fields keep their defaults.
        MultipleRvCachingRuntime runtime = new MultipleRvCachingRuntime();
        assertTrue(runtime.loadRuntimes("2_5:0_0:0_0:9:9:9:1:9_9:1:9:9_9#3_1:-1_7::::::3_1.1:1:60:2_64#1:0_0:0_0:9:9:9:1:9_9:1:9:9_9"));
        assertEquals(-1, runtime.getPayerMinDiff());
        assertEquals(7, runtime.getNonPayerMinDiff());
        assertEquals(500, runtime.getMinMemoryAvailable());
        assertEquals(3, runtime.getFloorCalculationIndex());
        assertEquals(1.1, runtime.getFloorMultiplier(), 1e-9);
        assertTrue(runtime.getOtherSourceBucketChangeEligible());
        assertEquals(60, runtime.getReloadNotShownCooldown());
        assertEquals(64, runtime.getMaxRetryGap());
        // No set for the variant, a short set before it, or a retry gap below its minimum turns the feature off.
        assertFalse(new MultipleRvCachingRuntime().loadRuntimes("2:0_0:0_0:500:3:1:0:1_0.9:0:2:1_2##"));
        assertFalse(new MultipleRvCachingRuntime().loadRuntimes("2:0_0#1:0_0:0_0:500:3:1:0:1_0.9:0:2:1_2#"));
        assertFalse(new MultipleRvCachingRuntime().loadRuntimes("1:0_0:0_0:500:3:1:0:1_0.9:0:2:5_2##"));
    }

    @Test
    public void rule_emptyMultipleRewardedConfigTurnsTheFeatureOff() throws Exception {
        // The feature is on from the job; its units are taken as not yet read, and the config for them comes empty.
        Field initAdUnitsDone = MultipleRvCaching.class.getDeclaredField("initAdUnitsDone");
        initAdUnitsDone.setAccessible(true);
        initAdUnitsDone.setBoolean(MultipleRvCaching.INSTANCE, false);
        assertTrue(MultipleRvCaching.INSTANCE.getFeatureEligibility());
        assertFalse(MultipleRvCaching.INSTANCE.initAdUnits("{\"MULTIPLE_REWARDED\":\"\"}"));
        assertFalse(MultipleRvCaching.INSTANCE.getFeatureEligibility());
    }
}
