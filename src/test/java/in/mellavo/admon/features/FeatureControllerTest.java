/*
 * Tests the ad features that the FeatureController runs: the w2e variable reward, the letter
 * reveal, the IT personalisation gate and in-app data sharing. useGame replaces the game's answers
 * for feature switches, experiment variants and runtime strings, and an @After hook puts the real
 * answers back. The methods run in name order, so the first one sets its answers before
 * Mediation.initMediation starts the features. The later tests reach the same controller through
 * features() and re-initialise single features under their own answers.
 */
package in.mellavo.admon.features;

import static in.mellavo.admon.AdmonMediationTest.await;
import static in.mellavo.admon.AdmonMediationTest.jsCalls;
import static in.mellavo.admon.AdmonMediationTest.startAdmon;
import static in.mellavo.admon.AdmonMediationTest.useGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inmobi.sdk.InMobiSdk;
import com.russhwolf.settings.Settings;
import com.vungle.ads.VungleAds;

import org.cocos2dx.javascript.StartApp;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

import in.mellavo.Util;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.features.historicClient.HistoricClient;
import in.mellavo.admon.features.itAdsPersonalisation.ItAdsPersonalisationController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;
import in.mellavo.admon.util.MediationUtil;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

/**
 * The features that talk to the game start once a process, so this class has its own sandbox (the extra
 * instrumented package only sets it apart) and its first test starts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.mellavo.admon.features.w2eVariableReward")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeatureControllerTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @After
    public void gameAnswersAsItself() {
        // Keeps one test's answers from leaking into the next.
        useGame(null);
    }

    /**
     * startAdmon returns once the controller reports that it is initialised.
     */
    private static FeatureController features() throws Exception {
        startAdmon();
        return AdmonMediation.Companion.getInstance().getFeatureController();
    }

    /** Runs a suspending call of the features to its end. */
    private static void run(Function1<Continuation<? super Unit>, Object> call) throws InterruptedException {
        // Blocks the calling thread until the suspending call ends; the lambda hands runBlocking's
        // continuation to the call.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    /**
     * Builds the expected JS text: the JSON's quotes become \" inside mediationObj.method("..."),
     * so {"rC":"50"} appears as mediationObj.updateW2eVariableReward("{\"rC\":\"50\"}").
     */
    private static String gameCall(String method, String json) {
        return "mediationObj." + method + "(\"" + json.replace("\"", "\\\"") + "\")";
    }

    @Test
    public void bridgeDependentFeaturesStartWithTheMediationByTheGamesSwitchesAndVariants() throws Exception {
        String w2e = gameCall("updateW2eVariableReward", "{\"w2efs\":true,\"reSurP\":false}");
        String letterReveal = gameCall("updateW2eLetterRevealV2", "2@30");
        String itStatus = "mediationObj.updateItAdPersonalisationStatus";
        StartApp.launch();
        Util.initJSComplete();
        // A new user, no payer, in variant 1 of the three features that the game turns on.
        useGame(Map.of("getIsW2eVariableRewardFeatureEnabled", true, "getIsW2eLetterRevealV2Enabled", true,
                "getItAdsPersonalisationEnabled", true, "getExperimentVariant:w2e_variable_reward", 1,
                "getExperimentVariant:w2e_letter_reveal_v2", 1, "getExperimentVariant:admon_it_personalization", 1,
                "getRuntimeData:admon_non_payer_var_reward_set1", "0:7:1:1:blocked:-1:0:0:50_10^0_1",
                "getRuntimeData:w2e_letter_reveal2_var1", "2@30",
                "getRuntimeData:admon_it_personalisation_non_payer_var1", "0:0:0_1_2_3:1@1@1@1:0@0@0@0:60:60:60:60:2:2:2:2"));

        // The game's JS starts the mediation.
        Mediation.initMediation();
        // Each of the three features must report exactly once.
        await(() -> jsCalls(w2e).size() == 1 && jsCalls(letterReveal).size() == 1 && jsCalls(itStatus).size() == 1);
    }

    @Test
    public void w2eRewardIsTheHighestUntilEnoughRewardedImpressionsTodayThenDrawnFromTheBuckets() throws Exception {
        FeatureController features = features();
        HistoricClient client = features.getHistoricClient();
        AdsSdk adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();
        long today = MediationUtil.INSTANCE.getTodayMidNightTimeStampLocalMs();
        adsSdk.updatePendingImpressionDetails();
        // Counts today's rewarded impressions (placement 3), so that the third runtime field sets
        // the limit at one more than now.
        int rewardedToday = client.getPlacementImpsLastNDays(3, -1, today, System.currentTimeMillis()).getFirst();
        // Rewards 50 and 10 with chances 0 and 1; the highest first until one more rewarded impression today.
        String runtime = "0:7:" + (rewardedToday + 1) + ":0:blocked:-1:0:0:50_10^0_1";
        useGame(Map.of("getIsW2eVariableRewardFeatureEnabled", true, "getExperimentVariant:w2e_variable_reward", 1,
                "getRuntimeData:admon_non_payer_var_reward_set1", runtime, "getRuntimeData:admon_payer_var_reward_set1", runtime));
        run(c -> features.getW2eVariableReward().initialize(client, c));
        String highest = gameCall("updateW2eVariableReward", "{\"rC\":\"50\"}");
        String drawn = gameCall("updateW2eVariableReward", "{\"rC\":\"10\"}");
        String none = gameCall("updateW2eVariableReward", "{\"rC\":\"\"}");
        // These are baselines, because earlier tests in this sandbox may already have sent the
        // same strings.
        int highestSent = jsCalls(highest).size(), drawnSent = jsCalls(drawn).size(), noneSent = jsCalls(none).size();

        // Below the limit, the display in "home" sends the highest reward, 50.
        adsSdk.onAdDisplayed(3, "home");
        await(() -> jsCalls(highest).size() == highestSent + 1);
        adsSdk.onImpressionReceived("VIDEO_1", 3, 3, 1, 0.01, 1.0);
        Settings settings = DataBaseHelper.Companion.getInstance().getPrimitiveSettings();
        // The impression must be stored before the pending details are refreshed, or today's count
        // would not reach the limit.
        await(() -> settings.hasKey("FULL_SCREEN_IMPRESSION_DATA_STORE"));
        adsSdk.updatePendingImpressionDetails();
        adsSdk.onAdDisplayed(3, "home");
        await(() -> jsCalls(drawn).size() == drawnSent + 1);
        // "blocked" is the placement named in the runtime, and it gets an empty reward.
        adsSdk.onAdDisplayed(3, "blocked");
        await(() -> jsCalls(none).size() == noneSent + 1);
        // The highest reward was sent only for the first display.
        assertEquals(highestSent + 1, jsCalls(highest).size());
    }

    @Test
    public void inAppDataSharingGivesVungleAndInmobiTheUsersValueAndTracksOnceADay() throws Exception {
        FeatureController features = features();
        Settings settings = DataBaseHelper.Companion.getInstance().getPrimitiveSettings();
        // Dropping the stored tracking time lets today's tracking run in this test.
        settings.remove("IADS_TRACKING_TIME");
        // 60 banner impressions yesterday and no purchase make the user a dolphin to InMobi.
        long yesterday = MediationUtil.INSTANCE.getTodayMidNightTimeStampLocalMs() - DAY;
        DataBaseHelper.Companion.getInstance().getDatabase().getAggregatedImpressionDataQueries().insert(yesterday, 2L, 77L, 1L, 0.05, 60L, 0L);
        useGame(Map.of("getIsIadsEnabled", true, "getExperimentVariant:admon_iads", 1, "getRuntimeData:admon_iads_set1", "7:7"));
        features.getIads().initialize(features.getHistoricClient(), settings);
        Map<String, String> vungle = VungleAds.firstPartyData.getCustomData();
        // Reflection reads and resets InMobiSdk's static interests between loads.
        Field interests = InMobiSdk.class.getDeclaredField("interests");
        interests.setAccessible(true);

        for (int load = 0; load < 2; load++) {
            // Clearing both values before each load shows that every load sets them again.
            vungle.clear();
            interests.set(null, "");
            Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
            await(() -> vungle.containsKey("iap_revenue_7d") && vungle.containsKey("pltv_7d"));
            await(() -> {
                try {
                    return interests.get(null).equals("dolphin");
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
        assertEquals("0.0", vungle.get("iap_revenue_7d"));
        // Two loads give one tracking row per network, so the tracking happens once a day.
        assertEquals(1, jsCalls("ad_tracking:iads:values:vungle:7@0.0@").size());
        assertEquals(1, jsCalls("ad_tracking:iads:values:inmobi:7@dolphin@").size());
    }

    @Test
    public void itGateOpensByPuzzleClearsAndCooldownAsTheLogicSwitchSays() throws Exception {
        features();
        long now = MediationUtil.INSTANCE.getCurrentTimestamp();
        // The two controllers differ only in the runtime's logic switch: "1@1@1@1" opens on clears
        // or cooldown, and "0@0@0@0" needs both.
        ItAdsPersonalisationController either = itController("1@1@1@1");
        ItAdsPersonalisationController both = itController("0@0@0@0");

        // Right after an interstitial from a main puzzle neither opens; two main clears open "either".
        either.setItViewCallFromMainPuzzle(true);
        either.resetParameters();
        assertFalse(either.canUserViewItAd());
        // The wait below shows that one of these two clears counted; with the next clear the total
        // reaches two and "either" opens.
        either.onPuzzleClear("daily_1");
        either.onPuzzleClear("Main_Puzzle-2");
        await(() -> either.getSessionData().contains("\"numPuzzleCompleteSinceInterstitial\":1"));
        assertFalse(either.canUserViewItAd());
        either.onPuzzleClear("main");
        await(either::canUserViewItAd);
        // No clears, but the last show was 61 s ago, past the 60 s cooldown, so "either" is open.
        either.loadData("{\"numPuzzleCompleteSinceInterstitial\":0,\"lastItPlacementShowTime\":" + (now - 61) + "}");
        assertTrue(either.canUserViewItAd());

        // "both" needs the clears and the 60 s cooldown.
        both.loadData("{\"numPuzzleCompleteSinceInterstitial\":2,\"lastItPlacementShowTime\":" + now + "}");
        // Two clears with a show right now, then one clear past the cooldown, both stay closed;
        // only both together open it.
        assertFalse(both.canUserViewItAd());
        both.loadData("{\"numPuzzleCompleteSinceInterstitial\":1,\"lastItPlacementShowTime\":" + (now - 61) + "}");
        assertFalse(both.canUserViewItAd());
        both.loadData("{\"numPuzzleCompleteSinceInterstitial\":2,\"lastItPlacementShowTime\":" + (now - 61) + "}");
        assertTrue(both.canUserViewItAd());
    }

    /** An IT personalisation controller started on a runtime whose logic switch is the given field. */
    private static ItAdsPersonalisationController itController(String logicSwitch) throws Exception {
        // Only the fourth field changes between the controllers.
        String runtime = "0:0:0_1_2_3:" + logicSwitch + ":0@0@0@0:60:60:60:60:2:2:2:2";
        useGame(Map.of("getItAdsPersonalisationEnabled", true, "getExperimentVariant:admon_it_personalization", 1,
                "getRuntimeData:admon_it_personalisation_non_payer_var1", runtime, "getRuntimeData:admon_it_personalisation_payer_var1", runtime));
        // Each is a new controller, separate from the feature controller's own, and is initialised
        // by its suspending initialize.
        ItAdsPersonalisationController controller = new ItAdsPersonalisationController();
        run(controller::initialize);
        return controller;
    }
}
