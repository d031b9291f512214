/*
 * Collects analytics events as colon-joined strings and sends them either to the JS side or
 * straight to an HTTP tracking controller, and keeps a persisted queue of tracking entries in
 * Cocos2dx local storage. get() needs setContext() first; it builds one shared instance and loads
 * the queue, origin, last sync time and index from storage, and save() writes them back.
 * trackCounterCpp filters engine log noise before passing errors on to trackCounter. trackCounter
 * and trackCounterImmediate share one static map that drops a message repeated within the same
 * timestamp, and trackCounterNative chooses between them by whether JS init has finished.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Track {
    public static final String DATA = "data";
    public static final String TRACKID = "trackId";

    /**
     * Shared instance, created and loaded once by get().
     */
    public static Track track = null;
    public static Context context = null;

    public static Controller trackController = null;

    private static boolean attemptImmediateSync = false;
    /**
     * Queued entries, each a wrapper holding a TRACKID string and the stored DATA object; null
     * until load() runs, so getNumEntries() and save() need load() first.
     */
    private static CopyOnWriteArrayList<JSONObject> trackingData = null;
    /**
     * Last id handed out by getNextTrackingIndex(), kept in 0..9999 and persisted by save().
     */
    private static int trackingIndex = 0;
    private static User user;
    private long lastSync = 0;
    private int versionCode = 0;
    /**
     * Read from storage, or drawn by Util.getRandomIntInRange(1, 100000) when none is stored, and
     * then saved so it stays fixed across launches.
     */
    private int origin = 0;
    /**
     * Dedup set keyed by message plus timestamp; pruneTrackingMap() keeps only the keys of a
     * single timestamp at a time.
     */
    private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>();
    private static long trackingMapTs = 0;
    /**
     * Set by the first too-much-recursion error, so later ones in this process are not reported
     * again.
     */
    private static boolean recursionTracked = false;

    /**
     * User.get() throws until User.setContext() has run; that failure is only logged and user is
     * left unchanged.
     */
    private Track () {
        try {
            user = User.get();
        } catch (Exception e) {
            Log.i("DTC","No tracking data yet");
        }
    }

    public static Track get() throws Exception {
        if (Track.context == null) {
            throw new Exception("Tracking context needs to be set before getting tracking object.");
        }
        if (Track.track == null) {
            Track.track = new Track();
            Track.track.load();
        }
        return Track.track;
    }

    public static void setContext(Context context) {
        Track.context = context;
    }

    public static boolean attemptSync() {
        return attemptImmediateSync;
    }

    private static void setAttemptSync(boolean sync) {
        attemptImmediateSync = sync;
    }

    public long getLastSync() {
        return this.lastSync;
    }

    public CopyOnWriteArrayList<JSONObject> getTrackingData() {
        return trackingData;
    }

    public int getNumEntries() {
        return trackingData.size();
    }

    /**
     * Any failure (item absent, bad JSON, missing DATA or lastSync) lands in the catch, which
     * starts an empty queue and a new origin. For example, a stored object without lastSync has
     * its entries read and then discarded by the catch.
     */
    private void load() {
        try{
            String trackData = Cocos2dxLocalStorage.getItem("wc_native_track.json");
            JSONObject trackingInfo = new JSONObject(trackData);
            // when loading, a new trackid is given to a loaded obj
            JSONArray arr = trackingInfo.getJSONArray(DATA);
            trackingData = new CopyOnWriteArrayList<JSONObject>();
            for(int ix=0; ix<arr.length(); ix++) {
                // The stored trackingIndex is read only after this loop, so on the first load the
                // ids count up from the current static value, giving "1", "2", "3" for three
                // entries.
                JSONObject jObj = new JSONObject().put(TRACKID, "" + getNextTrackingIndex()).put(DATA, arr.getJSONObject(ix));
                trackingData.add(jObj);
            }
            lastSync = trackingInfo.getLong("lastSync");
            if (trackingInfo.has("origin")) {
                origin = trackingInfo.getInt("origin");
            } else {
                origin = Util.getRandomIntInRange(1, 100000);
                Log.i("DTC", "Creating new origin:" + origin);
            }
            if(trackingInfo.has("trackingIndex")) {
                trackingIndex = trackingInfo.getInt("trackingIndex");
            }
            // Warms the version code cache; its return value is unused here.
            getVersionCode();
        } catch(Exception e) {
            Log.i("DTC", "No tracking data yet.");
            trackingData = new CopyOnWriteArrayList<JSONObject>();
            origin = Util.getRandomIntInRange(1, 100000);
            Log.i("DTC", "Creating new origin:" + origin);
        }
    }

    /**
     * Cached after the first lookup; 0 means not read yet or the lookup failed, so a failed lookup
     * is tried again on the next call.
     */
    public int getVersionCode () {
        if(versionCode == 0) {
            try {
                versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch(Exception e) {
                versionCode = 0;
            }
        }
        return versionCode;
    }

    /**
     * Writes the queue without TRACKID wrappers, plus lastSync, origin and trackingIndex; any
     * exception, including a null queue, is reported to Crashlytics and gives false.
     */
    public boolean save() {
        try{
            JSONObject trackingInfo = new JSONObject();
            Iterator<JSONObject> iter = trackingData.iterator();
            JSONArray arr = new JSONArray();
            while(iter.hasNext()) {
                // do not save the trackingid
                arr.put(iter.next().getJSONObject(DATA));
            }
            trackingInfo.put(DATA, arr);
            trackingInfo.put("lastSync", lastSync);
            trackingInfo.put("origin", origin);
            trackingInfo.put("trackingIndex", trackingIndex);
            Cocos2dxLocalStorage.setItem("wc_native_track.json", trackingInfo.toString());
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * value must be non-null, since startsWith is called on it. A value that starts with any
     * listed prefix counts as engine noise and is dropped; all other values are reported as JS
     * errors.
     */
    public static void trackCounterCpp(String type, String key, String value, String reason, String nextState, String session, String countryCode, String stage, String level) {
        boolean trackEvent = false;

        if (!value.startsWith("cocos2d: fullPathForFilename:")
                && !value.startsWith("DEBUG::")
                && !value.startsWith("TRACE::")
                && !value.startsWith("INFO::")
                && !value.startsWith("WARNING::")
                && !value.startsWith("ERROR::")
                && !value.startsWith("\n")
                && !value.startsWith("Inner ")
                && !value.startsWith("Evaluating ")
                && !value.startsWith("offest ")
                && !value.startsWith("ScriptingCore:: evaluateScript fail:")
                && !value.startsWith("In the constructor of")
                && !value.startsWith("Number of")
                && !value.startsWith("cocos2d: SpriteBatchNode:")
                && !value.startsWith("jsbindings: finalizing JS")
                && !value.startsWith("debug info:")
                && !value.startsWith("basic_object_finalize")
                && !value.startsWith("[WebSocket::init]")
                && !value.startsWith("In the")
                && !value.startsWith("create rendererRecreatedListener for GLProgramState")
                && !value.startsWith("cocos2d: QuadCommand: resizing index")
                && !value.startsWith("Cocos2d-JS v3.")
                && !value.startsWith("JS: <no filename=\"filename\">")
                && !value.startsWith("reload all texture")
                && !value.startsWith("Dirty Uniform and Attributes of GLProgramState")
                && !value.startsWith("Response failed, error buffer")
                && !value.startsWith("if the index doesn")
                && !value.startsWith("touchesBegan")
                && !value.startsWith("touchesEnded")
                && !value.startsWith("OpenGL")
                && !value.startsWith("debug server")
                && !value.startsWith("cocos_audioengine_focus_change")
                && !value.startsWith("cocos2d: SpriteFrameCache")
                && !value.startsWith("FrameBuffer Status Error 36054")
        ) {
            trackEvent = true;
        } else {
            // too much recursion is tracked only once per app session
            if(!recursionTracked) {
                if (value.startsWith("JS: <no filename=\"filename\">:0:too much recursion")) {
                    recursionTracked = true;
                    trackEvent = true;
                    int index = value.indexOf("assets/");
                    if (index != -1) {
                        value = value.substring(index + 7);
                    } else if (value.startsWith("JS: <no filename=\"filename\">:0:too much recursion")) {
                        // index is -1 here, so this strips the JS prefix
                        value = value.substring(index + 32);
                    }
                    trackCounterImmediate(type, key, value, reason, nextState, session, countryCode, stage, level);
                }
            }
        }

        // Keeps only the text after "assets/" (7 characters), so "at assets/src/app.js:10" becomes
        // "src/app.js:10".
        if (trackEvent) {
            int index = value.indexOf("assets/");
            if (index != -1) {
                value = value.substring(index + 7);
            }

            Track.trackCounter(type, key, value, reason, nextState, session, countryCode, stage, level);
            int versionCode = Util.getVersionCode();
            // An even version code reports under jsError and an odd one under jsErrorStaging.
            if (versionCode % 2 == 0) {
                Analytics.syncFabricEvent("jsError", Util.getBuildVersion() + " " + value);
            } else {
                Analytics.syncFabricEvent("jsErrorStaging", Util.getBuildVersion() + " " + value);
            }

            // Shows the error in an alert when debug options are on; any failure getting the Game
            // object is ignored.
            try {
                Game game = Game.get();
                int showDebugOptions = game.getShowDebugOptions();
                if (showDebugOptions == 1) {
                    Util.showAlert("JS Error", value);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fields are later joined with ":", so colons are turned into dashes and newlines removed; for
     * example "a:b\nc" becomes "a-bc".
     */
    private static String sanitizeTrackingFields(String field) {
        return field.replace(":","-").replace("\n","");
    }

    /**
     * Called before every lookup, so the map never holds keys from more than one timestamp.
     */
    private static void pruneTrackingMap(long curTimestamp) {
        // keys carry the timestamp, so entries from an earlier timestamp can no longer match
        if (curTimestamp != trackingMapTs) {
            trackingMap.clear();
            trackingMapTs = curTimestamp;
        }
    }

    /**
     * Drops events with an empty type, turns null fields into "" (stage into "0"), sanitizes them
     * and joins them with ":". With type "level", key "start" and the rest null, msg is
     * "level:start::::::0:". The message goes to trackObj.processNativeTracking unless the same
     * text was already sent within this timestamp.
     */
    public static void trackCounter(String type, String key, String value, String reason, String nextState, String session, String countryCode, String stage, String level) {
        try {
            if(type == null || type.isEmpty()) {
                return;
            }
            if(key == null) {
                key = "";
            }
            if(value == null) {
                value = "";
            }
            if(reason == null) {
                reason = "";
            }
            if(nextState == null) {
                nextState = "";
            }
            if(session == null) {
                session = "";
            }
            if(countryCode == null) {
                countryCode = "";
            }
            if(stage == null) {
                stage = "0";
            }
            if(level == null) {
                level = "";
            }

            key = sanitizeTrackingFields(key);
            value = sanitizeTrackingFields(value);
            reason = sanitizeTrackingFields(reason);
            nextState = sanitizeTrackingFields(nextState);
            session = sanitizeTrackingFields(session);
            countryCode = sanitizeTrackingFields(countryCode);
            stage = sanitizeTrackingFields(stage);
            level = sanitizeTrackingFields(level);

            final String sep = ":";
            final String msg = type + sep + key + sep + value + sep + reason + sep + nextState + sep + session + sep + countryCode + sep + stage + sep + level;

            // unique identifier is whole msg and ts
            long curTimestamp = Util.getCurrentTimestamp();
            // The same message within one timestamp value gives the same key and is sent only
            // once.
            final String msgWithTs = msg + sep + curTimestamp;

            pruneTrackingMap(curTimestamp);
            if(trackingMap.get(msgWithTs) != null) {
                Log.i("DTC", "Not Sending back:" + msg);
                return;
            }
            trackingMap.put(msgWithTs, true);
            Log.i("DTC", "Sending back:" + msg);
            // Before JS init is done, the callback is held back 20000 ms on a one-shot Timer;
            // cancel() inside run() ends that timer's thread once it has fired. The delay is fixed
            // and does not depend on when init actually finishes.
            if(!Util.initJSComplete) {
                final java.util.Timer timer = new java.util.Timer();
                timer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Util.sendJSCallBack("trackObj.processNativeTracking", msg);
                        }
                    },
                    20000
                );
            } else {
                Util.sendJSCallBack("trackObj.processNativeTracking", msg);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Routes through the JS bridge once JS init is complete, or straight to the HTTP controller
     * before that.
     */
    public static void trackCounterNative (String type, String key, String value, String reason, String nextState, String session, String countryCode, String stage, String level) {
        if(Util.initJSComplete) {
            trackCounter(type, key, value, reason, nextState, session, countryCode, stage, level);
        } else {
            trackCounterImmediate(type, key, value, reason, nextState, session, countryCode, stage, level);
        }
    }

    /**
     * Fields are joined as given, without null checks or sanitizing, so a null field becomes the
     * text "null". The same dedup map as trackCounter decides whether the request is sent.
     */
    public static void trackCounterImmediate(String type, String key, String value, String reason, String nextState, String session, String countryCode, String stage, String level) {
        try {
            final String sep = ":";
            final String msg = type + sep + key + sep + value + sep + reason + sep + nextState + sep + session + sep + countryCode + sep + stage + sep + level;

            // unique identifier is whole msg and ts
            long curTimestamp = Util.getCurrentTimestamp();
            final String msgWithTs = msg + sep + curTimestamp;

            pruneTrackingMap(curTimestamp);
            if(trackingMap.get(msgWithTs) != null) {
                Log.i("DTC", "Not Sending back:" + msg);
                return;
            }
            trackingMap.put(msgWithTs, true);

            String controllerName = "track";
            String action = "sync";

            HashMap<String, String> map = new HashMap<String, String>();
            JSONObject data = new JSONObject();
            data.put("c", controllerName);
            data.put("a", action);

            // User.get() reloads the profile from storage; if the user context is unset it throws,
            // and the catch reports it and sends nothing.
            user = User.get();
            JSONObject info = new JSONObject();
            String rid = "" + user.getRefId();
            String trackFieldSeparator = ":";
            String trackingSeparator = "^";
            info.put("tid", "1");
            info.put("gid", "8");
            info.put("cli", "0");
            info.put("or", "1");
            // add rid and the tracking fields separated by colons
            info.put("rid", rid);
            // Layout: rid, type, key, value, reason, nextState, session, countryCode, version
            // code, timestamp, level, stage, each followed by ":", then "^". Level comes before
            // stage here, the reverse of the order in msg.
            info.put("tr", (rid + trackFieldSeparator +
                    type + trackFieldSeparator +
                    key + trackFieldSeparator +
                    value + trackFieldSeparator +
                    reason + trackFieldSeparator +
                    nextState + trackFieldSeparator +
                    session + trackFieldSeparator +
                    countryCode + trackFieldSeparator +
                    Util.getVersionCode() + trackFieldSeparator +
                    curTimestamp + trackFieldSeparator +
                    level + trackFieldSeparator +
                    stage + trackFieldSeparator +
                    trackingSeparator
                )
            );
            data.put("d", info);
            map.put("data", data.toString());
            // A new Controller is built for every event and kept in the static trackController.
            Track.trackController = new Controller("https://tracking.example:11000/rest");
            Track.trackController.sendHttpRequest(controllerName, action, map);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Wraps around: from 9999 the next id is 10000 % 10000 = 0, so the ids run 1..9999 and then 0.
     */
    private static int getNextTrackingIndex () {
        trackingIndex++;
        trackingIndex = trackingIndex%10000;
        return trackingIndex;
    }

    /**
     * Sync replies need no handling here; any other action is only logged.
     */
    public static void respHandler(String action, JSONObject data, boolean success) {
        if(action.equals("sync")) {
        } else {
            Log.i("DTC", "Unknown action received from server.Action:" + action + ";Data:" + data);
        }
    }

    public void syncPendingTracking(boolean fromServerAck, boolean force) {
    }

    public void syncTracking() {
        syncPendingTracking(false, false);
    }
}
