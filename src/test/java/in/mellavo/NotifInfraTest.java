package in.mellavo;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import in.mellavo.common.PSRuntime;

@RunWith(RobolectricTestRunner.class)
public class NotifInfraTest {

    private static long at(int daysFromToday, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysFromToday);
        NotifInfra.setCalendarTime(cal, hour, minute, 0, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void userActionsPlanTimedImageNotificationsFromTheRuntime() throws Exception {
        StartApp.launch();
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // a zone where it is now 20:00, so delays of 5 hours and more pass the 23:00 cutoff
        int offset = Math.floorMod(20 * 60 - (int) (now / 60_000 % 1440), 1440);
        offset = offset > 720 ? offset - 1440 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            AlarmReceiverTest.storeGame(new JSONObject().put("notifInfraExp", 1).put("userCreatedForNotif", now / 1000));
            Cocos2dxLocalStorage.setItem("wc_runtime.json", new JSONObject().put("rawRuntime",
                    new JSONObject().put("notifInfra_1", "2_5_10:3:3:50:50:60:20:20:20:30")).toString());
            PSRuntime.load();
            Util.addUserNotifClickInfo(26);

            NotifInfra.setUserBasedOnAction("23:26:24:25:35:32");
            List<Pair<Long, Integer>> plan = NotifInfra.getTimeForNotifBasedOnUserAction();

            long nowSec = now / 1000 * 1000;
            assertEquals("26 was clicked; 32 shares 35's delay; 33 is added for day 1", 5, plan.size());
            assertEquals(Pair.create(nowSec + 60_000, 23), plan.get(0));
            assertEquals(Pair.create(nowSec + 2 * 3600_000L, 24), plan.get(1));
            assertEquals("past 23:00: the next morning's first slot", Pair.create(at(1, 7, 30), 25), plan.get(2));
            assertEquals("then the runtime's gap later", Pair.create(at(1, 8, 0), 35), plan.get(3));
            assertEquals(Pair.create(at(1, 19, 0), 33), plan.get(4));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
