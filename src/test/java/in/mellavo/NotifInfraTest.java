/*
 * Checks that the notification experiment turns stored game state, a runtime string and a list of
 * user actions into timed alarms, and that firing the first alarm posts an image notification. The
 * test moves the default time zone so that local time is 20:00. It stores the experiment and
 * runtime in local storage and records one notification click. It then schedules through
 * NotifInfra and GameSpecific, reads every alarm from the shadow AlarmManager, and compares their
 * trigger times with an expected plan. The original zone is restored in the finally block.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.common.PSRuntime;

@RunWith(RobolectricTestRunner.class)
public class NotifInfraTest {
    /**
     * Robolectric's shadow of this service lists the alarms that were scheduled and can fire them.
     */
    private final AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns the epoch milliseconds of hour:minute, daysFromToday days from now, with the two
     * trailing fields set to 0. Calendar.getInstance reads the default zone at call time, so this
     * gives the shifted zone's times only when called after TimeZone.setDefault.
     */
    private static long at(int daysFromToday, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysFromToday);
        NotifInfra.setCalendarTime(cal, hour, minute, 0, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void userActionsScheduleTimedImageNotificationsFromTheRuntime() throws Exception {
        StartApp.launch();
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // a zone where it is now 20:00, so delays of 5 hours and more pass the 23:00 cutoff
        int offset = Math.floorMod(20 * 60 - (int) (now / 60_000 % 1440), 1440);
        // Folds the offset into -720..720 so that it is a usable GMT offset; at 01:00 UTC, 1140
        // becomes -300, giving 20:00 on the previous day.
        offset = offset > 720 ? offset - 1440 : offset;
        // Builds an id such as "GMT-05:00" for -300 or "GMT+05:30" for 330.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            // Puts the user in experiment 1, with the creation time in seconds.
            AlarmReceiverTest.storeGame(new JSONObject().put("notifInfraExp", 1).put("userCreatedForNotif", now / 1000));
            Cocos2dxLocalStorage.setItem("wc_runtime.json", new JSONObject().put("rawRuntime",
                    new JSONObject().put("notifInfra_1", "2_5_10:3:3:50:50:60:20:20:20:30")).toString());
            PSRuntime.load();
            // Registers a click on notification type 26, which is why 26 is absent from the
            // expected plan.
            Util.addUserNotifClickInfo(26);

            // Both bounds are cut to whole seconds because the plan's clock is in whole seconds;
            // they bracket the scheduling calls.
            long before = System.currentTimeMillis() / 1000 * 1000;
            NotifInfra.setUserBasedOnAction("23:26:24:25:35:32");
            GameSpecific.setupDailyAlarm();
            long after = System.currentTimeMillis() / 1000 * 1000;

            Map<Integer, ScheduledAlarm> alarms = new HashMap<>();
            Map<Integer, Long> plan = new HashMap<>();
            // Only alarms whose info extra holds a subType are counted, and each must be type 5;
            // keying by subType keeps the last alarm of a repeated subType.
            for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                String info = shadowOf(alarm.operation).getSavedIntent().getStringExtra("info");
                if (info != null && info.contains("subType")) {
                    JSONObject o = new JSONObject(info);
                    assertEquals(5, o.getInt("type"));
                    alarms.put(o.getInt("subType"), alarm);
                    plan.put(o.getInt("subType"), alarm.triggerAtTime);
                }
            }
            // the plan's clock, in whole seconds, read between before and after
            long nowSec = plan.getOrDefault(23, 0L) - 60_000;
            assertTrue(before <= nowSec && nowSec <= after);
            // 26 was clicked; 32 shares 35's delay; past 23:00, 25 takes the next morning's first slot and 35
            // the runtime's gap later; 33 is added for day 1
            assertEquals(Map.of(23, nowSec + 60_000, 24, nowSec + 2 * 3600_000L, 25, at(1, 7, 30), 35, at(1, 8, 0),
                    33, at(1, 19, 0)), plan);

            // Clears earlier notifications so that the wait below only succeeds on one posted by
            // the fired alarm.
            notifications.cancelAll();
            shadowOf(alarmManager).fireAlarm(alarms.get(23));
            AdmonMediationTest.await(() -> shadowOf(notifications).getNotification(10007) != null);
            Notification image = shadowOf(notifications).getNotification(10007);
            assertEquals("Puzzle Recall", image.getChannelId());
            // A non-null big content view shows that the expanded image layout was attached.
            assertNotNull(image.bigContentView);
            Intent open = shadowOf(image.contentIntent).getSavedIntent();
            assertEquals("come_back_notif", open.getStringExtra("notifName"));
            assertEquals(23, open.getIntExtra("notifType", 0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
