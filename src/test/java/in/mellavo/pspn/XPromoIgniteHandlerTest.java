/*
 * Drives the cross-promotion install flow through the "pspn" Dart method, whose args carry a
 * sub-method and one comma-separated argument string. Install requests made before the popup
 * engine exists have their state queued for the "popup" engine. That engine's messages are read
 * back as action, package and phase to check their order, including view messages that come after
 * the popup's init report. The last test checks which activity each blacklisted package starts.
 */
package in.mellavo.pspn;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.cocos2dx.javascript.StartApp;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import in.mellavo.common.flutter.Dart;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class XPromoIgniteHandlerTest {

    /**
     * Wraps a pspn call: method names the sub-method, and args is passed through as one string.
     */
    private static String dt(String method, String args) {
        return Dart.call("pspn", args("method", method, "args", args));
    }

    @Test
    public void installRequestsReportTheirStateToThePopup() throws Exception {
        Activity game = StartApp.launch().get();
        // Asked before the popup engine exists: the task's state waits in the popup queue, its view until init succeeds.
        assertEquals("success true", dt("startInstall", "in.mellavo.wordtrip,quests,50,true,false,0"));
        // The install opens the store page for the package.
        assertEquals("market://details?id=in.mellavo.wordtrip", shadowOf(game).getNextStartedActivity().getDataString());
        dt("initModalView", "staging");
        // The popup engine's Dart reports its init on that engine's own channel.
        FlutterEngine popup = FlutterEngineCache.getInstance().get("popup");
        // Dart's init report, initStatus 1, goes through the popup engine's own channel, not the
        // main one.
        assertEquals("success null", Dart.call((call, result) -> popup.getDartExecutor().invokeMethod("in.mellavo.flutter.method", call, result),
                new MethodCall("pspn", args("method", "initStatus", "args", "1"))));
        // Announcing the package as added yields phase 2 for wordtrip; idling the main looper
        // delivers the broadcast.
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:in.mellavo.wordtrip")));
        shadowOf(Looper.getMainLooper()).idle();
        dt("startInstall", "in.mellavo.wordbingo,home,20,false,true,0");
        // Cancelling wordbingo's task answers true and is reported as phase 3.
        assertEquals("success true", dt("cancelTask", "in.mellavo.wordbingo,home"));

        assertEquals("popupMain", popup.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        List<String> got = new ArrayList<>();
        for (Object message : popup.getDartExecutor().getSentMessages("in.mellavo.flutter.message")) {
            JSONObject json = new JSONObject(message.toString());
            // Each message is summed up as its action, or "config" when it has none, plus the
            // package and phase from stateInfo, or from viewParams when stateInfo is absent. View
            // params carry no phase, so they read null.
            JSONObject about = json.has("stateInfo") ? json.getJSONObject("stateInfo") : json.optJSONObject("viewParams");
            got.add(json.optString("action", "config") + (about == null ? "" : " " + about.getString("packageName") + " " + about.opt("phase")));
        }
        assertEquals(List.of("config", "update in.mellavo.wordtrip -1", "init", "view in.mellavo.wordtrip null",
                "update in.mellavo.wordtrip 2", "update in.mellavo.wordbingo -1", "view in.mellavo.wordbingo null",
                "update in.mellavo.wordbingo 3"), got);
    }

    @Test
    public void initModalViewAnswersDart() throws Exception {
        StartApp.launch();
        assertEquals("success null", dt("initModalView", "staging"));
    }

    @Test
    public void blacklistedGamesOpenWithoutAnInstall() throws Exception {
        Activity game = StartApp.launch().get();
        dt("updateBlacklist", "in.crossy.daily_crossword:own,in.mellavo.tripcross:tc");
        dt("startInstall", "in.crossy.daily_crossword,quests,50,true,false,0");
        // The first listed game opens with ACTION_MAIN; the second, also listed, opens its store
        // page.
        assertEquals(Intent.ACTION_MAIN, shadowOf(game).getNextStartedActivity().getAction());
        dt("startInstall", "in.mellavo.tripcross,quests,50,true,false,0");
        assertEquals("market://details?id=in.mellavo.tripcross", shadowOf(game).getNextStartedActivity().getDataString());
        assertNull(shadowOf(game).getNextStartedActivity()); // no install was attempted
    }
}
