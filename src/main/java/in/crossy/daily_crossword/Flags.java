/*
 * Keeps native flags as one JSON record in Cocos2dx local storage under "wc_native_flags.json":
 * notification times, a screen to show, a referrer, CPU usage and a writer tag. get returns one
 * shared instance and reloads it from storage on every call. As a result, values changed through
 * setters last only until the next get or load unless save runs first. setContext must be called
 * before get.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Flags {
        private long lastDailyNotif;
        private long lastSenderNotif;
        private int showScreen;
        private static Flags flags = null;
        private long lastWrite;
        private long lastProcessing;
        private String tryReferrer;
        private int lastCpuUsage;
        /**
         * Only checked for null by get; nothing else here reads it.
         */
        private static Context context = null;
        private String wInfo;
        /**
         * friendsFetched and showScreenQuestId are neither saved nor loaded, so they live only in
         * memory.
         */
        private boolean friendsFetched;
        private String showScreenQuestId;

        public static void setContext(Context con) {
            context = con;
        }

        /**
         * These defaults stay in place when storage has no record yet.
         */
        private Flags() {
            showScreen = -1;
            lastWrite = 0;
            lastProcessing = 0;
            lastDailyNotif = 0;
            lastSenderNotif = 0;
            tryReferrer = "";
            showScreenQuestId = "";
            lastCpuUsage = 0;
            wInfo = null;
            friendsFetched = false;
        }

        public static Flags get() throws Exception{
            if (context == null) {
                throw  new Exception("Flags context must be initialized before asking for flags object.");
            }
            if (flags == null) {
                flags = new Flags();
            }

            //before sending back the flags - load it from local storage
            flags.load();
            return flags;
        }

        /**
         * Reads the stored record into the fields in the order shown. A missing key or bad JSON
         * stops at that point and returns false; fields read before it keep their new values and
         * the rest are unchanged.
         */
        public boolean load() {
            String flagData = "";
            try {
                flagData = Cocos2dxLocalStorage.getItem("wc_native_flags.json");
                Log.i("DTC", flagData);
                JSONObject data = new JSONObject(flagData);
                lastDailyNotif = data.getLong("lastDailyNotif");
                lastSenderNotif = data.getLong("lastSenderNotif");
                showScreen = data.getInt("showScreen");
                lastProcessing = data.getLong("lastProcessing");
                lastWrite = data.getLong("lastWrite");
                tryReferrer = data.getString("tryReferrer");
                lastCpuUsage = data.getInt("lastCpuUsage");
                wInfo = data.getString("wInfo");
                Log.i("DTC", "Last daily notif loaded as:" + lastDailyNotif);
            } catch (Exception e) {
                Log.e("DTC", "No data for flags yet." + flagData);
                return false;
            }
            return true;
        }

        /**
         * Writes the current fields plus the given tag under "wInfo" and stamps lastWrite with the
         * current time; the wInfo field itself is not changed. Returns false, with nothing stored,
         * if any step throws.
         */
        public boolean save(String wInfo) {
            JSONObject data = new JSONObject();
            try {
                data.put("lastDailyNotif",getLastDailyNotif());
                data.put("lastSenderNotif",getLastSenderNotif());
                data.put("showScreen",getShowScreen());
                data.put("lastProcessing",lastProcessing);
                data.put("tryReferrer",tryReferrer);
                data.put("lastCpuUsage", lastCpuUsage);
                data.put("wInfo", wInfo);
                lastWrite = Util.getCurrentTimestampMs();
                data.put("lastWrite",lastWrite);


                // Runs before the storage write, so an exception from tracking skips the save.
                Track.trackCounter("debug", "nf", "write", wInfo, "", "", "", "", "");
                Cocos2dxLocalStorage.setItem("wc_native_flags.json", data.toString());
                Log.i("DTC", "Saved flags as:" + data.toString() + "; by: " + wInfo);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.i("DTC", "Exception when saving flags");
                return false;
            }
            return true;
        }

        public long getLastDailyNotif() {
            return lastDailyNotif;
        }

        public void setLastDailyNotif(long lastDailyNotif) {
            this.lastDailyNotif = lastDailyNotif;
        }

        public long getLastSenderNotif() {
            return lastSenderNotif;
        }

        public void setLastSenderNotif(long lastSenderNotif) {
            this.lastSenderNotif = lastSenderNotif;
        }

        public int getShowScreen() {
            return showScreen;
        }

        public void setShowScreen(int showScreen) {
            Log.i("DTC","showScreen  = " + showScreen);
            this.showScreen = showScreen;
        }

        public void setTryReferrer(String ref) {
            tryReferrer = ref;
        }

        /**
         * Reloads first so the save below does not write back stale values. It then stores usage
         * scaled to a whole percent, e.g. 0.237 becomes 24, and tags the write as "flags".
         */
        public void updateCpuUsage() {
            load();
            float usage = Util.readCpuUsage();
            lastCpuUsage = Math.round(usage * 100);
            Log.i("DTC", "Got CPU usage as:" + usage +";" + lastCpuUsage);
            save("flags");
        }

        public void setFriendsFetched(boolean friendsFetched) {
            this.friendsFetched = friendsFetched;
        }

        public String getShowScreenQuestId() {
            return showScreenQuestId;
        }

        public void setShowScreenQuestId(String qid) {
            showScreenQuestId = qid;
        }
    }
