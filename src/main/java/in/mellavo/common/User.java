/*
 * Holds the player's identity and profile as a lazily created singleton filled from wc_user.json;
 * get() requires setContext and reloads the file on every call. Several ids fall back to others
 * when absent: trackingRefId, syncId and xpromoId fall back to refId, and gpsid falls back to
 * trackingRefId. Only updateNameEmail changes fields, and only in memory; the update and privacy
 * methods forward JSON payloads to the script layer or a Flutter module. getBaseMap reads the
 * static instance, so get() must have run first.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;

import lombok.Getter;

import org.json.JSONObject;

public class User {
	private String refId = "";
	private String syncId = "";
	private String trackingRefId = "";
	private String gpsid = "";
	private String xpromoId = "";
	@Getter private String name = "";
	@Getter private String email = "";
	@Getter private String gender = "";
	@Getter private String fbid = "";
	@Getter private String isPayer = "0";
	@Getter private String curDevice = "";
	@Getter private String deviceId = "";
	@Getter private String deviceHash = "";
	@Getter private String infoHash = "";
	@Getter private String gameUserInfoHash = "";
	@Getter private String xpromoHash = "";
	@Getter private String created = "";
	@Getter private String chosenName = "";
	@Getter private String chosenEmail = "";

	/**
	 * Set by load() when storage returns no user file; it is never reset here.
	 */
	public static boolean isFirstLaunch = false;

	private static User user;
	private static Context context;

	private User() {}

	public static boolean isContextSet() {
		return (context != null);
	}

	/**
	 * Reuses one instance but reloads it from storage on each call, so callers see the latest
	 * file. A failed load still returns the instance with its previous field values.
	 */
	public static User get() throws Exception {
		if (context == null) {
			throw new Exception(
					"User context must be initialized before asking for user object.");
		}
		if (user == null) {
			user = new User();
		}

		user.load();
		return user;
	}
	/**
	 * Some keys differ from the field names: "refId" carries getPsId(), "gi" and "xh" carry the
	 * two hashes, and "createdAt" carries created. The access token is fetched from
	 * FacebookWrapper at call time.
	 */
	public static HashMap<String, String> getBaseMap() {
		HashMap<String, String> params = new HashMap<String, String>();
		String accessToken = FacebookWrapper.getAccessToken();
		params.put("refId", user.getPsId());
		params.put("syncId", user.getSyncId());
		params.put("xpromoId", user.getXpromoId());
		params.put("trackingRefId", user.getTrackingRefId());
		params.put("name", user.getName());
		params.put("email", user.getEmail());
		params.put("gender", user.getGender());
		params.put("fbid", user.getFbid());
		params.put("fbAccessToken", accessToken);
		params.put("curDevice", user.getCurDevice());
		params.put("deviceId", user.getDeviceId());
		params.put("infoHash", user.getInfoHash());
		params.put("deviceHash", user.getDeviceHash());
		params.put("gi", user.getGameUserInfoHash());
		params.put("xh", user.getXpromoHash());
		params.put("createdAt",user.getCreated());

		return params;
	}

	/**
	 * Missing required keys (refId, name, email, gender, fbid, curDevice, deviceHash, infoHash,
	 * created) make parsing throw. It then returns false, with any earlier fields already
	 * overwritten. Optional keys are checked with has().
	 */
	private boolean load() {
		try {
			String fileName = "wc_user.json";
			String fileData = GameSpecific.loadFromLocalStorage(fileName);

			// A missing file marks first launch before parsing goes on.
			if(fileData == null){
				isFirstLaunch = true;
			}

			JSONObject fileJson = new JSONObject(fileData);
			refId = fileJson.getString("refId");

			name = fileJson.getString("name");
			email = fileJson.getString("email");
			gender = fileJson.getString("gender");
			fbid = fileJson.getString("fbid");

			curDevice = fileJson.getString("curDevice");
			if(fileJson.has("deviceId"))
				deviceId = fileJson.getString("deviceId");
			deviceHash = fileJson.getString("deviceHash");
			infoHash = fileJson.getString("infoHash");
			created = fileJson.getString("created");
			if(fileJson.has("gi"))
				gameUserInfoHash = fileJson.getString("gi");
			if(fileJson.has("xh"))
				xpromoHash = fileJson.getString("xh");
			
			if(fileJson.has("trackingRefId"))
				trackingRefId = fileJson.getString("trackingRefId");
			else
				trackingRefId = refId;
			if(fileJson.has("chosenName"))
				chosenName = fileJson.getString("chosenName");
			if(fileJson.has("chosenEmail"))
				chosenEmail = fileJson.getString("chosenEmail");
			
			if(fileJson.has("isPayer"))
				isPayer = fileJson.getString("isPayer");
			
			if(fileJson.has("syncId"))
				syncId = fileJson.getString("syncId");
			else
				syncId = refId;
			
			if(fileJson.has("xpromoId"))
				xpromoId = fileJson.getString("xpromoId");
			else
				xpromoId = refId;

			// Must follow the trackingRefId step, since gpsid falls back to the resolved
			// trackingRefId, which may itself be refId.
			if(fileJson.has("gpsid"))
				gpsid = fileJson.getString("gpsid");
			else
				gpsid = trackingRefId;

			// Reached only after every required field has parsed, so analytics receives the ids
			// from a complete load.
			Analytics.setUserId(trackingRefId,refId);

		} catch (Exception exception) {
			Log.i("DTC", "No data for user yet.");
			return false; // Failure state
		}
		return true; // Successful loading of the user
	}
	/**
	 * An empty refId triggers a reload attempt; if that fails, the empty value is returned.
	 */
	public String getPsId() {
		if(refId == null || refId == "") load();
		return refId;
	}

	public void acceptPrivacyPolicy(){
		GameSpecific.sendCallBack("userObj.acceptPrivacyPolicy", new JSONObject().toString());
	}

	public String getSyncId() {
		if(syncId == null || syncId == "") load();
		return syncId;
	}
	public String getRefId() {
		if(syncId == null || syncId == "") load();
		return syncId;
	}

	public String getTrackingRefId() {
		if(trackingRefId == null || trackingRefId == "") load();
		return trackingRefId;
	}

	public String getXpromoId() {
		if(xpromoId == null || xpromoId == "") load();
		return xpromoId;
	}

	public static void setContext(Context pContext) {
		context = pContext;
	}

	/**
	 * Builds a privacy route payload in which "g" and "c" are fixed and the g argument is sent as
	 * "cc". JSON put failures are ignored, and the partial object is still sent.
	 */
	public static void showPrivacy(String theme, String r, String tr, String g, String su, String law) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("route", "privacy");
			jsonObject.put("theme", theme);
			jsonObject.put("r", r);
			jsonObject.put("tr", tr);
			jsonObject.put("g", "8");
			jsonObject.put("c", "0");
			jsonObject.put("cc", g);
			jsonObject.put("su", su);
			jsonObject.put("law", law);
		} catch (Exception e) {

		}
		FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), true, true);
	}
	
	/**
	 * Stores the chosen name and email in memory only, then forwards them to the script layer as
	 * "cn" and "ce".
	 */
	public void updateNameEmail(String name, String email) {
		chosenName = name;
		chosenEmail = email;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cn", chosenName);
			jsonObject.put("ce", chosenEmail);
		} catch (Exception e) {

		}
		GameSpecific.sendCallBack("userObj.updateNameEmail", jsonObject.toString());
	}
	
	public void updateAgeRange(String min, String max) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmin", min);
			jsonObject.put("cmax", max);
		} catch (Exception e) {

		}
		GameSpecific.sendCallBack("userObj.updateAgeRange", jsonObject.toString());
	}

	public void updateChosenCountry(String countryCode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cc", countryCode);
		} catch (Exception e) {

		}
		GameSpecific.sendCallBack("userObj.updateChosenCountry", jsonObject.toString());
	}

	/**
	 * The token is the id returned by getRefId, or "unknown" when no user is loaded, joined with
	 * the product and timestamp. For example, id "abc", product 12 and timestamp 500 give
	 * "abc_12_500".
	 */
	public static String getPurchaseToken(int productID) {
		String requestToken = "";
		if (user != null) {
			requestToken = user.getRefId();
		} else {
			requestToken = "unknown";
		}
		requestToken += "_" + productID + "_" + PSUtil.getCurrentTimestamp();
		return requestToken;
	}
}
