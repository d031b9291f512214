/*
 * Collects tracking events and either hands them to the JavaScript layer as colon-joined strings
 * or posts them straight to a tracking server. A singleton created by get() after setContext loads
 * and saves a JSON record with entries, lastSync, origin and trackingIndex under
 * "wc_native_track.json" in Cocos local storage. The static trackCounter and trackCounterImmediate
 * share trackingMap, which drops a repeat of an identical event within one timestamp value.
 * trackCounterCpp filters engine log lines by prefix before tracking the rest as JS errors.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Track {

	public static final String TRACKID = "trackId";
	public static final String DATA = "data";

	public static Context context = null;
	public static Track track = null;

	private static User user = null;
	public static Controller trackController;
	/**
	 * Each entry wraps a stored data object together with a trackId. save writes back only the
	 * data part.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;
	private long lastSync = 0;

	/**
	 * Keys are the event string followed by ":" and the timestamp. The map only ever holds keys
	 * for trackingMapTs.
	 */
	private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>();
	private static long trackingMapTs = 0;

	/**
	 * Wraps to 0 after 9999; see getNextTrackingIndex.
	 */
	private static int trackingIndex = 0;
	private int versionCode = 0;
	/**
	 * Read from storage, or drawn from Util.getRandomIntInRange(1, 100000) when the record has
	 * none or cannot be loaded.
	 */
	private int origin = 0;
	private static boolean attemptImmediateSync = false;
	/**
	 * Lets the "too much recursion" message through trackCounterCpp only once per process.
	 */
	private static boolean recursionTracked = false;

	/**
	 * If User.get() fails, user keeps its previous value.
	 */
	private Track() {
		try{
			user = User.get();
		}catch(Exception e){
			Log.i("DTC", "No tracking data yet");
		}
	}

	/**
	 * Throws until setContext has run. The first call creates and loads the instance, and later
	 * calls return that same instance.
	 */
	public static Track get() throws Exception {
		if(context == null){
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}
		if (track == null) {
			track = new Track();
			track.load();
		}
		return track;
	}

	public static void setContext(Context context) {
		Track.context = context;
	}

	public static boolean attemptSync(){
		return Track.attemptImmediateSync;
	}
	
	private static void setAttemptSync(boolean attempt){
		Track.attemptImmediateSync = attempt;
	}

	public long getLastSync(){
		return lastSync;
	}

	public CopyOnWriteArrayList<JSONObject> getTrackingData() {
		return trackingData;
	}

	public int getNumEntries() {
		return trackingData.size();
	}

	/**
	 * Any failure, such as a missing item, bad JSON, or a missing "data" or "lastSync", lands in
	 * the catch. There the list is replaced with an empty one, even if it was already filled, and
	 * a new origin is drawn while lastSync stays 0.
	 */
	private void load() {
		try {
			String trackJson = Cocos2dxLocalStorage.getItem("wc_native_track.json");
			JSONObject trackData = new JSONObject(trackJson);
			JSONArray dataArr = trackData.getJSONArray(DATA);
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			for(int i = 0; i< dataArr.length(); i++){
				// Ids are drawn here before the stored trackingIndex is read further down.
				JSONObject val = new JSONObject().put(TRACKID, ""+getNextTrackingIndex()).put(DATA, dataArr.getJSONObject(i));
				trackingData.add(val);
			}
			lastSync = trackData.getLong("lastSync");
			
			if(trackData.has("origin")){
				origin = trackData.getInt("origin");
			}
			else{
				origin = Util.getRandomIntInRange(1, 100000);
				Log.i("DTC", "Creating new origin:" + origin);
			}
			
			if(trackData.has("trackingIndex")){
				trackingIndex = trackData.getInt("trackingIndex");
			}
			getVersionCode();
		} catch (Exception e) {
			Log.i("DTC", "No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			//create new origin
			origin = Util.getRandomIntInRange(1, 100000);
			Log.i("DTC", "Creating new origin:" + origin);
		}

	}

	/**
	 * 0 also means not fetched yet, so a failed lookup is retried on the next call.
	 */
	public int getVersionCode(){
		if(versionCode == 0){
			try{
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			catch(Exception e){
				versionCode = 0;
			}
		}
		return versionCode;
	}

	/**
	 * Returns false after logging to Crashlytics if any entry lacks a data object or JSON building
	 * fails.
	 */
	public boolean save() {
		try {
			JSONObject trackData = new JSONObject();
			Iterator<JSONObject> dataIt = trackingData.iterator();
			JSONArray dataArr = new JSONArray();
			while(dataIt.hasNext()){
				JSONObject jsonVal = dataIt.next();
				dataArr.put(jsonVal.getJSONObject(DATA));
			}
			trackData.put(DATA, dataArr);
			trackData.put("lastSync", lastSync);
			trackData.put("origin", origin);
			trackData.put("trackingIndex", trackingIndex);
			
			Cocos2dxLocalStorage.setItem("wc_native_track.json", trackData.toString());
			return true;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		return false;
	}

	static String lastNJSTracking = "";
	static int lastNJSTrackingCount = 0; 
	
	//track strings from cpp unless they start with an ignored prefix
	public static void trackCounterCpp(String type, String subType, String msg,
			String taskId, String userId, String chestType, String chestId,
			String coins, String trips){
		
        String ignoreList[] = new String[]{"cocos2d: fullPathForFilename:", "DEBUG::", "TRACE::", "INFO::", "WARNING::", 
                                            "ERROR::", "\n", "Inner ", "Evaluating ", "offest ",
                                            "ScriptingCore:: evaluateScript fail:", "In the constructor of",
                                            "Number of", "cocos2d: SpriteBatchNode:", "jsbindings: finalizing JS",
                                            "debug info:", "basic_object_finalize", "[WebSocket::init]", "In the", 
                                            "create rendererRecreatedListener for GLProgramState", "cocos2d: QuadCommand: resizing index", 
                                            "Cocos2d-JS v3.", "JS: <no filename=\"filename\">", "reload all texture", 
                                            "Dirty Uniform and Attributes of GLProgramState", "Response failed, error buffer",
                                            "if the index doesn", "touchesBegan", "touchesEnded" , "OpenGL" , "debug server",
		  								    "cocos_audioengine_focus_change", "cocos2d: SpriteFrameCache", "FrameBuffer Status Error 36054"};
        boolean trackToFabric = true;
        // The first matching prefix decides. A message that matches no prefix is tracked and
        // reported as a JS error.
        for(String igMsg:ignoreList){
        	if(msg.startsWith(igMsg)){
        		// a recursion error is still tracked, but only once
        		if(!recursionTracked && msg.startsWith("JS: <no filename=\"filename\">:0:too much recursion")){
        			recursionTracked = true;
        			
        			int index = msg.indexOf("assets/");
            		if(index != -1){
            			msg = msg.substring(index + "assets/".length());
            		}
            		else if(msg.startsWith("JS: <no filename=\"filename\">:0:too much recursion")){
            			msg = msg.substring(index + 32);
            		}
            		
        			trackCounterImmediate(type, subType, msg, taskId, userId, chestType, chestId, coins, trips);
        			break;
        		}
        		trackToFabric = false;
        		break;
        	}
        }
        
        if(trackToFabric){
        	// Example: "err at assets/src/app.js:12" becomes "src/app.js:12".
        	int index = msg.indexOf("assets/");
    		if(index != -1){
    			msg = msg.substring(index + "assets/".length());
    		}
    		trackCounter(type, subType, msg, taskId, userId, chestType, chestId, coins, trips);


				// An even version code reports "jsError" and an odd one "jsErrorStaging".
				if (Util.getVersionCode() % 2 == 0) {
					Analytics.syncFabricEvent("jsError", Util.getBuildVersion() + " " + msg);
				} else {
					Analytics.syncFabricEvent("jsErrorStaging", Util.getBuildVersion() + " " + msg);
				}
    		try {    			
    			// If Game.get() throws, the exception is swallowed and no alert is shown.
    			if(Game.get().getShowDebugOptions() == 1){
        			Util.showAlert("JS Error", msg);
        		}
    		} catch (Exception e) {
			}
    	}
	}
	
	private static void pruneTrackingMap(long ts){
		// keys end with their timestamp, so entries of an earlier timestamp can no longer match
		if(ts != trackingMapTs){
			trackingMap.clear();
			trackingMapTs = ts;
		}
	}

	private static String sanitizeTrackingFields(String field){
		if(field == null){
			return "";
		}
		else{
			// Colons would add extra separators to the joined string, so they become dashes and
			// newlines are dropped. Null becomes "".
			return field.replace(":", "-").replace("\n", "");
		}
	}

	/**
	 * trackCounter - hands the tracking string to js, once per timestamp
	 * */
	public static void trackCounter(String type, String subType,
			String msg, String taskId, String userId, String chestType,
			String chestId, String coins, String trips) {
		try {
			// The type is never sanitized, and a null or empty type drops the event.
			if(type == null || type.isEmpty()){
				return;
			}

			if(msg == null){
				msg = "";
			}

			if(taskId == null){
				taskId = "";
			}

			if(userId == null){
				userId = "";
			}

			if(chestType == null){
				chestType = "";
			}

			if(chestId == null){
				chestId = "";
			}

			// Unlike the other fields, a missing coins value becomes "0".
			if(coins == null){
				coins = "0";
			}

			if(trips == null){
				trips = "";
			}

			String origMsg = type + ":"
					+ sanitizeTrackingFields(subType) + ":"
					+ sanitizeTrackingFields(msg) + ":"
					+ sanitizeTrackingFields(taskId) + ":"
					+ sanitizeTrackingFields(userId) + ":"
					+ sanitizeTrackingFields(chestType) + ":"
					+ sanitizeTrackingFields(chestId) + ":"
					+ sanitizeTrackingFields(coins) + ":"
					+ "" + sanitizeTrackingFields(trips);

			long ts0 = Util.getCurrentTimestamp();
			pruneTrackingMap(ts0);
			String ts = origMsg + ":" + ts0;
			// Example: two calls with identical fields in the same timestamp value build the same
			// key, so the second only logs "Not Sending back".
			if(trackingMap.get(ts) != null){
				Log.i("DTC", "Not Sending back:" + origMsg);
				return;
			}
			
			final String msgFinal = origMsg;
			trackingMap.put(ts, true);
			Log.i("DTC", "Sending back:" + origMsg);

			// If JS is not ready, a one-shot Timer sends the string after 20 seconds without
			// checking again, then cancels its own thread.
			if(!Util.initJSComplete){
				//js still loading,so telling once it loads
				final Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							Util.sendJSCallBack("trackObj.processNativeTracking", msgFinal);
						} finally {
							retryTimer.cancel();
						}
					}
				}, 20000L);
				return;
			}
			
			//Actual call
			Util.sendJSCallBack("trackObj.processNativeTracking", msgFinal);
		
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * trackCounterNative - goes through js once it is loaded, else straight to the server
	 * */
	public static void trackCounterNative(String type, String subType, String msg,
							   String taskId, String userId, String chestType, String chestId,
							   String coins, String trips){

		// When JS is ready the event goes through trackCounter; otherwise it is posted to the
		// server directly.
		if(Util.initJSComplete){
			trackCounter(type, subType, msg, taskId, userId, chestType, chestId, coins, trips);
			return;
		}
		trackCounterImmediate(type, subType, msg, taskId, userId, chestType, chestId, coins, trips);
	}
	
	
	/**
	 * trackCounterImmediate - native tracking to server immediate , only when js cant be reached - not really atomic
	 * */
	public static void trackCounterImmediate(String type, String subType, String msg,
			String taskId, String userId, String chestType, String chestId,
			String coins, String trips){

	  try{
			// Fields are neither sanitized nor defaulted here, so a null field is concatenated as
			// the text "null".
			String templ = type + ":" + subType + ":" + msg + ":" + taskId + ":" + userId
					+ ":" + chestType + ":" + chestId + ":" + coins + ":" + trips;

			long ts1 = Util.getCurrentTimestamp();
			pruneTrackingMap(ts1);
			String ts = templ + ":" + ts1;
			if(trackingMap.get(ts) != null){
				Log.i("DTC", "Not Sending back:" + templ);
				return;
			}
			// The key is stored before the request is built, so if a later step throws, the same
			// event is still dropped within this timestamp.
			trackingMap.put(ts, true);

		HashMap<String, String> postParams = new HashMap<String, String>();
		JSONObject data = new JSONObject();
		data.put("c", "track");
		data.put("a", "sync");
            
            user = User.get();
            JSONObject dataObj = new JSONObject();

            String refId = "" + user.getRefId();
            dataObj.put("tid", "1");
            dataObj.put("gid", "8");
            dataObj.put("cli", "0");
            dataObj.put("or", "1");
            dataObj.put("rid", refId);
            
            //uses type as type,subType as subType , msg as category (like homescreen)
			String trackStr = refId + ":" + type + ":" + subType + ":" + msg + ":" + taskId + ":" + userId + ":"
					+ chestType + ":" + chestId + ":" + Util.getVersionCode() + ":" + ts1 + ":" + trips + ":" + coins + ":^";

			// Unlike the dedup key, this string leads with the ref id, inserts the version code
			// and timestamp, swaps the order of coins and trips, and ends with ":^".
			dataObj.put("tr", trackStr);
            data.put("d", dataObj);
          
            postParams.put("data", data.toString());
        
          // A new Controller is made on each call. Its base URL comes from the "crossy.server"
          // system property, with a default, and has "/rest" appended.
          trackController = new Controller(System.getProperty("crossy.server", "https://track-server.example:11000") + "/rest");
			trackController.sendHttpRequest("track", "sync", postParams);
      } catch (Exception e) {
  		  Crashlytics.logException(e);
	  }
	}

	private static int getNextTrackingIndex(){
		// Increments, then takes the remainder: 9998 becomes 9999, and 9999 becomes 10000 % 10000
		// = 0.
		++trackingIndex;
		trackingIndex %= 10000;
		return trackingIndex;
	}

	public static void respHandler(String action,
			JSONObject args, boolean synchronous) {
		// Any reply other than "sync" is only logged.
		if (!action.equals("sync")) {
			Log.i("DTC", "Unknown action received from server.Action:" + action
					+ ";Data:" + args);
		}
	}

	public void syncPendingTracking(boolean shouldclean, boolean protocolUpgrade){
	}

	public void syncTracking(){
		syncPendingTracking(false,false);
	}
	
	/**
	 * Reads the JS side's record in "wc_track.json". A missing key keeps the previous static
	 * value, and any failure is only logged.
	 */
	public static void loadJsTracking() {
		try {
			String trackJson = Cocos2dxLocalStorage.getItem("wc_track.json");
			JSONObject trackData = new JSONObject(trackJson);
			if(trackData.has("lastNTracking")){
				lastNJSTracking = trackData.getString("lastNTracking");
			}
			if(trackData.has("lastNTrackingCount")){
				lastNJSTrackingCount = trackData.getInt("lastNTrackingCount");
			}
		} catch (Exception e) {
			Log.i("DTC", "No tracking data yet - js.");
		}
	}
	
	public static String getLastNJsTracking() {
		// Reloads from storage on every call, so the value reflects the latest saved JS record.
		loadJsTracking();
		return lastNJSTracking;
	}

}
