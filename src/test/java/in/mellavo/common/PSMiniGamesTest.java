/*
 * Checks the mini-game bridge in both directions: calls from the game become JSON messages for
 * Dart, and Dart calls become JavaScript strings for the game. openedWith notes the Dart message
 * count, calls playGame, creates a FlutterViewActivity, and returns the first message sent since,
 * which is the open payload. The second test covers how the dash-separated game info is read
 * depending on the route.
 */
package in.mellavo.common;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

@RunWith(RobolectricTestRunner.class)
public class PSMiniGamesTest {

    /** What the game's Flutter screen is opened with, once it is created. */
    private static Object openedWith(String route, String gameInfo) {
        int from = StartApp.dartMessages().size();
        PSMiniGames.playGame(route, gameInfo);
        // Creating the activity is the step the open message waits for, so without it
        // messagesFrom(from) would have nothing to return.
        Robolectric.buildActivity(FlutterViewActivity.class).create();
        return Dart.messagesFrom(from).get(0);
    }

    @Test
    public void miniGameCallsReachDartAndDartActionsReachJs() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        int from = StartApp.dartMessages().size();
        // The colon-separated list gives one init message per route, in order, and configData
        // splits its colon-separated value into a string array.
        PSMiniGames.initMiniGames("LetterRush:Boggle");
        PSMiniGames.configData("LetterHunt", "5:10:x");
        assertEquals(List.of("{\"route\":\"LetterRush\",\"action\":\"init\"}", "{\"route\":\"Boggle\",\"action\":\"init\"}",
                "{\"route\":\"LetterHunt\",\"action\":\"config\",\"config\":[\"5\",\"10\",\"x\"]}"), Dart.messagesFrom(from));
        // The eight dash-separated fields map in order to currentTickets, endTimeStamp,
        // miniEventID, puzzleTheme, screenName, maxTicketsAllowed, profileData and meOptsData; the
        // numeric fields become numbers and defaultID becomes -1. Opening Boggle also puts the
        // Flutter banner at the top.
        assertEquals("{\"route\":\"Boggle\",\"action\":\"open\",\"currentTickets\":3,\"endTimeStamp\":900,\"miniEventID\":-1,\"puzzleTheme\":\"gold\",\"screenName\":\"home\",\"maxTicketsAllowed\":10,\"profileData\":\"p\",\"meOptsData\":\"m\"}",
                openedWith("Boggle", "3-900-defaultID-gold-home-10-p-m"));
        assertTrue(FlutterBridge.getFlutterBannerPositionTop());

        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // The "a" pair names the action; the remaining pairs are what get passed on to JS.
        assertEquals("success true", Dart.call("Boggle", args("a", "closeGame", "score", 40, "wordsSolved", 7)));
        Dart.call("WordSearch", args("a", "startRewardedVideo"));
        Dart.call("LetterRush", args("a", "initComplete", "gameName", "LetterRush"));
        Dart.call("PSContent", args("a", "redirectToLbScreen", "type", "lb"));
        // startRewardedVideo and initComplete pass a plain string (the route, or the gameName
        // value), while closeGame and redirectToLbScreen pass the remaining pairs as JSON; the
        // PSContent call goes to a different JS object.
        assertEquals(List.of("psMiniGamesObj.closeGame(\"{\\\"score\\\":40,\\\"wordsSolved\\\":7}\")",
                "psMiniGamesObj.startRewardedVideo(\"WordSearch\")",
                "psMiniGamesObj.miniGameInitComplete(\"LetterRush\")",
                "miniEventsAdvancedOptsObj.handleRedirection(\"{\\\"type\\\":\\\"lb\\\"}\")"), Dart.jsFrom(js));
    }

    @Test
    public void playGameReadsItsInfoByRoute() throws Exception {
        StartApp.launch();
        // LetterHunt keeps its info as one raw string under info, and the banner is not placed at
        // the top.
        assertEquals("{\"route\":\"LetterHunt\",\"action\":\"open\",\"info\":\"7-a-b\"}", openedWith("LetterHunt", "7-a-b"));
        assertFalse(FlutterBridge.getFlutterBannerPositionTop());
        // Here the event id stays a string because it is not defaultID.
        assertEquals("{\"route\":\"WordSearch\",\"action\":\"open\",\"currentTickets\":5,\"endTimeStamp\":100,\"miniEventID\":\"ev7\",\"puzzleTheme\":\"t\",\"screenName\":\"s\",\"maxTicketsAllowed\":9,\"profileData\":\"p\",\"meOptsData\":\"m\"}",
                openedWith("WordSearch", "5-100-ev7-t-s-9-p-m"));
        // Short info: what was read before the gap is still sent.
        assertEquals("{\"route\":\"XWordSearch\",\"action\":\"open\",\"currentTickets\":2,\"endTimeStamp\":50}", openedWith("XWordSearch", "2-50"));
    }
}
