/*
 * Tests two parts of the ad plug-in. The first test starts the local server and initializes the
 * plug-in with a callback that keeps the failure reasons reported on the test thread. It then
 * passes a series of HTTP status codes to ErrorManager and checks which reasons came back, in
 * order. The second test checks which tracking event a playback position, given against a
 * duration, resolves to.
 */
package com.evtavio.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evtavio.sdk.data.callbacks.AdPlaybackStatus;
import com.evtavio.sdk.data.callbacks.EvtavioAdData;
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm;
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence;
import com.evtavio.sdk.data.enums.FailureReason;
import com.evtavio.sdk.data.enums.InitializationStatus;
import com.evtavio.sdk.enums.PauseReason;
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback;
import com.evtavio.sdk.player.ErrorManager;
import com.evtavio.sdk.util.EvtavioUtil;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class EvtavioPluginTest {

    @Test
    public void eachErrorAnswerOfAnAdRequestGivesItsFailureReason() throws Exception {
        LocalServer.start();
        // What the errors below give; the plugin's own ad requests answer on other threads.
        Thread test = Thread.currentThread();
        List<FailureReason> reasons = new ArrayList<>();
        // The callbacks are set before any error code is handled, so every failure those codes
        // report reaches onAdFailed below.
        EvtavioPlugin.Companion.initialize(RuntimeEnvironment.getApplication(), "test-evtavio-key", "in.crossy.daily_crossword", true, null)
                .setCallbacks(new IEvtavioCallback() {
                    public void onSDKInitialized(InitializationStatus status) {}
                    public void onAdFailed(String adUnitId, FailureReason failureReason) { if (Thread.currentThread() == test) reasons.add(failureReason); }
                    public void onAdPlaybackStatusChanged(EvtavioAdSequence sequence, AdPlaybackStatus status) {}
                    public void onAdClicked(String adUnitId) {}
                    public void onAdPlaybackPaused(PauseReason pauseReason) {}
                    public void onAdPaid(EvtavioAdEcpm evtavioAdEcpm) {}
                    public void onAdDataAvailable(EvtavioAdData adData) {}
                });
        // Six codes go in, but only five reasons are expected, so code 500 must report no failure
        // reason on this thread. A fresh ErrorManager is made for each code, so no state carries
        // from one code to the next.
        for (int code : new int[] {204, 429, 401, 400, 404, 500}) new ErrorManager().handleAdErrors(code, "");
        assertEquals(List.of(FailureReason.NO_AD_AVAILABLE, FailureReason.FREQUENCY_CAP_REACHED, FailureReason.INCORRECT_API,
                FailureReason.INVALID_REQUEST_BODY, FailureReason.AD_NOT_FOUND), reasons);
    }

    @Test
    public void playbackPositionResolvesToTheQuartileEvents() {
        // With a duration of 10000, only positions at or near the quartile marks give an event.
        // Position 2500 is exactly a quarter and 5000 exactly half. A null position, 1000 and 9000
        // fall between marks and resolve to no_action, while 9995 already counts as complete.
        EvtavioUtil util = EvtavioUtil.INSTANCE;
        assertEquals("no_action", util.resolveTrackingEvent(null, 10000));
        assertEquals("no_action", util.resolveTrackingEvent(1000L, 10000));
        assertEquals("first_quartile", util.resolveTrackingEvent(2500L, 10000));
        assertEquals("midpoint", util.resolveTrackingEvent(5000L, 10000));
        assertEquals("third_quartile", util.resolveTrackingEvent(7600L, 10000));
        assertEquals("no_action", util.resolveTrackingEvent(9000L, 10000));
        assertEquals("complete", util.resolveTrackingEvent(9995L, 10000));
    }
}
