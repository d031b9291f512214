/*
 * Holds one process-wide set of native flags (notification timestamps, a screen to show, a
 * referrer, CPU usage and a writer tag), persisted as one JSON object in Cocos2dx local storage
 * under a single key. setContext must be called before get, which creates the shared instance
 * lazily and reloads it from storage on every call. Setters change memory only, and nothing
 * reaches storage until save is called.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Flags {

    public static void setContext(Context context) {
        Flags.context = context;
    }

    private static Context context;
    private static Flags flags;
    private int showScreen = -1;
    private long lastWrite = 0;
    private long lastProcessing = 0;
    private long lastDailyNotif = 0;
    private long lastSenderNotif = 0;
    private String tryReferrer = "";
    private String showScreenQuestId = "";
    private int lastCpuUsage = 0;
    private String wInfo = null;
    private boolean friendsFetched = false;

    private Flags() {}

    /**
     * Because load runs on each call, unsaved setter changes are replaced by the stored values
     * whenever the stored JSON parses and contains every key.
     */
    public static Flags get() throws Exception {
        if(context == null) {
            throw new Exception("Flags context must be initialized before asking for flags object.");
        }

        if(flags == null) {
            flags = new Flags();
        }

        flags.load();

        return flags;
    }

    public long getLastDailyNotif() {
        return lastDailyNotif;
    }

    public long getLastSenderNotif() {
        return lastSenderNotif;
    }

    public int getShowScreen() {
        return showScreen;
    }

    public String getShowScreenQuestId() {
        return showScreenQuestId;
    }

    /**
     * All eight keys must be present. A missing item, invalid JSON or a missing key throws, and
     * the method returns false. Fields assigned before the failing key keep their new values, and
     * the rest keep their old ones. showScreenQuestId and friendsFetched are neither read here nor
     * written by save.
     */
    public boolean load() {
        String data = "";
        try {
            data = Cocos2dxLocalStorage.getItem("wc_native_flags.json");
            Log.i("DTC", data);
            JSONObject flagInfo = new JSONObject(data);


            lastDailyNotif = flagInfo.getLong("lastDailyNotif");
            lastSenderNotif = flagInfo.getLong("lastSenderNotif");
            showScreen = flagInfo.getInt("showScreen");
            lastProcessing = flagInfo.getLong("lastProcessing");
            lastWrite = flagInfo.getLong("lastWrite");
            tryReferrer = flagInfo.getString("tryReferrer");
            lastCpuUsage = flagInfo.getInt("lastCpuUsage");
            wInfo = flagInfo.getString("wInfo");

            Log.i("DTC","Last daily notif loaded as:" + lastDailyNotif);

            return true;
        }
        catch (Exception e) {
            Log.e("DTC", "No data for flags yet." + data);
            return false;
        }
    }

    public boolean save(String by) {

        JSONObject flagInfo = new JSONObject();

        try {
            flagInfo.put("lastDailyNotif",  getLastDailyNotif());
            flagInfo.put("lastSenderNotif", getLastSenderNotif());
            flagInfo.put("showScreen", getShowScreen());
            flagInfo.put("lastProcessing", lastProcessing);
            flagInfo.put("tryReferrer",tryReferrer);
            flagInfo.put("lastCpuUsage", lastCpuUsage);
            // The wInfo key records the caller's tag passed as by, not the loaded wInfo field.
            flagInfo.put("wInfo", by);
            // lastWrite changes in memory even if the later storage write throws.
            lastWrite = Util.getCurrentTimestampMs();
            flagInfo.put("lastWrite", lastWrite);
            // The counter fires before setItem, so a write that then fails is still counted.
            Track.trackCounter("debug", "nf", "write", by, "", "", "", "", "");
            Cocos2dxLocalStorage.setItem("wc_native_flags.json", flagInfo.toString());
            Log.i("DTC", "Saved flags as:" + flagInfo.toString() + "; by: "+by);
            return true;
        }
        catch(Exception e) {
            Analytics.logException(e);
            Log.i("DTC","Exception when saving flags");
            return false;
        }
    }

    public void setFriendsFetched(boolean friendsFetched) {
        this.friendsFetched = friendsFetched;
    }

    public void setLastDailyNotif(long lastDailyNotif) {
        this.lastDailyNotif = lastDailyNotif;
    }

    public void setLastSenderNotif(long lastSenderNotif) {
        this.lastSenderNotif = lastSenderNotif;
    }

    public void setShowScreen(int showScreen) {
        Log.i("DTC","showScreen  = " + showScreen);
        this.showScreen = showScreen;
    }

    public void setShowScreenQuestId(String showScreenQuestId) {
        this.showScreenQuestId = showScreenQuestId;
    }

    public void setTryReferrer(String tryReferrer) {
        this.tryReferrer = tryReferrer;
    }

    //CPU specific methods - Start
    public void updateCpuUsage() {
        // Reloading first lets save write back the latest stored values with only the CPU figure
        // changed.
        load();
        float cpuVal = Util.readCpuUsage();
        // The reading is scaled by 100 and rounded, for example 0.376 becomes 37.6 and is stored
        // as 38.
        lastCpuUsage = Math.round(cpuVal * 100);
        Log.i("DTC", "Got CPU usage as:" + cpuVal + ";" + lastCpuUsage);
        save("flags");
    }

    //CPU specific methods - End
}
