/*
 * Holds the player's profile, read from the wc_user.json item in Cocos2dx local storage, as one
 * shared instance. get() needs setContext() first and reloads the stored fields on every call,
 * also passing the refId to Analytics.setUserId. The static helpers build a purchase token and a
 * request map from that shared instance.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class User {
    private static Context context = null;
    private static User user = null;

    private String refId = "";
    private String name = "";
    private String email = "";
    private String gender = "";
    private String fbid = "";
    private String curDevice = "";
    private String deviceHash = "";
    private String infoHash = "";
    private String created = "";

    private User () {
    }

    public static User get() throws Exception {
        if (User.context == null) {
            throw new Exception("User context must be initialized before asking for user object.");
        }
        if (User.user == null) {
            User.user = new User();
        }
        User.user.load();
        return User.user;
    }

    public static void setContext(Context context) {
        User.context = context;
    }

    /**
     * Fields are assigned in order until one is missing. If "gender" is absent, refId, name and
     * email are updated, the rest keep their earlier values, Analytics is not called and false is
     * returned.
     */
    private boolean load() {
        try {
            String userData = Cocos2dxLocalStorage.getItem("wc_user.json");
            JSONObject userObj = new JSONObject(userData);
            this.refId = userObj.getString("refId");
            this.name = userObj.getString("name");
            this.email = userObj.getString("email");
            this.gender = userObj.getString("gender");
            this.fbid = userObj.getString("fbid");
            this.curDevice = userObj.getString("curDevice");
            this.deviceHash = userObj.getString("deviceHash");
            this.infoHash = userObj.getString("infoHash");
            this.created = userObj.getString("created");
            Analytics.setUserId(this.refId);
            return true;
        } catch(Exception e) {
            Log.i("DTC", "No data for user yet.");
        }
        return false;
    }

    /**
     * An empty refId triggers another read from storage, so a profile saved after get() is still
     * picked up.
     */
    public String getRefId() {
        if(this.refId == null || this.refId.isEmpty()) {
            this.load();
        }
        return this.refId;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGender() {
        return this.gender;
    }

    public String getFbid() { return this.fbid; }

    public String getCurDevice() { return this.curDevice; }

    public String getDeviceHash() { return this.deviceHash; }

    public String getInfoHash() { return this.infoHash; }

    public String getCreated() { return this.created; }

    /**
     * Joins refId, quantity and the current timestamp with "_", for example "abc_3_<timestamp>";
     * before any get() the id part is "unknown".
     */
    public static String getPurchaseToken(int quantity) {
        String userId = "unknown";
        if(User.user != null) {
            userId = User.user.getRefId();
        }
        return userId+"_"+quantity+"_"+Util.getCurrentTimestamp();
    }

    /**
     * User.user is set only by get(), so get() must have run first. The Facebook access token is
     * fetched alongside the stored profile fields.
     */
    public static HashMap<String,String> getBaseMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        String fbAccessToken = FacebookWrapper.getAccessToken();
        map.put("refId", User.user.getRefId());
        map.put("name", User.user.getName());
        map.put("email", User.user.getEmail());
        map.put("gender", User.user.getGender());
        map.put("fbid", User.user.getFbid());
        map.put("fbAccessToken", fbAccessToken);
        map.put("curDevice",User.user.getCurDevice());
        map.put("infoHash", User.user.getInfoHash());
        map.put("deviceHash", User.user.getDeviceHash());
        map.put("createdAt", User.user.getCreated());

        return map;
    }
}
