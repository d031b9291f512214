/*
 * Checks that Analytics calls show up in each service's log tag with the values passed, that some
 * Adjust events are sent at most once for each user and token pair, and that remote config values
 * and the Firebase app instance id can be read back. Each test starts with a freshly launched
 * activity that is marked JS-ready, and the activity is torn down afterwards. Most assertions
 * count ShadowLog messages by tag and substring. The last test also checks the JS strings that the
 * bridge recorded.
 */
package in.mellavo.common;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import in.mellavo.Util;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private ActivityController<AppActivity> app;

    @Before
    public void start() throws Exception {
        app = StartApp.launch();
        Util.initJSComplete();
    }

    @After
    public void stop() {
        // The controller is driven through pause, stop and destroy in lifecycle order, so the next
        // test's launch starts from a destroyed activity.
        app.pause().stop().destroy();
    }

    /**
     * Counts the entries under the tag whose message contains the text anywhere, so the text must
     * be narrow enough to match only the intended event. For example, "event tok1 " ends in a
     * space so that it cannot also match a token that begins with "tok1".
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void eventsReachTheirServicesWithTheirValues() {
        Analytics.levelStart("12", "daily", "none");
        Analytics.purchaseBegin(4.99f, "USD", "in.mellavo.pack_800_11", "1", "store");
        Analytics.triggerFacebookEvent("0.5");
        Analytics.triggerAdjustEvent("42", "ev1", "1700000000");

        // The bundle text must be exactly {level=12}, so the "daily" and "none" arguments do not
        // appear in it.
        assertEquals(1, logged("FirebaseAnalytics", "event level_start Bundle[{level=12}]"));
        assertEquals(1, logged("FirebaseAnalytics", "event begin_checkout"));
        assertEquals(1, logged("AppEventsLogger", "fb_mobile_purchase 0.5"));
        // The expected partner text stops after cli=0 with no closing brace, so more entries may
        // follow it.
        assertEquals(1, logged("Adjust", "event ev1 partner {refid=42, gid=8, cli=0"));
    }

    @Test
    public void onceOnlyAdjustEventsFireOncePerTokenAndUser() {
        // Four calls over three user and token pairs. The second call repeats 42/tok1 and is
        // dropped even though its last argument differs, so tok1 is logged twice (users 42 and 43)
        // and tok2 once.
        Analytics.triggerAdjustCustomEvent("42", "tok1", "1");
        Analytics.triggerAdjustCustomEvent("42", "tok1", "2");
        Analytics.triggerAdjustCustomEvent("43", "tok1", "3");
        Analytics.triggerAdjustCustomEvent("42", "tok2", "4");
        assertEquals(2, logged("Adjust", "event tok1 "));
        assertEquals(1, logged("Adjust", "event tok2 "));

        // The repeated install call with the same arguments is logged once, both by its event
        // token and by its evty=install field.
        Analytics.installEvent("42", "g1");
        Analytics.installEvent("42", "g1");
        assertEquals(1, logged("Adjust", "event c01sz8 "));
        assertEquals(1, logged("Adjust", "evty=install"));
    }

    @Test
    public void remoteConfigAndAppInstanceIdAreReadBack() {
        // Each value type goes through its own getter, and a key with no default at all reads as
        // false.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("hints", true, "ratio", 0.25, "days", 7L, "theme", "dark"));
        assertTrue(Analytics.getRemoteConfigBooleanValue("hints"));
        assertEquals(0.25, Analytics.getRemoteConfigDoubleValue("ratio"), 0);
        assertEquals(7, Analytics.getRemoteConfigLongValue("days"));
        assertEquals("dark", Analytics.getRemoteConfigStringValue("theme"));
        assertFalse(Analytics.getRemoteConfigBooleanValue("missing"));

        // The call stores the id in the static field and also sends it to JS as a quoted string
        // argument of userObj.setFirebaseAppInstanceId.
        Analytics.getFirebaseAppInstanceId();
        assertFalse(Analytics.firebaseAppInstanceId.isEmpty());
        assertThat(Cocos2dxJavascriptJavaBridge.getEvaluated(),
                hasItem("userObj.setFirebaseAppInstanceId(\"" + Analytics.firebaseAppInstanceId + "\")"));
    }
}
