/*
 * Checks the game activity's start and lifecycle. The first launch is posted to the local tracking
 * server. Pause and resume flip the JS running flag, store a pause time for mediation and tell
 * Dart. A restart after more than 1440 seconds in the background relaunches the launch intent and
 * ends the process.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.common.flutter.Dart;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /** The start hands the activity to PSUtil and GameSpecific; Game.init posts the first launch with their contexts. */
    @Test
    public void startPostsTheFirstLaunch() throws Exception {
        // Marks the server's request count, so only requests made by this launch are searched.
        int before = LocalServer.requests.size();
        StartApp.launch();
        // The post arrives later, so the test waits for it; the list is copied before each read
        // because the server may still be adding to it.
        AdmonMediationTest.await(() -> new ArrayList<>(LocalServer.requests).stream().skip(before).anyMatch(r -> r.startsWith("POST /tracking/rest") && r.contains("dummy_refid:first_launch:start:")));
        List<String> requests = new ArrayList<>(LocalServer.requests.subList(before, LocalServer.requests.size()));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /tracking/rest") && r.contains("dummy_refid:first_launch:start:")));
    }

    @Test
    public void lifecycleReachesFlutterMediationAndGame() throws Exception {
        ActivityController<AppActivity> app = StartApp.launch();
        int sent = StartApp.dartMessages().size();
        app.pause();
        assertFalse(GameSpecific.getJsActivityRunning());
        // Pausing records a positive last_app_pause_time in the prefs_mediation preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("prefs_mediation", Context.MODE_PRIVATE).getLong("last_app_pause_time", 0) > 0);
        app.resume();
        assertTrue(GameSpecific.getJsActivityRunning());
        // Dart gets one psUtil message per step, onPause then onResume.
        assertEquals("[{\"route\":\"psUtil\",\"action\":\"onPause\",\"appActive\":true}, {\"route\":\"psUtil\",\"action\":\"onResume\",\"appActive\":true}]",
                Dart.messagesFrom(sent).toString());
    }

    @Test
    public void restartRuleNeedsMoreThan1440SecondsAway() {
        long now = Util.getCurrentTimestamp();
        // A background time of 0 gives no restart. Exactly 1440 seconds away gives none either,
        // and 1441 does.
        GameSpecific.setActivityBackgroundTime(0);
        assertFalse(GameSpecific.shouldGameRestart());
        GameSpecific.setActivityBackgroundTime(now - 1440);
        assertFalse(GameSpecific.shouldGameRestart());
        GameSpecific.setActivityBackgroundTime(now - 1441);
        assertTrue(GameSpecific.shouldGameRestart());
    }

    /** The restart ends the process (System.exit), which a security manager turns into an exception here. */
    @Test
    public void restartAfterADayAwayRelaunchesTheLaunchIntent() throws Exception {
        ActivityController<AppActivity> app = StartApp.launch();
        app.pause().stop();
        // Set after pause and stop, so this is the background time in place when restart runs.
        GameSpecific.setActivityBackgroundTime(Util.getCurrentTimestamp() - 1441);
        // Allows every permission but turns System.exit into a SecurityException carrying the
        // status, so the test keeps running past the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.restart();
            fail("the process was to exit");
        } catch (SecurityException e) {
            // The restart exits with status 2.
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Removed in finally so that later tests run without this security manager.
            System.setSecurityManager(null);
        }
        // The relaunch was started before the exit; it targets AppActivity and clears the task.
        Intent relaunch = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
