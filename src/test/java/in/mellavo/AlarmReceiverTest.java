/*
 * Robolectric tests for the game's local notifications. Util and GameSpecific schedule alarms with
 * AlarmManager, each carrying a JSON "info" extra with a type. AlarmReceiver turns a delivered
 * alarm into notification 10007, whose content intent opens AppActivity with tracking extras.
 * Which notification is posted depends on the game state in wc_native.json and the runtime
 * notif_priority in wc_runtime.json, which the helpers write to Cocos local storage before each
 * case. Alarms are found by their info string and either delivered straight to the receiver or
 * fired through the shadow alarm manager. The last test follows a notification tap through
 * AppActivity to the JS tracking calls.
 */
package in.mellavo;

import static in.mellavo.admon.AdmonMediationTest.jsCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.List;

import in.mellavo.common.PSRuntime;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private static final long HOUR = 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The launched game, paused in one test so that it is no longer in front.
     */
    private ActivityController<AppActivity> game;

    @Before
    public void launch() throws Exception {
        // the launched app is live, so no alarm run schedules the process exit
        game = StartApp.launch();
        // Clears anything posted during launch, so a notification read later can only come from
        // this test.
        notifications.cancelAll();
    }

    /** Stores the game state that the JS writes, with the given keys over plain defaults. */
    static void storeGame(JSONObject keys) throws Exception {
        // Plain defaults for every key of the stored state: the tests set only the keys each case
        // needs.
        JSONObject o = new JSONObject("{lastLogin:0,lastPlayedTimeStamp:0,lastUnlockedPuzzle:1,lastUnlockedPuzzleCompleted:false,"
                + "consecutiveLogins:1,nextNotifTime:0,strKey:'',strClue:'',d0_Archive:0,lastNotifTimestamp:'',newPurchaseFLow:0,"
                + "dailyMiniIdForCurrentDay:0,dailyMiniCompletedForCurrentDay:false,streakAchievementProximity:0,streakAchievementType:0,"
                + "streakPuzzleAchievementProximity:0,streakPuzzleAchievementType:0,streakWeekAchievementProximity:0,"
                + "streakWeekAchievementType:0,isPayer:false,lastRewardedVideoTimestamp:0,lastRewardedOfferwallTimestamp:0,"
                + "getMysteryW2eCooldown:0,installTimeStamp:0,isWeeklyQuestLocked:true,weeklyQuestStartTime:0,weeklyQuestCompleted:false,"
                + "weeklyQuestExp:0,isSubscriber:false,offerwallSaleExp:0,isPIAPDealRunning:false,isCurrentDealBrewed:false}");
        for (java.util.Iterator<String> key = keys.keys(); key.hasNext(); ) {
            String name = key.next();
            // put replaces a default and also adds keys the defaults lack, such as
            // pIAPDealStartTS.
            o.put(name, keys.get(name));
        }
        Cocos2dxLocalStorage.setItem("wc_native.json", o.toString());
    }

    private static void storeRuntime(String notifPriority) throws Exception {
        Cocos2dxLocalStorage.setItem("wc_runtime.json", new JSONObject().put("rawRuntime",
                new JSONObject().put("notif_priority", notifPriority)).toString());
        // Reloading makes the new notif_priority take effect for the next receive.
        PSRuntime.load();
    }

    private ScheduledAlarm alarm(String info) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches the info string exactly, so the key order in the JSON text matters. The
            // method returns null when no scheduled alarm carries that info.
            if (info.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("info"))) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm broadcast as the alarm manager delivers it. */
    private Notification receive(String info) {
        // Calls the receiver directly, skipping the alarm manager, with the same info extra an
        // alarm carries.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("info", info));
        // Every alarm notification here uses id 10007, so this returns the latest one posted, or
        // null if none.
        return shadowOf(notifications).getNotification(10007);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void setupDailyAlarmSetsMorningAndEveningAlarmsFromTheNotifTime() throws Exception {
        // nextNotifTime is in seconds, 20 hours from now.
        long notifTime = System.currentTimeMillis() / 1000 + 20 * 3600;
        storeGame(new JSONObject().put("nextNotifTime", notifTime));
        // A type 4 alarm is set first, so the daily setup can be seen cancelling it.
        Util.setupAlarmAfter(30, 4);
        assertNotNull(alarm("{\"type\":4}"));

        GameSpecific.setupDailyAlarm();

        assertNull("request codes 1 to 6 are cancelled first", alarm("{\"type\":4}"));
        ScheduledAlarm morning = alarm("{\"type\":5}"), evening = alarm("{\"type\":2}");
        // notifTime minus 14 hours is 6 hours from now, and minus 4 hours is 16 hours from now.
        // Each alarm must fall within the hour after its mark, in milliseconds.
        long morningOffset = morning.triggerAtTime - (notifTime * 1000 - 14 * HOUR);
        long eveningOffset = evening.triggerAtTime - (notifTime * 1000 - 4 * HOUR);
        assertTrue(morningOffset >= 0 && morningOffset < HOUR && eveningOffset >= 0 && eveningOffset < HOUR);
        assertEquals(AlarmManager.INTERVAL_DAY, morning.interval);

        Util.setupAlarmAfter(30, 8);
        // The delay is 30 minutes from scheduling, and a little time passes before this line, so
        // the remaining time is just under 30 minutes.
        long afterMinutes = alarm("{\"type\":8}").triggerAtTime - System.currentTimeMillis();
        assertTrue(afterMinutes > 29 * 60_000 && afterMinutes <= 30 * 60_000);
    }

    @Test
    public void firedDailyAlarmPostsTheChosenNotificationThatOpensTheGame() throws Exception {
        storeGame(new JSONObject().put("nextNotifTime", System.currentTimeMillis() / 1000 + 20 * 3600));
        storeRuntime("24:24");
        // JS is marked as ready before the alarm fires, as in a running game.
        Util.initJSComplete();
        GameSpecific.setupDailyAlarm();
        long before = System.currentTimeMillis() / 1000;

        // fireAlarm sends the alarm's PendingIntent as the system would, and the settle runs the
        // work it posts.
        shadowOf(alarms).fireAlarm(alarm("{\"type\":5}"));
        StartApp.settle(Duration.ofMillis(100));

        Notification notification = shadowOf(notifications).getNotification(10007);
        assertEquals("Morning Nudge", notification.getChannelId());
        assertEquals("A crossword a day, keeps boredom at bay!", text(notification));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("local", open.getStringExtra("from"));
        assertEquals("morning_default", open.getStringExtra("notifName"));
        assertEquals(24, open.getIntExtra("notifType", 0));
        // Posting records the time in Flags, in seconds, like `before`.
        assertTrue(Flags.get().getLastDailyNotif() >= before);
        assertTrue(jsCalls("local:sent:C1:morning_default:var1_1:text:24").size() > 0);
    }

    @Test
    public void priorityListAndEligibilityChooseTheNotification() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        storeGame(new JSONObject().put("lastPlayedTimeStamp", now));
        storeRuntime("25:25");
        assertNull("no deal running: nothing eligible, nothing posted", receive("{\"type\":5}"));

        // A deal that started 23 hours ago with a 24-hour life is running, so its notification
        // becomes eligible and its text begins with "Only ".
        storeGame(new JSONObject().put("isPIAPDealRunning", true).put("pIAPDealStartTS", now - 23 * 3600)
                .put("pIAPDealExpireDurationInHrs", 24).put("pIAPdealTimeLeftValueForNotifTrigger", 2));
        Notification deal = receive("{\"type\":5}");
        assertTrue(text(deal).startsWith("Only "));
        assertEquals(25, shadowOf(deal.contentIntent).getSavedIntent().getIntExtra("notifType", 0));

        storeRuntime("25_24:25_24");
        assertEquals("the evening skips the morning's id", "Time to catch up on a few crosswords!", text(receive("{\"type\":2}")));

        storeRuntime("25_24");
        // Without this, the earlier evening notification would still be under id 10007 if nothing
        // new were posted.
        notifications.cancelAll();
        Notification fallback = receive("{\"type\":2}");
        assertEquals("no evening list: the default list, whose 26 comes next", "A fresh deal is waiting for you!", text(fallback));
    }

    @Test
    public void leaderboardAndSeeWrongAlarmsPostOnlyWhileTheGameIsNotInFront() throws Exception {
        storeGame(new JSONObject());
        // The game is in front after launch, so no notification is posted.
        assertNull(receive("{\"type\":8}"));

        // Pausing the activity puts the game out of front, and both alarm types then post.
        game.pause();
        Notification leaderboard = receive("{\"type\":8}");
        assertEquals("More Games", leaderboard.getChannelId());
        assertEquals(100, shadowOf(leaderboard.contentIntent).getSavedIntent().getIntExtra("notifType", 0));
        assertEquals(101, shadowOf(receive("{\"type\":9}").contentIntent).getSavedIntent().getIntExtra("notifType", 0));
    }

    @Test
    public void manualAlarmPostsTheImageNotificationOfItsSubType() throws Exception {
        storeGame(new JSONObject());
        Util.setupManualAlarm(0, true);
        ScheduledAlarm manual = null;
        // Keeps the last scheduled alarm whose info has a subType, which is the manual one.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            String info = shadowOf(alarm.operation).getSavedIntent().getStringExtra("info");
            if (info != null && info.contains("subType")) {
                manual = alarm;
            }
        }
        int subType = new JSONObject(shadowOf(manual.operation).getSavedIntent().getStringExtra("info")).getInt("subType");
        assertTrue(subType >= 23 && subType <= 36);

        // Subtype 28 gives an image notification with custom collapsed and expanded views.
        Notification image = receive("{\"type\":5,\"subType\":28}");
        assertEquals("Bonus Reward", image.getChannelId());
        assertNotNull(image.contentView);
        assertNotNull(image.bigContentView);
        Intent open = shadowOf(image.contentIntent).getSavedIntent();
        assertEquals("image", open.getStringExtra("textOrImage"));
        assertEquals("D0_reward_proximity_notif", open.getStringExtra("notifName"));
    }

    @Test
    public void packageReplacedPostsTheBuildUpdateNotification() {
        // The package-replaced broadcast reaches the same receiver with no info extra.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        Notification update = shadowOf(notifications).getNotification(10007);
        assertTrue(text(update).contains("updated to the latest version"));
        assertEquals(102, shadowOf(update.contentIntent).getSavedIntent().getIntExtra("notifType", 0));
    }

    @Test
    public void openingTheNotificationRecordsTheClickAndTracksItOnceJsIsUp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        storeGame(new JSONObject().put("isPIAPDealRunning", true).put("pIAPDealStartTS", now - 3600)
                .put("pIAPDealExpireDurationInHrs", 24).put("lastLogin", Util.getDayOfYear()));
        storeRuntime("26:26");
        Intent open = shadowOf(receive("{\"type\":5}").contentIntent).getSavedIntent();
        // JS is marked as not ready and earlier click details are cleared, so this tap counts as
        // one made before JS started.
        Util.initJSComplete = false;
        Util.resetNotifVar();
        // The count before the tap lets the assert find exactly one new click event.
        long clicks = jsCalls("local:click:").size();

        // Delivers the notification's intent to the running game, as a tap on it does.
        game.newIntent(open);

        assertEquals(":piap_deal_available:C1", Util.notifClickTrackingDetails);
        assertTrue("a deal notification redirects once JS is up", Util.isNotifClickedBeforeJSInit());
        assertEquals(26, Util.getNotifClickedTypeBeforeInit());
        Util.initJSComplete();
        // Ten seconds of settled time let the click tracking run once JS is ready.
        StartApp.settle(Duration.ofSeconds(10));
        assertEquals(clicks + 1, jsCalls("local:click:C1:piap_deal_available").size());
        Util.getNotifClickTrackingDetails();
        List<String> js = Cocos2dxJavascriptJavaBridge.getEvaluated();
        // The details are handed to JS as an evaluated call, the last string evaluated.
        assertEquals("notifInfraObj.getTrackingDetailsFromJava(\":piap_deal_available:C1\")", js.get(js.size() - 1));
    }
}
