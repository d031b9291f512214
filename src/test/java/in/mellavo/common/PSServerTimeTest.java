package in.mellavo.common;

import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PSServerTimeTest {
    private static long pings() {
        return new ArrayList<>(LocalServer.requests).stream().filter(r -> r.equals("POST /login/rest data={\"c\":\"user\",\"a\":\"ping\"}&")).count();
    }

    @Test
    public void theLoginServerIsPingedOnceAndItsTimeRunsOnWithTheClock() throws Exception {
        ActivityController<AppActivity> app = StartApp.launch();
        long pings = pings();
        assertTrue(pings > 0);
        app.pause().resume();
        StartApp.settle(Duration.ofSeconds(1));
        assertEquals(pings, pings());

        long time = PSServerTime.getCurrentTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(time + 100, PSServerTime.getCurrentTime());
    }
}
