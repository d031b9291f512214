/*
 * Checks that the install referrer is read once per install when the app starts and is logged as a
 * Firebase install or react event with its utm values split into fields. A missing utm_source
 * becomes source=unknown, and a malformed percent escape is kept as given. An install-referrer
 * broadcast is handed on to the Adjust and GAv4 log tags. The referrer is supplied in a system
 * property before launch and is cleared in teardown.
 */
package in.mellavo.common;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private ActivityController<AppActivity> app;

    @After
    public void stop() {
        System.clearProperty("crossy.referrer");
        // installBroadcastIsHandedOn never launches the app, so app can still be null here.
        if (app != null) app.pause().stop().destroy();
    }

    /**
     * Collects messages under either event name, so a second referrer read is counted whichever
     * name it is logged under.
     */
    private static List<String> installEvents() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("event install ") || msg.startsWith("event react ")).collect(Collectors.toList());
    }

    @Test
    public void startReadsTheReferrerOncePerInstall() throws Exception {
        System.setProperty("crossy.referrer", "utm_source=fb&utm_medium=cpc&utm_term=t1&utm_content=c1&utm_campaign=spring");
        app = StartApp.launch();

        List<String> events = installEvents();
        assertEquals(1, events.size());
        for (String value : new String[]{"source=fb", "medium=cpc", "term=t1", "content=c1", "campaign=spring"}) {
            assertThat(events.get(0), containsString(value));
        }

        // With the install_referrer flag set in prefs_misc, a fresh connection must log no second
        // event.
        app.get().getSharedPreferences("prefs_misc", Context.MODE_PRIVATE).edit().putBoolean("install_referrer", true).commit();
        new InstallReferrer().startConnection(app.get());
        StartApp.settle(Duration.ofMillis(200));
        assertEquals(1, installEvents().size());
    }

    @Test
    public void referrerWithoutUtmValuesIsTrackedAsUnknownSource() throws Exception {
        // Given before the start, as in the test above: a 30 s timer left by an earlier start may mark the
        // referrer fetched at any time, and a later connection would then read nothing.
        System.setProperty("crossy.referrer", "utm_medium&gclid=x%3Dy");
        app = StartApp.launch();

        // utm_medium has no "=" and there is no utm_source, so the event should carry
        // source=unknown and an empty medium. If no such event exists, the empty string fails the
        // match below.
        String event = installEvents().stream().filter(e -> e.contains("source=unknown")).findFirst().orElse("");
        // The regex requires medium= to be followed directly by "," or "}", meaning the value is
        // empty. The event text is passed as the failure message.
        assertTrue(event, event.matches(".*\\bmedium=[,}].*"));
    }

    @Test
    public void malformedEscapeInTheReferrerIsKeptAsGiven() throws Exception {
        System.setProperty("crossy.referrer", "utm_source=fb&utm_medium=50%off");
        app = StartApp.launch();

        List<String> events = installEvents();
        assertEquals(1, events.size());
        assertThat(events.get(0), containsString("source=fb"));
        // "%of" is not a valid escape, and the value is logged exactly as given instead of being
        // decoded or dropped.
        assertThat(events.get(0), containsString("medium=50%off"));
    }

    @Test
    public void installBroadcastIsHandedOn() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        // Running the main looper until idle delivers the broadcast to its receivers before the
        // logs are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertThat(ShadowLog.getLogsForTag("Adjust").toString(), containsString("install referrer utm_source=ads"));
        assertThat(ShadowLog.getLogsForTag("GAv4").toString(), containsString("campaign referrer utm_source=ads"));
    }
}
