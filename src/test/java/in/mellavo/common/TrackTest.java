/*
 * Checks where native tracking goes. While Util.initJSComplete is false, trackCounterNative posts
 * a sync request to the tracking server tagged with the stored user's refId. Once JS is ready, the
 * same call becomes a processNativeTracking JS call. The second test shows that a stored tracking
 * file is loaded into a fresh Track and written back with its fields intact.
 */
package in.mellavo.common;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.common.flutter.Dart;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Test
    public void trackingGoesToTheServerBeforeJsIsUpAndToJsAfter() throws Exception {
        StartApp.launch();
        // The refId R1 in this stored user is sent as rid and prefixes the tracked event.
        GameSpecific.saveToLocalStorage("wc_user.json", "{\"refId\":\"R1\",\"name\":\"\",\"email\":\"\",\"gender\":\"\",\"fbid\":\"\","
                + "\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
        // Setting the flag directly marks JS as not ready, which sends tracking to the server.
        Util.initJSComplete = false;
        int before = LocalServer.requests.size();
        Track.trackCounterNative("store", "open", "home", "", "", "", "", "1", "");
        StartApp.settle(Duration.ofSeconds(1));
        // The event's fields follow the refId, joined by colons; the test waits until the request
        // carrying them shows up.
        AdmonMediationTest.await(() -> new ArrayList<>(LocalServer.requests).stream().anyMatch(r -> r.contains("\"tr\":\"R1:store:open:home:")));
        List<String> posted = new ArrayList<>(LocalServer.requests.subList(before, LocalServer.requests.size()));
        assertTrue(posted.toString(), posted.stream().anyMatch(r -> r.startsWith("POST /tracking/rest data={\"c\":\"track\",\"a\":\"sync\"")
                && r.contains("\"rid\":\"R1\"") && r.contains("\"tr\":\"R1:store:open:home:")));

        Util.initJSComplete();
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        Track.trackCounterNative("store", "buy", "a:b\nc", "", "", "", "", "1", "");
        // In a field, a colon becomes a dash and the newline is dropped, so a:b\nc turns into
        // a-bc; empty fields leave runs of colons.
        assertTrue(Dart.jsFrom(js).contains("trackObj.processNativeTracking(\"store:buy:a-bc:::::1:\")"));
    }

    @Test
    public void storedTrackingSurvivesARestart() throws Exception {
        StartApp.launch();
        GameSpecific.saveToLocalStorage("wc_native_track.json", "{\"data\":[{\"e\":\"x\"}],\"lastSync\":123,\"origin\":42,\"trackingIndex\":7}");
        // Clearing the cached instance makes Track.get build a new one from storage.
        Track.track = null;
        Track track = Track.get();
        assertEquals(1, track.getNumEntries());
        assertEquals(123, track.getLastSync());
        // save must keep origin and trackingIndex, which the getters above do not expose, so they
        // are read back from storage.
        track.save();
        JSONObject saved = new JSONObject(GameSpecific.loadFromLocalStorage("wc_native_track.json"));
        assertEquals(42, saved.getInt("origin"));
        assertEquals(7, saved.getInt("trackingIndex"));
        assertEquals("x", saved.getJSONArray("data").getJSONObject(0).getString("e"));
    }
}
