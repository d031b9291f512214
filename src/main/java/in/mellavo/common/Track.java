/*
 * Collects game analytics events on the native side and forwards them either to the script layer
 * through GameSpecific.sendCallBack or straight to the tracking server over HTTP. trackCounter,
 * trackLatency and trackCounterImmediate share one static dedup map, keyed by message plus current
 * timestamp and cleared whenever the timestamp changes. trackCounterCpp drops known engine log
 * noise and reports the remaining lines as script errors. get() builds a singleton once, which
 * restores the queued entries, origin and counter from wc_native_track.json, and save() writes
 * them back; setContext must run before get(). Events raised before platform initialization
 * finishes are either delayed 20 seconds or sent immediately, depending on the entry point.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Track {
	private static User user;

	@Getter private long lastSync = 0;
	/**
	 * Queue of entries shaped {trackId, data}. It is static, so it is shared even though load()
	 * and save() are instance methods, and each load() replaces it wholesale.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;
	/**
	 * Set to 1 once the first "Uniform not found: depth" line has been reported, so
	 * trackCounterCpp drops the later ones.
	 */
	public static int uniformError;

	public static final String TRACKID = "trackId";
	public static final String DATA = "data";
	/**
	 * Rolling counter for trackId values, persisted by save() and restored by load().
	 */
	private static int trackingIndex;

	private int versionCode = 0;

	public static Context context;
	public static Track track;
	
	private static boolean attemptImmediateSync;

	public static Controller trackController;
	/**
	 * Random id in 1..100000, created when storage has none and then persisted, so it stays stable
	 * across loads.
	 */
	private int origin = 0;

	private Track() {
		try {
			user = User.get();
		} catch (Exception e) {
			Log.i("DTC", "No tracking data yet");
		}
	}
	
	/**
	 * Pre-increments, then wraps with modulo, which keeps values in 0..9999. For example, 9999
	 * becomes 10000 % 10000 = 0, and a fresh counter first yields 1.
	 */
	private static int getNextTrackingIndex(){
		return trackingIndex = ++trackingIndex % 10000;
	}

	public static boolean attemptSync() {
		return attemptImmediateSync;
	}

	private static void setAttemptSync(boolean retry) {
		attemptImmediateSync = retry;
	}

	/**
	 * Fires only on first launch, as flagged by User.load when no user file exists. It sends
	 * directly to the server, with the current timestamp as value and the OS version as value2.
	 */
	public static void gameLoadTracking() {
		if (User.isFirstLaunch) {
			Track.trackCounterImmediate("first_launch", "screen_loaded",
					"", "", "" + PSUtil.getCurrentTimestamp(), PSUtil.getOsVersion(), "", "", "");

		}
	}
	
	/**
	 * Requires setContext first. It builds and loads the singleton once; later calls return the
	 * same object without reloading.
	 */
	public static Track get() throws Exception{
		if(context == null){
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}
		if(track == null){
			track = new Track();
			track.load();
		}
		return track;
	}
	static String lastNJSTracking = "";
	static int lastNJSTrackingCount;

	/**
	 * Rereads wc_track.json on every call, so the result reflects the latest stored value, or the
	 * previous one if the read fails.
	 */
	public static String getLastNJsTracking(){
		loadJsTracking();
		String str = lastNJSTracking;
		
		return str;

	}
	/**
	 * Each key is applied only when present. A missing or unparsable file leaves both static
	 * values unchanged and only logs.
	 */
	public static void loadJsTracking() {
		try {
			
			String fileName = "wc_track.json";
			String fileData = GameSpecific.loadFromLocalStorage(fileName);

			JSONObject fileJson = new JSONObject(fileData);
			if (fileJson.has("lastNTracking"))
				lastNJSTracking = fileJson.getString("lastNTracking");
			if (fileJson.has("lastNTrackingCount"))
				lastNJSTrackingCount = fileJson.getInt("lastNTrackingCount");
		} catch (Exception e) {
			Log.i("DTC","No tracking data yet - js.");
		}

	}
	private void load() {
		try {
			String fileName = "wc_native_track.json";
			String fileData = GameSpecific.loadFromLocalStorage(fileName);

			JSONObject fileJson = new JSONObject(fileData);
			JSONArray dataArray = fileJson.getJSONArray(DATA);
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			for(int counter = 0; counter < dataArray.length(); counter++) {
				// Every restored entry gets a fresh trackId, because save() writes only the data
				// part of each entry.
				JSONObject trackingObject = new JSONObject().put(TRACKID, "" + getNextTrackingIndex()).put(DATA, dataArray.getJSONObject(counter));
				trackingData.add(trackingObject);
			}
			// getLong throws when lastSync is absent, which sends control to the catch block; that
			// block resets the queue and the origin.
			lastSync = fileJson.getLong("lastSync");
			if(fileJson.has("origin")) {
				origin = fileJson.getInt("origin");
			} else {
				origin = PSUtil.getRandomIntInRange(1, 100000);
				Log.i("DTC","Creating new origin:"+origin);
			}
			// Restored after the loop above, so it replaces the counter value reached while
			// numbering the loaded entries.
			if(fileJson.has("trackingIndex")) {
				trackingIndex = fileJson.getInt("trackingIndex");
			}
			// Called for its side effect of caching versionCode.
			getVersionCode();
			
		} catch (Exception exception) {
			Log.i("DTC","No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			origin = PSUtil.getRandomIntInRange(1, 100000);
			Log.i("DTC","Creating new origin:"+origin);
		}
	}

	public CopyOnWriteArrayList<JSONObject> getTrackingData() {
		return trackingData;
	}

	public int getNumEntries() {
		return trackingData.size();
	}

	/**
	 * Counterpart of load(): writes only each entry's data object, plus lastSync, origin and
	 * trackingIndex. Exceptions are logged and reported as false.
	 */
	public boolean save() {
		try{
			JSONObject storageObject = new JSONObject();
			// The copy-on-write iterator walks a snapshot, so entries added while this runs are
			// left out of this write.
			Iterator<JSONObject> trackingIterator = trackingData.iterator();
			JSONArray dataArray = new JSONArray();
			while(trackingIterator.hasNext()) {
				JSONObject trackObject = trackingIterator.next();
				JSONObject subObject = trackObject.getJSONObject(DATA);
				dataArray.put(subObject);
			}
			storageObject.put(DATA, dataArray);
			storageObject.put("lastSync", lastSync);
			storageObject.put("origin", origin);
			storageObject.put("trackingIndex", trackingIndex);
			
			String fileName = "wc_native_track.json";
			GameSpecific.saveToLocalStorage(fileName, storageObject.toString());

		} catch (Exception e) {
			Analytics.logException(e);
			return false;
		}
		
		return true;
	}

	public void syncTracking() {
		syncPendingTracking(false, false);
	}

	public void syncPendingTracking(boolean waitForResult, boolean override) {
	}

	/**
	 * Dedup set for outgoing messages. Keys end in ":" plus the timestamp, so only exact repeats
	 * within the same timestamp value collide.
	 */
	private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>();
	private static long trackingMapTs = 0;

	/**
	 * Only one timestamp's keys are kept at a time. For example, keys stored at 500 survive
	 * further calls at 500 and are all dropped by the first call at 501.
	 */
	private static void pruneTrackingMap(long timestamp) {
		// keys end with their timestamp, so entries of an earlier timestamp can no longer match
		if (timestamp != trackingMapTs) {
			trackingMap.clear();
			trackingMapTs = timestamp;
		}
	}

	/**
	 * The colon separates fields in tracking strings, so colons inside a field become dashes and
	 * newlines are removed.
	 */
	private static String sanitizeTrackingFields(String field) {
		return field.replace(":", "-").replace("\n","");
	}
	/**
	 * Receives engine and script log lines with the text in label. Lines with known noise prefixes
	 * are dropped; everything else is reported as a script error through trackCounter, a Firebase
	 * event and, optionally, an alert.
	 */
	public static void trackCounterCpp(final String category, final String action, final String label,
									   final String value, final String value2,
									   final String value3, final String value4,
									   final String value5, final String value6) {
		String trackString = label;
		// Engine log noise that is not reported as a JS error
		if(label.startsWith("cocos2d: fullPathForFilename:") ||
				label.startsWith("DEBUG::") ||
				label.startsWith("TRACE::") ||
				label.startsWith("INFO::") ||
				label.startsWith("WARNING::") ||
				label.startsWith("ERROR::") ||
				label.startsWith("\n") ||
				label.startsWith("Inner ") ||
				label.startsWith("Evaluating ") ||
				label.startsWith("offest ") ||
				label.startsWith("ScriptingCore:: evaluateScript fail:") ||
				label.startsWith("In the constructor of") ||
				label.startsWith("Number of") ||
				label.startsWith("cocos2d: SpriteBatchNode:") ||
				label.startsWith("jsbindings: finalizing JS") ||
				label.startsWith("debug info:") ||
				label.startsWith("basic_object_finalize") ||
				label.startsWith("[WebSocket::init]") ||
				label.startsWith("In the") ||
				label.startsWith("create rendererRecreatedListener for GLProgramState")||
				(label.startsWith("cocos2d: warning: Uniform not found: depth") && uniformError == 1) ||
				label.startsWith("cocos2d: ERROR: Failed to link program") ||
				label.startsWith("cocos2d: QuadCommand: resizing index") ||
				label.startsWith("Cocos2d-JS v3.") ||
				label.startsWith("JS: <no filename=\"filename\">") ||
				label.startsWith("reload all texture") ||
				label.startsWith("Dirty Uniform and Attributes of GLProgramState") ||
				label.startsWith("Response failed, error buffer") ||
				label.startsWith("if the index doesn") ||
				label.startsWith("touchesBegan") ||
				label.startsWith("touchesEnded") ||
				label.startsWith("OpenGL") ||
				label.startsWith("debug server") ||
				label.startsWith("cocos_audioengine_focus_change") ||
				label.startsWith("cocos2d: SpriteFrameCache:") ||
				label.startsWith("touchesMoved")||
				label.startsWith("cocos2d: unsupported image format!")||
				label.startsWith("warning: don't update it again")
		){
			// A failed-response line is still not tracked, but it tells the script layer to stop
			// its syncs.
			if (label.startsWith("Response failed, error buffer")){
				GameSpecific.sendCallBack("utilObj.stopSyncs", "");
			}
			return;
		}
		// Reached only for the first such line, because uniformError is 1 afterwards and the
		// filter above returns early.
		if(label.startsWith("cocos2d: warning: Uniform not found: depth")){
			uniformError = 1;
		}
		// Keeps the text after the first "assets/" (7 characters). For example,
		// "x/assets/src/a.js:3" becomes "src/a.js:3".
		int index = label.indexOf("assets/");
		if(index != -1) {
			trackString = label.substring(index+7);
		}

		trackCounter(category, action, trackString,
				value, value2,
				value3, value4,
				value5, value6);
		// The event name depends on version code parity: an even code logs "jsError" and an odd
		// one logs "jsErrorStaging".
		if(PSUtil.getVersionCode() % 2 == 0) {
			Analytics.syncFirebaseEvent("jsError", PSUtil.getBuildVersion() + " " + trackString);
		} else {
			Analytics.syncFirebaseEvent("jsErrorStaging", PSUtil.getBuildVersion() + " " + trackString);
		}
		// A variant that fails to parse as an integer throws and is ignored, so no alert shows;
		// only a value of 1 shows the alert.
		try {
			if (Integer.parseInt(Experiment.getChosenVariant("showJSPopup")) == 1) {
				PSUtil.showAlert("JS Error", trackString);
			}
		} catch (Exception e){

		}
	}

	/**
	 * Bypasses the script layer and posts one event to the tracking server, using a new Controller
	 * per call. Its dedup key joins the fields unsanitized, so it differs from the key
	 * trackCounter builds for the same input.
	 */
	public static void trackCounterImmediate(final String category, final String action, final String label,
									final String value, final String value2,
									final String value3, final String value4,
									final String value5, final String value6) {
		try {
			String trackString = category + ":" + action + ":" + label + ":" + value + ":" + value2 + ":" + value3
					+ ":" + value4 + ":" + value5 + ":" + value6;
			long currentTimestamp = PSUtil.getCurrentTimestamp();
			pruneTrackingMap(currentTimestamp);
			String finalTrackString = trackString + ":" + currentTimestamp;

			if (trackingMap.get(finalTrackString) != null) {
				Log.i("DTC", "Not Sending back:" + trackString);
				return;
			}
			trackingMap.put(finalTrackString, true);

			HashMap<String, String> params = new HashMap<String, String>();
			JSONObject trackObj = new JSONObject();
			trackObj.put("c", "track");
			trackObj.put("a", "sync");
			JSONObject jsonArray = new JSONObject();
			String psId = "", refId = "";

			// If the user cannot be obtained, both ids stay empty.
			try {
				user = User.get();
				refId = "" + user.getTrackingRefId();
				psId = "" + user.getPsId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without a tracking ref id, only first_launch events are sent, under a placeholder
			// id; every other category is silently dropped.
			if(category.equals("first_launch") && refId.isEmpty()){
				refId = "dummy_refid";
			}
			else {
				if (refId.isEmpty())
					return;
			}

			jsonArray.put("tid", "1");
			jsonArray.put("gid", "8");
			jsonArray.put("cli", "0");
			jsonArray.put("or", "" + 1);
			jsonArray.put("rid", refId);
			jsonArray.put("gps", psId);

			// Field order: refId, category, action, label, value through value4, version code,
			// timestamp, value6, value5, then a "^" terminator. value6 comes before value5.
			jsonArray.put("tr", refId + ":" + category + ":" + action
					+ ":" + label + ":" + value + ":" + value2 + ":" + value3 + ":" + value4
					+ ":" + PSUtil.getVersionCode() + ":" + currentTimestamp + ":" + value6
					+ ":" + value5 + ":^");
			trackObj.put("d", jsonArray);

			params.put("data", trackObj.toString());

			// Controller.setContext is static and runs after the controller is built but before
			// the request.
			trackController = new Controller(PSConstants.TRACKING_SERVER);
			Controller.setContext(context);
			trackController.sendHttpRequest("track", "sync", params);
		}catch (Exception e){
			Analytics.logException(e);
		}
	}

	/**
	 * Once platform init is done, uses the script-layer path. Before that, it sends straight to
	 * the server instead of waiting out the 20-second delay.
	 */
	public static void trackCounterNative(final String category, final String action, final String label,
										  final String value, final String value2,
										  final String value3, final String value4,
										  final String value5, final String value6) {
		Log.i("DTC","this is force update tracking " + category + " " + action+ " " + label+ " " + value+ " " + value2+ " " + value3+ " " + value4+ " " + value5+ " " + value6);
		if(GameSpecific.platformInitCompleted()) {
			trackCounter(category, action, label, value, value2, value3, value4,
					value5, value6);
		}else {
			trackCounterImmediate(category, action, label, value, value2, value3, value4,
					value5, value6);
		}
	}
	/**
	 * Same pipeline as trackCounter, but delivered to processNativeLatencyTracking. Because the
	 * two share the dedup map and message format, a latency message identical to a counter message
	 * within the same timestamp is dropped.
	 */
	public static void trackLatency(final String category, final String action, final String label,
									final String value, final String value2,
									final String value3, final String value4,
									final String value5, final String value6) {
		if(category == null || category.isEmpty())
			return;
		try {
			// Null fields become empty strings, except value5, which defaults to "0". Category is
			// the only field left unsanitized.
			String event = action == null ? "" : action;
			String scene = label == null ? "" : label;
			String sub1 = value == null ? "" : value;
			String sub2 = value2 == null ? "" : value2;
			String sub3 = value3 == null ? "" : value3;
			String sub4 = value4 == null ? "" : value4;
			String subs = value5 == null ? "0" : value5;
			String extra = value6 == null ? "" : value6;

			final String msg = category + ":" + sanitizeTrackingFields(event) + ":" + sanitizeTrackingFields(scene) + ":"
					+ sanitizeTrackingFields(sub1) + ":" + sanitizeTrackingFields(sub2) + ":" + sanitizeTrackingFields(sub3)
					+ ":" + sanitizeTrackingFields(sub4) + ":" + sanitizeTrackingFields(subs) + ":" + sanitizeTrackingFields(extra);

			long timestamp = PSUtil.getCurrentTimestamp();
			pruneTrackingMap(timestamp);
			String finalMessage = msg + ":" + timestamp;

			if(trackingMap.get(finalMessage) != null){
				Log.i("DTC","Not Sending back:" + msg);
				return;
			}
			trackingMap.put(finalMessage, true);

			Log.i("DTC","Sending back:" + msg);

			if(!GameSpecific.platformInitCompleted()) {
				// Until platform init completes, delivery is deferred 20 seconds on a one-shot
				// Timer, and the task cancels its timer so the timer thread ends. The message is
				// already in the dedup map, so a repeat within the same timestamp is still dropped
				// during the wait.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						timer.cancel();
						GameSpecific.sendCallBack("trackObj.processNativeLatencyTracking",msg);
					}
				}, 20000L);
			}else {
				GameSpecific.sendCallBack("trackObj.processNativeLatencyTracking",msg);
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Main entry point for counter events. It normalizes the nine fields into one colon-separated
	 * message, drops exact repeats within the current timestamp, and hands the message to the
	 * script layer's processNativeTracking. A null or empty category is ignored.
	 */
	public static void trackCounter(final String category, final String action, final String label, 
			final String value, final String value2,
			final String value3, final String value4, 
			final String value5, final String value6) {
		if(category == null || category.isEmpty())
			return;
		try {
			String event = action == null ? "" : action;
			String scene = label == null ? "" : label;
			String sub1 = value == null ? "" : value;
			String sub2 = value2 == null ? "" : value2;
			String sub3 = value3 == null ? "" : value3;
			String sub4 = value4 == null ? "" : value4;
			String subs = value5 == null ? "0" : value5;
			String extra = value6 == null ? "" : value6;

			final String msg = category + ":" + sanitizeTrackingFields(event) + ":" + sanitizeTrackingFields(scene) + ":" 
					+ sanitizeTrackingFields(sub1) + ":" + sanitizeTrackingFields(sub2) + ":" + sanitizeTrackingFields(sub3) 
					+ ":" + sanitizeTrackingFields(sub4) + ":" + sanitizeTrackingFields(subs) + ":" + sanitizeTrackingFields(extra);

			//reject if this value is same as before requested
			long timestamp = PSUtil.getCurrentTimestamp();
			pruneTrackingMap(timestamp);
			String finalMessage = msg + ":" + timestamp;
			
			if(trackingMap.get(finalMessage) != null){
				Log.i("DTC","Not Sending back:" + msg);
				return;
			}
			trackingMap.put(finalMessage, true);

			Log.i("DTC","Sending back:" + msg);
			
			// Uses the same 20-second deferral as trackLatency when init is not yet complete.
			if(!GameSpecific.platformInitCompleted()) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						timer.cancel();
						GameSpecific.sendCallBack("trackObj.processNativeTracking",msg);
					}
				}, 20000L);
			}else {
				GameSpecific.sendCallBack("trackObj.processNativeTracking",msg);
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Caches the package version code. A value of 0 means not yet read, so a failed lookup is
	 * retried on the next call.
	 */
	public int getVersionCode() {
		if(versionCode == 0) {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				versionCode = 0;
			}
		}
		return versionCode;
	}

	public static void setContext(Context contxt) {
		context = contxt;
	}


	/**
	 * Only the "sync" command is expected. Any other command is logged with its data; nothing else
	 * happens on success or failure.
	 */
	public static void respHandler(String command, JSONObject json, boolean success) {
		if(!command.equals("sync")) {
			Log.i("DTC","Unknown action received from server.Action:" + command+";Data:" + json);
		}
	}
}
