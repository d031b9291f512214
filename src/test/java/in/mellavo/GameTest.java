/*
 * Checks that Game, Flags, User, Experiment and PSRuntime build their state from JSON files in
 * Cocos local storage written through GameSpecific.saveToLocalStorage, and that Flags.save writes
 * back. It also checks the order in which Game reads its files: wc_native.json before wc.json, and
 * the first-launch path when neither holds anything. The game helper builds a complete state, so
 * each test varies only the fields it checks.
 */
package in.mellavo;

import org.cocos2dx.javascript.StartApp;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** The game state as the JS stores it: every key that Game.load requires. */
    static JSONObject game(int consecutiveLogins) throws Exception {
        JSONObject o = new JSONObject();
        // Numeric fields are set to 7 and boolean ones to true. Only consecutiveLogins varies, so
        // it shows which file Game read.
        for (String key : ("lastLogin lastPlayedTimeStamp lastUnlockedPuzzle nextNotifTime d0_Archive newPurchaseFLow dailyMiniIdForCurrentDay"
                + " streakAchievementProximity streakAchievementType streakPuzzleAchievementProximity streakPuzzleAchievementType"
                + " streakWeekAchievementProximity streakWeekAchievementType lastRewardedVideoTimestamp lastRewardedOfferwallTimestamp"
                + " getMysteryW2eCooldown installTimeStamp weeklyQuestStartTime weeklyQuestExp offerwallSaleExp").split(" ")) {
            o.put(key, 7);
        }
        for (String key : "lastUnlockedPuzzleCompleted dailyMiniCompletedForCurrentDay isPayer isWeeklyQuestLocked weeklyQuestCompleted isSubscriber".split(" ")) {
            o.put(key, true);
        }
        return o.put("consecutiveLogins", consecutiveLogins).put("strKey", "a").put("strClue", "b").put("lastNotifTimestamp", "9");
    }

    @Test
    public void stateComesFromCocosStorageAndFlagsSaveBack() throws Exception {
        StartApp.launch();
        GameSpecific.saveToLocalStorage("wc_native.json", game(4).put("notifInfraExp", 2).put("showDebugOptions", 1).put("weeklyQuestName", "Quest").toString());
        GameSpecific.saveToLocalStorage("wc_native_flags.json", "{\"lastDailyNotif\":11,\"lastSenderNotif\":12,\"showScreen\":3,\"lastProcessing\":0,"
                + "\"lastWrite\":0,\"tryReferrer\":\"\",\"lastCpuUsage\":0,\"wInfo\":\"\"}");
        GameSpecific.saveToLocalStorage("wc_user.json", "{\"refId\":\"R1\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"gender\":\"\",\"fbid\":\"\","
                + "\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"5\"}");
        GameSpecific.saveToLocalStorage("wc_experiments.json", "{\"arr\":[{\"expName\":\"screen_dim\",\"chosenVariant\":\"1\"}]}");
        GameSpecific.saveToLocalStorage("wc_runtime.json", "{\"rawRuntime\":{\"amec\":5}}");

        Game game = Game.get();
        assertEquals(4, game.getConsecutiveLogins());
        // The stored true for isSubscriber is returned as the string "1".
        assertEquals("1", game.getIsSubscriber());
        assertEquals(2, game.getNotifInfraExp());
        assertEquals(1, game.getShowDebugOptions());
        assertEquals("Quest", Game.getWeeklyQuestName());
        assertEquals(11, Flags.get().getLastDailyNotif());
        assertEquals("ann@example.com", User.get().getEmail());
        assertEquals("R1", User.get().getTrackingRefId());
        // Loading the experiments with screen_dim set to variant "1" turns on the lock-screen
        // variant.
        Experiment.get();
        assertTrue(GameSpecific.isInLockScreenVar());
        PSRuntime.load();
        assertEquals(5, PSRuntime.getRawRuntimeInt("amec"));

        Flags flags = Flags.get();
        flags.setLastDailyNotif(99);
        // save writes the flags back with its argument stored as wInfo.
        flags.save("test");
        JSONObject saved = new JSONObject(GameSpecific.loadFromLocalStorage("wc_native_flags.json"));
        assertEquals(99, saved.getLong("lastDailyNotif"));
        assertEquals("test", saved.getString("wInfo"));
    }

    @Test
    public void gameReadsNativeFileFirstThenWcJsonElseFirstLaunch() throws Exception {
        StartApp.launch();
        // Cleared first, so the true value at the end comes from Game.get.
        Game.isFirstLaunch = false;
        GameSpecific.saveToLocalStorage("wc.json", game(2).toString());
        assertEquals(2, Game.get().getConsecutiveLogins());
        // Once wc_native.json is present it is read instead of wc.json: 3 logins, not 2.
        GameSpecific.saveToLocalStorage("wc_native.json", game(3).toString());
        assertEquals(3, Game.get().getConsecutiveLogins());
        assertFalse(Game.isFirstLaunch);
        // After null is stored under both keys, Game.get takes the first-launch path.
        GameSpecific.saveToLocalStorage("wc_native.json", null);
        GameSpecific.saveToLocalStorage("wc.json", null);
        Game.get();
        assertTrue(Game.isFirstLaunch);
    }
}
