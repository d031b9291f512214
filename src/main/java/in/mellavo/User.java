/*
 * Keeps one shared user profile, read from the Cocos2d-x local storage entry "wc_user.json", and
 * passes it to analytics, purchase tokens and request maps. setContext must run before get. On
 * first use get creates the single instance, and each call refreshes its fields from storage. The
 * static helpers read that shared instance directly, so they depend on get having run at least
 * once. The update methods for name and email, country, age range and privacy consent do not write
 * to storage; they send a JSON payload to the JavaScript side through Util.sendJSCallBack.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.FacebookWrapper;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class User {
    private String refId;
    private String name;
    private String email;
    private String gender;
    private String fbid;
    private String curDevice;
    private String deviceHash;
    private String infoHash;
    private String created;
    /**
     * Only updateNameEmail sets chosenName and chosenEmail. load never reads them, so they start
     * empty in a new instance and keep their values across reloads.
     */
    private String chosenName;
    private String chosenEmail;
    
    /**
     * Single shared instance. get creates it lazily, and getPurchaseToken and getBaseMap read it
     * directly.
     */
    private static User user;
    /**
     * get checks this as a readiness flag; nothing else in this class reads it.
     */
    private static Context context;
    private String isPayer;
    
    /**
     * Every field starts as an empty string rather than null, so getIsPayer's equals call has a
     * non-null value even if no load has succeeded.
     */
    private User() {
        refId = "";
        name = "";
        email = "";
        gender = "";
        fbid = "";
        curDevice = "";
        deviceHash = "";
        infoHash = "";
        created = "";
        chosenName = "";
        chosenEmail = "";
        isPayer = "";
    }
    
    // User data is reloaded from local storage on every call to get;
    // without a call to get, the user object may hold stale data.
    public static User get() throws Exception {
        if(context == null) {
            throw new Exception("User context must be initialized before asking for user object.");
        }
        if (user == null) {
            user = new User();
        }
        
        user.load();
        
        return user;
    }
    
    public static void setContext(Context pContext) {
        context = pContext;
    }
    
    /**
     * Returns true only when every required key is present. A missing key makes getString throw,
     * and the exception is caught and logged. In that case fields read before the failing key keep
     * their new values, while later fields keep their old ones.
     */
    private boolean load() {
        try {
            String uObj = Cocos2dxLocalStorage.getItem("wc_user.json");
            JSONObject uObjJ = new JSONObject(uObj);
            refId = uObjJ.getString("refId");
            name = uObjJ.getString("name");
            email = uObjJ.getString("email");
            gender = uObjJ.getString("gender");
            fbid = uObjJ.getString("fbid");
            curDevice = uObjJ.getString("curDevice");
            deviceHash = uObjJ.getString("deviceHash");
            infoHash = uObjJ.getString("infoHash");
            created = uObjJ.getString("created");
            
            // isPayer is optional in the stored JSON. When it is absent, the previous value is
            // kept, which is empty at first.
            if(uObjJ.has("isPayer")) {
                isPayer = uObjJ.getString("isPayer");
            }
            // The analytics user id is refreshed on each successful load.
            Analytics.setUserId(refId);
            return true;
        } catch (Exception e) {
            Log.i("DTC", "No data for user yet.");
        }
        return false;
    }
    
    public String getRefId() {
        // An empty id triggers one more load attempt, so the id can appear once the stored profile
        // exists. The result can still be empty.
        if (refId == null || "".equals(refId)) {
            load();
        }
        
        return refId;
    }
    
    public String getName() {
        return name;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getGender() {
        return gender;
    }
    
    public String getFbid() {
        return fbid;
    }
    
    public String getCurDevice() {
        return curDevice;
    }
    
    public String getDeviceHash() {
        return deviceHash;
    }
    
    public String getInfoHash() {
        return infoHash;
    }
    
    public String getCreated() {
        return created;
    }
    
    public String getIsPayer() {
        // An unset flag is reported as "0".
        if(isPayer.equals("")) {
            return "0";
        }
        return isPayer;
    }
    
    public static String getPurchaseToken(int itemId) {
        String uid = "unknown";
        // With no instance yet, tokens use "unknown". For example, item 5 gives "unknown_5_"
        // followed by the current timestamp.
        if (user != null) {
            uid = user.getRefId();
        }
        String token = "" + uid + "_" + itemId + "_" + Util.getCurrentTimestamp();
        return token;
    }
    
    public static HashMap<String, String> getBaseMap() {
        // Reads the static user without a null check, so get must already have created the
        // instance. getRefId runs first and may trigger a reload, which refreshes the other fields
        // before they are read.
        HashMap<String, String> uo = new HashMap<String, String>();
        String fbAccessToken = FacebookWrapper.getAccessToken();
        uo.put("refId", user.getRefId());
        uo.put("name", user.getName());
        uo.put("email", user.getEmail());
        uo.put("gender", user.getGender());
        uo.put("fbid", user.getFbid());
        uo.put("fbAccessToken", fbAccessToken);
        uo.put("curDevice", user.getCurDevice());
        uo.put("infoHash", user.getInfoHash());
        uo.put("deviceHash", user.getDeviceHash());
        uo.put("createdAt", user.getCreated());
        return uo;
    }
    
    public void updateNameEmail(String cn, String ce) {
        chosenName = cn;
        chosenEmail = ce;
        // The chosen values are stored on the instance before the payload is sent. Errors from put
        // are ignored, so the callback still fires, possibly with fewer keys.
        JSONObject jo = new JSONObject();
        try {
            jo.put("cn", chosenName);
            jo.put("ce", chosenEmail);
        } catch (Exception e) {}
        Util.sendJSCallBack("userObj.updateNameEmail", jo.toString());
    }
    
    public String getChosenName() {
        return chosenName;
    }
    
    public String getChosenEmail() {
        return chosenEmail;
    }
    
    public void updateChosenCountry(String cc) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cc", cc);
        } catch (Exception e) {}
        Util.sendJSCallBack("userObj.updateChosenCountry", jo.toString());
    }
    
    public void updateAgeRange(String min, String max) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cmin", min);
            jo.put("cmax", max);
        } catch (Exception e) {}
        Util.sendJSCallBack("userObj.updateAgeRange", jo.toString());
    }
    
    public void acceptPrivacyPolicy() {
        JSONObject jo = new JSONObject();
        // An empty object is sent, which serialises as {}.
        Util.sendJSCallBack("userObj.acceptPrivacyPolicy", jo.toString());
    }
    
}
