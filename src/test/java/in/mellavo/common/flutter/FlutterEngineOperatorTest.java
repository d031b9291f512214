/*
 * Calls the method channel as the Dart module would and checks where each call lands: the answer
 * Dart gets, the JavaScript the game evaluates, stored files, log entries and started activities.
 * The first test walks a table of calls, marking the evaluated JS count before each so that only
 * that call's JS is searched. It then checks the side effects that are not JS. The second test
 * covers answers that depend on device state or on missing arguments.
 */
package in.mellavo.common.flutter;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Experiment;

@RunWith(RobolectricTestRunner.class)
public class FlutterEngineOperatorTest {

    @Test
    public void eachDartMethodReachesItsTargetAndAnswers() throws Exception {
        Activity game = StartApp.launch().get();
        Util.initJSComplete();
        // Stores an experiment list in which flutterExp chose variant "2" and loads it, so the
        // "experiment" row below answers "success 2".
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[{\"expName\":\"flutterExp\",\"chosenVariant\":\"2\"}]}");
        Experiment.get();
        // method, arguments, answer, JS function it calls, a value that call carries
        Object[][] routes = {
                {"acceptPrivacyPolicy", null, "success 1", "userObj.acceptPrivacyPolicy", ""},
                {"updateNameEmail", args("name", "Ann", "email", "ann@mail.test"), "success 1", "userObj.updateNameEmail", "ann@mail.test"},
                {"updateAgeRange", args("cmin", "18", "cmax", "24"), "success 1", "userObj.updateAgeRange", "24"},
                {"updateChosenCountry", args("cc", "FR"), "success 1", "userObj.updateChosenCountry", "FR"},
                {"sendTrackingFlutter", args("k", "quest", "p", "daily", "c", "open", "o", "", "f", "", "g", "", "co", "3"), "success 1", "trackObj.processNativeTracking", "quest:daily:open:::::3"},
                {"startPurchase", args("name", "in.mellavo.pack_none", "type", "inapp", "puzzle", "p"), "none", "paymentsObj.purchaseFailed", "in.mellavo.pack_none"},
                {"safeMode", null, "success true", "safeModeHandlerObj.safeModeTicketCreationResponse", ""},
                {"flutterOnPause", null, "success true", "utilObj.onPauseFromFlutter", ""},
                {"storeInitDone", null, "none", "psUtilObj.storeViewInitDone", ""},
                {"psUtil", args("a", "configInitSuccess"), "success true", "trackObj.processNativeTracking", "config_init_retry"},
                {"offerwall", args("method", "offerwallSurfacingOpts", "userFlowForOfferwall", "2"), "success true", "admonOfferwallObj.updateOfferwallSurfacingOptsFlow", "2"},
                {"showOfferwall", args("src", "quests_screen", "trackSpecies", "t"), "none", "trackObj.processNativeTracking", "offerwall"},
                {"onPspnModuleInteracted", args("method", "questsObj.refresh", "args", "{}"), "success null", "questsObj.refresh", "{}"},
                {"mediation", args("a", "initMediationSdkDefault"), "success true", null, null},
                {"experiment", args("name", "flutterExp"), "success 2", null, null},
                {"logFlutterException", args("e", "boom", "s", "#0      Board.tap (package:game/board.dart:12:3)"), "success 1", null, null},
                {"IAM", args("a", "triggerEvent", "event", "level_end"), "success true", null, null},
                {"areAnyOfTheAppsAvailable", args("listOfApps", "com.absent.game,in.crossy.daily_crossword"), "success true", null, null},
                {"getInstalledApps", args("bundleIds", "com.absent.game,in.crossy.daily_crossword", "gameIds", "9,8"), "success [8]", null, null},
                {"updateQuestNotifs", args("dailyQuestUnlockTime", 100, "shouldShowDailyQuestNotif", true, "isDailyQuestCompleted", false), "success null", null, null},
                {"noSuchMethod", null, "notImplemented", null, null},
        };
        for (Object[] route : routes) {
            // Marks how many JS calls exist before this route, so jsFrom returns only the ones
            // this route causes.
            int from = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
            // The route name is the failure message, so a mismatch names the method that answered
            // wrongly.
            assertEquals((String) route[0], route[2], Dart.call((String) route[0], route[1]));
            List<String> js = Dart.jsFrom(from);
            if (route[3] != null) {
                // A match needs a JS call that begins with the function name and "(" and contains
                // the carried value. Rows carrying "" are checked on the function name alone, and
                // rows with no function skip the check. For example, the sendTrackingFlutter row
                // expects its k, p and c values, several empty fields and its co value 3, joined
                // by colons.
                assertTrue(route[0] + " " + js, js.stream().anyMatch(call -> call.startsWith(route[3] + "(") && call.contains((String) route[4])));
            }
        }
        // The updateQuestNotifs row stores its arguments in notif_wc_quests.json, here the unlock
        // time 100.
        assertTrue(GameSpecific.loadFromLocalStorage("notif_wc_quests.json").contains("\"dailyQuestUnlockTime\":100"));
        // The logFlutterException row logs a throwable with message "boom" under the "Crashlytics"
        // tag, and the test finds it by that message.
        Throwable reported = ShadowLog.getLogsForTag("Crashlytics").stream().filter(log -> log.throwable != null && "boom".equals(log.throwable.getMessage())).findFirst().get().throwable;
        assertEquals(new StackTraceElement("Board", "tap", "game/board.dart", 12), reported.getStackTrace()[0]);
        // The IAM triggerEvent row logs its event name, level_end, under the FIAM tag.
        assertTrue(ShadowLog.getLogsForTag("FIAM").stream().anyMatch(log -> log.msg.contains("level_end")));

        assertEquals("success null", Dart.call("showNativeToast", args("msg", "Saved")));
        // The clock is settled for 100 ms before the toast is read.
        StartApp.settle(Duration.ofMillis(100));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("success null", Dart.call("launchUrl", args("url", "https://help.example/faq")));
        // launchUrl starts an activity whose data is exactly the given URL.
        assertEquals("https://help.example/faq", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals("success null", Dart.call("launchAnotherApp", args("bundleId", "in.crossy.daily_crossword")));
        // launchAnotherApp starts an intent in the launcher category for the given bundle.
        assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
        // The flag is cleared first, so seeing it set again shows that initializeCustomView set
        // it.
        FlutterBaseActivity.setIsFlutterActivityStartPending(false);
        assertEquals("success null", Dart.call("initializeCustomView", null));
        assertTrue(FlutterBaseActivity.getIsFlutterActivityStartPending());
    }

    @Test
    public void answersFollowTheirBranches() throws Exception {
        Activity game = StartApp.launch().get();
        Util.initJSComplete();
        // With no battery capacity set on the shadow, getBatteryLevel answers with error code
        // UNAVAILABLE; once the capacity is 57 it answers "success 57".
        assertEquals("error UNAVAILABLE", Dart.call("getBatteryLevel", null));
        shadowOf((BatteryManager) game.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals("success 57", Dart.call("getBatteryLevel", null));

        // data_privacy with no arguments fails with error code Exception.
        assertEquals("error Exception", Dart.call("data_privacy", null));

        int from = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // Without a co argument, the count field reads 1 and the string ends in "1:". Here exactly
        // one JS call is made.
        Dart.call("sendTrackingFlutter", args("k", "hint", "p", "used", "c", "rv", "o", "", "f", "", "g", ""));
        assertEquals(List.of("trackObj.processNativeTracking(\"hint:used:rv:::::1:\")"), Dart.jsFrom(from));
    }
}
