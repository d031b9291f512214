package in.mellavo.admon.features.screenTransitionAds;

import static in.mellavo.admon.AdmonMediationTest.await;
import static in.mellavo.admon.AdmonMediationTest.useGame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;
import in.mellavo.admon.util.MediationUtil;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.flutter.Dart;

/**
 * Screen-transition ads from the program's start, for a user outside multi-mediation, with the game's switch for them
 * turned on; the game's screen changes are handed to AdsSdk.onScreenChange. The feature starts once a process, so this
 * class has its own sandbox (the extra instrumented package only sets it apart). Methods run in name order: the job
 * starts the app, the rule test finds it started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.mellavo.admon.features.screenTransitionAds")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTransitionAdsTest {

    private static AdsSdk adsSdk;

    /**
     * A player at puzzle 120 (as the ad library stored the user at an earlier session's end), in variant 1 of the
     * experiment, starts the app; the game turns the feature on and mediation starts as the JS and Dart start it.
     * Variant 1: any day, puzzles above 50, an ad each 2nd change, no cooldowns, at most 2 ads a puzzle, interstitials
     * compared in, "score" an awaited popup; home, shop and settings either side, daily a source only, blocked never.
     */
    static AdsSdk start() throws Exception {
        if (adsSdk != null) return adsSdk;
        RuntimeEnvironment.getApplication().getSharedPreferences("admon_settings", Context.MODE_PRIVATE).edit().putString("USER_DATA_STORE",
                "{\"gameInstallTimeStamp\":-1,\"isUserPayer\":false,\"isUserSubscriber\":false,\"lifetimeIapRevenueSum\":0.0,"
                        + "\"dayLevelIapSum\":{},\"puzzleNumber\":120}").commit();
        StartApp.launch();
        Util.initJSComplete();
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[{\"expName\":\"admon_screen_transition_ads\",\"chosenVariant\":\"1\"}]}");
        Experiment.get();
        GameSpecific.saveToLocalStorage("wc_runtime.json", "{\"rawRuntime\":{\"admon_sta_set1\":\"0_0:50:2:-1_-1_-1_-1_-1_-1:0:2:score:1_1:"
                + "home@2^shop@2^settings@2^daily@1^blocked@-1:0_0:1.5_1.2:-1:0:0:0:0:0:0\"}}");
        PSRuntime.load();
        useGame(Map.of("getIsScreenTransitionAdsEnabled", true));
        Mediation.initMediation();
        adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();
        await(adsSdk::getStaEligibility);
        Dart.call("mediation", Dart.args("a", "grantAllConsents"));
        Dart.call("mediation", Dart.args("a", "unitsComputed", "adUnits", "{\"INTERSTITIAL\":\"it1\",\"RV_BACKFILL\":\"rvb1\",\"APP_OPEN\":\"ao1\"}"));
        await(() -> Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName("INTERSTITIAL").getLoaded());
        return adsSdk;
    }

    /** Hands the game's screen change to the ads SDK, as the game does. */
    static void hand(String cur, String prev, boolean isPopup, boolean upcomingPopup, boolean upcomingAd) {
        adsSdk.onScreenChange("{\"curScreen\":\"" + cur + "\",\"prevScreen\":\"" + prev + "\",\"puzzleInfo\":\"\",\"isPopup\":" + isPopup
                + ",\"upcomingPopup\":" + upcomingPopup + ",\"upcomingAd\":" + upcomingAd + ",\"upcomingFTUE\":false}");
    }

    /** Hands a screen change on; returns what the game heard in the next 6 s (an ad's length). */
    static List<String> change(String cur, String prev, boolean isPopup) throws Exception {
        int from = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        hand(cur, prev, isPopup, false, false);
        StartApp.settle(Duration.ofSeconds(6));
        return Dart.jsFrom(from);
    }

    static List<String> change(String cur, String prev) throws Exception {
        return change(cur, prev, false);
    }

    /** Whether an ad was shown as a screen-transition ad on the change, and closed. */
    static boolean shown(List<String> js, String fromTo) {
        return sent(js, "screen_change:" + fromTo + ":") && js.contains("mediationObj.screenTransitionAdDismiss(\"\")")
                && js.stream().anyMatch(call -> call.contains("Stand-in Network." + fromTo.split("@")[1] + ".screen_transition"));
    }

    static boolean sent(List<String> js, String tracking) {
        return js.stream().anyMatch(call -> call.contains("ad_tracking_max:screen_transition:" + tracking));
    }

    @Test
    public void job_anAdShowsOnEverySecondChangeBetweenListedScreens() throws Exception {
        start();
        assertFalse(sent(change("Home", ""), ""));
        assertTrue(shown(change("shop", "home"), "home@shop"));
        // The shown ad starts the count again: the next change is one short.
        assertTrue(sent(change("settings", "shop"), "trigger_fail:0@0@0@0@0@0@0@0@1@0@0:0@0@0@0@0@0@0@0@1@0@0:shop@settings:"));
    }

    /**
     * A main puzzle's clear, as the game hands it on; returns once the ads SDK's thread has passed it to the
     * screen-transition ads, right after the historic client's record of it, which this waits for.
     */
    static void clear(int puzzle) throws Exception {
        long today = MediationUtil.INSTANCE.getTodayMidNightTimeStampLocalMs();
        long clears = adsSdk.getHistoricClient().getPuzzleClearCount("main", today, today).getFirst();
        adsSdk.onPuzzleClear("main", "30", puzzle, true);
        await(() -> adsSdk.getHistoricClient().getPuzzleClearCount("main", today, today).getFirst() == clears + 1);
        StartApp.drain();
    }

    /** Counts the changes down, with an ad announced by the game so that none is scheduled; ends on home. */
    static void countDown() throws Exception {
        for (String screen : new String[]{"shop", "settings", "home"}) hand(screen, "", false, false, true);
        StartApp.settle(Duration.ofSeconds(1));
    }

    @Test
    public void rule_popupsHoldTheAdScreenValuesPickTheChangesAndAPuzzleTakesAtMostTwo() throws Exception {
        start();
        // The game's JS puts the user in app-open ads too. Interstitials must beat what the last screen-transition
        // ads earned (the stand-ins' pay nothing); a loaded app-open unit is shown without that.
        Mediation.setFlagsForAppOpenAds("0", "0", "1");
        await(() -> Mediation.getInstance().getDecisionMaker().numberOfAppOpenAdUnitsLoaded() > 0);
        clear(121);
        countDown();
        // An announced popup that is awaited holds the ad until the game is back; any other drops it.
        hand("shop", "home", false, true, false);
        assertFalse(sent(change("score", "shop", true), ""));
        assertTrue(shown(change("shop", "score"), "score@shop"));
        countDown();
        hand("shop", "home", false, true, false);
        assertTrue(sent(change("rate", "shop", true), "transition_eligibility_fail:shop@rate:rate:"));
        assertFalse(sent(change("shop", "rate"), ""));

        // A blocked destination, a blocked source before a puzzle and a source-only screen after one fail;
        // a source-only screen before a puzzle shows the puzzle's second ad.
        assertTrue(sent(change("blocked", "shop"), "transition_eligibility_fail:shop@blocked:screen_switch:"));
        assertTrue(sent(change("puzzle", "blocked"), "transition_eligibility_fail:blocked@puzzle:screen_switch:"));
        assertTrue(sent(change("daily", "puzzle"), "transition_eligibility_fail:puzzle@daily:screen_switch:"));
        assertTrue(shown(change("puzzle", "daily"), "daily@puzzle"));
        // A third waits for a main puzzle's clear.
        countDown();
        assertTrue(sent(change("shop", "home"), "trigger_fail:0@0@0@0@0@0@0@1@0@0@0:0@0@0@0@0@0@0@2@0@0@0:home@shop:"));
        clear(122);
        countDown();
        assertTrue(shown(change("shop", "home"), "home@shop"));
    }
}
