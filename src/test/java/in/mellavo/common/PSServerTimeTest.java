/*
 * Verifies that launching pings the login server for its time, that a pause and resume after the
 * time has been stored sends no further ping, and that PSServerTime then advances with the main
 * looper's clock.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import in.mellavo.admon.AdmonMediationTest;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PSServerTimeTest {
    /**
     * Counts the ping POSTs the local server recorded, working on a copy of its request list.
     */
    private static long pings() {
        return new ArrayList<>(LocalServer.requests).stream().filter(r -> r.equals("POST /login/rest data={\"c\":\"user\",\"a\":\"ping\"}&")).count();
    }

    @Test
    public void theLoginServerIsPingedOnceAndItsTimeRunsOnWithTheClock() throws Exception {
        ActivityController<AppActivity> app = StartApp.launch();
        // the ping's answer, once stored, keeps the resume below from pinging again
        AdmonMediationTest.await(() -> app.get().getSharedPreferences("in.crossy.daily_crossword.serverTimePrefs", Context.MODE_PRIVATE)
                .getLong("last_synced_server_time", 0) > 0);
        // Counted only after the sync is stored, so the later assertion compares against every
        // ping up to that point.
        long pings = pings();
        assertTrue(pings > 0);
        app.pause().resume();
        StartApp.settle(Duration.ofSeconds(1));
        assertEquals(pings, pings());

        long time = PSServerTime.getCurrentTime();
        // Idling the main looper for 100 seconds moves the clock forward, and the time rises by
        // exactly 100, so it is counted in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(time + 100, PSServerTime.getCurrentTime());
    }
}
