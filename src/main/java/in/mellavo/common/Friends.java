/*
 * Keeps one shared, file-backed record of the player's friend lists, with the time of each
 * refresh: invitable and playing lists from Facebook responses, and a ps list from a server "sync"
 * response. get lazily creates the single instance and fills it from "wc_friends.json". Each
 * update handler reloads that file, replaces one list, stamps a time where it refreshes, and
 * writes all eight keys back. attemptUpdate gates the Facebook refresh and then tries the ps
 * refresh under a separate gate. getRandomInvitable reads back the pictures that
 * downloadTopKInvitableFriends saved.
 */
package in.mellavo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {
    /**
     * Single instance shared by every static method; reset and downloadTopKInvitableFriends expect
     * it to exist already.
     */
    private static Friends friends;
    private static Context Context;
    public static Controller friendsController;
    private JSONArray invitableFriends;
    private JSONArray playingFriends;
    private JSONArray psFriends;
    /**
     * Moved only by updateInvitableFriends, so the Facebook gate stays open until an invitable
     * list has been stored.
     */
    private long lastUpdate;
    private long lastPsUpdate;
    private int lastReqTo, lastInviteTo; //Store the latest reqto and invto values
    private JSONObject sentAtMap;

    private Friends() {
        invitableFriends = new JSONArray();
        playingFriends = new JSONArray();
        psFriends = new JSONArray();
        lastUpdate = 0;
        lastPsUpdate = 0;
        lastReqTo = 0;
        lastInviteTo = 0;
        sentAtMap = new JSONObject();
    }

    /**
     * If creating the instance throws, the attempt is logged and dropped. A zero lastPsUpdate, as
     * left by the constructor or reset, makes the gap the whole current timestamp, so fresh state
     * passes the 86400 check.
     */
    public static void attemptPsFriendsUpdate() {

        if (friends == null) {
            try {
                friends = get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        Log.i("DTC", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");
        if ((PSUtil.getCurrentTimestamp() - friends.lastPsUpdate) > 86400) {
            syncPsFriends();
        } else {
            Log.i("DTC", "DEBUG:: Unable to fetch friends right now ");
        }
    }

    /**
     * Only the Facebook fetch is gated here. The ps attempt at the end runs on every call that
     * gets past instance creation and checks its own stamp.
     */
    public static void attemptUpdate() {
        if (friends == null) {
            try {
                friends = get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        Log.i("DTC", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");
        if ((PSUtil.getCurrentTimestamp() - friends.lastUpdate) > 86400) {
            FacebookWrapper.getPlayingFriends();
        } else {
            Log.i("DTC", "DEBUG:: Unable to fetch friends right now " + friends.lastUpdate);
        }
        attemptPsFriendsUpdate();
    }

    /**
     * Needs the singleton loaded and k no larger than invitableFriends, or getJSONObject throws.
     * Each picture is saved as "<name>.jpg", the name getRandomInvitable reads; downUrl only
     * collects the "url,name.jpg;" pairs for the log.
     */
    public static void downloadTopKInvitableFriends(int k) throws JSONException {
        Log.d("DTC", "starting download top k friends");
        String downUrl = "";

        for (int i = 0; i < k; i++) {
            JSONObject friend = friends.invitableFriends.getJSONObject(i);
            String url = friend.getJSONObject("picture").getJSONObject("data").getString("url");
            String filename = friend.getString("name") + ".jpg";
            downUrl = downUrl + url + "," + filename + ";";
            GameSpecific.downloadFile(filename, url, "", "", "");
        }
        Log.d("DTC", "downloading invitable friends " + downUrl);
    }

    /**
     * The instance is stored in the static field before load runs, because load's failure path
     * saves through that field. An unreadable or incomplete file thus leaves defaults that are
     * written out at once.
     */
    public static Friends get() throws Exception {
        if (friends == null) {
            friends = new Friends();
            friends.load();
        }
        return friends;
    }


    /**
     * Returns -2 before the instance exists and -3 for an empty list. A draw above the list length
     * becomes 0, while one equal to it is kept: length 4 and draw 4 returns 4, which
     * getRandomInvitable's modulo turns into 0.
     */
    public static int getRandomInvitableIndex() {
        if (friends == null) { //data error
            return -2;
        }
        int len = friends.invitableFriends.length();
        if (len == 0) { //no friends
            return -3;
        }
        int index = PSUtil.getRandomIntInRange(0, 10);
        if (index > len) {
            index = 0;
        }
        return index;
    }


    /**
     * nameArr and picObj need at least count slots. Returns the code from getRandomInvitableIndex,
     * -4 at the first picture that fails to decode (earlier slots stay filled), -1 on any
     * exception in the loop, and otherwise the last index used. With length 3, start 2 and count 5
     * the walk is 2, 0, 1, 2, 0, so 0 is returned and names repeat.
     */
    public static int getRandomInvitable(Bitmap[] picObj, String[] nameArr, int count) {

        int ind =  getRandomInvitableIndex();
        if (ind == -1 || ind == -2 || ind == -3) {
            return ind;
        }
        int len = friends.invitableFriends.length();
        int start = ind;
        try {
            for (int i = 0; i < count; i++) {
                // ind steps from the start index and wraps within the first 10 friends or fewer,
                // so from 2 the walk is 2, 3, 4, 5, 6.
                ind = (start + i) % Math.min(len, 10);
                nameArr[i] = friends.invitableFriends.getJSONObject(ind).getString("name");
                picObj[i] = BitmapFactory.decodeFile(PSUtil.getFilesDirPath() + "/" + nameArr[i] + ".jpg");
                if (picObj[i] == null) {
                    return -4;
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
            return -1;
        }
        return ind;

    }


    /**
     * Fields are assigned in key order, so when a later key is missing the earlier fields keep the
     * loaded values and the rest keep what they held. save then writes that mix back, so a later
     * load can read all eight keys.
     */
    private boolean load() {
        try {
            String data = GameSpecific.loadFromLocalStorage("wc_friends.json");
            JSONObject json = new JSONObject(data);
            this.playingFriends = json.getJSONArray("playingFriends");
            this.invitableFriends = json.getJSONArray("invitableFriends");
            this.lastUpdate = json.getLong("lastUpdate");
            this.lastReqTo = json.getInt("lastReqTo");
            this.lastInviteTo = json.getInt("lastInviteTo");
            this.sentAtMap = json.getJSONObject("sentAtMap");
            this.psFriends = json.getJSONArray("psFriends");
            this.lastPsUpdate = json.getLong("lastPsUpdate");

        }
        catch (Exception e) {
            friends.save();
            Log.i("DTC", "Exception when reading friends data.");
            return false;

        }
        return true;
    }

    /**
     * Changes memory only; nothing reaches the file until a later save, and the zero stamps reopen
     * both refresh gates.
     */
    public static void reset() {
        Log.d("DTC", "DEBUG:: reset friends called");
        Friends.friends.invitableFriends = new JSONArray();
        Friends.friends.playingFriends = new JSONArray();
        Friends.friends.psFriends = new JSONArray();
        Friends.friends.lastUpdate = 0;
        Friends.friends.lastPsUpdate = 0;
        Friends.friends.lastReqTo = 0;
        Friends.friends.lastInviteTo = 0;
        Friends.friends.sentAtMap = new JSONObject();
    }

    /**
     * Acts only on "sync" with data available. The "psfriends" entry is a JSON string that is
     * parsed a second time before its "Friends" array replaces psFriends. A parse failure is
     * logged and keeps the old list and stamp.
     */
    public static void respHandler(String call, JSONObject response, boolean dataAvailable) {

        if (call.equals("sync")) {
            if (!dataAvailable) return;
            try {
                String psFriendsArr = response.getString("psfriends");
                JSONObject psFriendsObj = new JSONObject(psFriendsArr);
                friends.psFriends = psFriendsObj.getJSONArray("Friends");
                friends.lastPsUpdate = PSUtil.getCurrentTimestamp();
                friends.save();
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }

    public static void setContext(Context ctx) {
        Friends.Context = ctx;
    }

    /**
     * A failing User.get is only logged, and the base map is still read. The method returns early
     * while the access token, ref id or fbid entry is empty.
     */
    public static void syncPsFriends() {
        Log.i("DTC", "Attempting to sync ps friends");
        try {
            User.get();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        HashMap<String, String> rawPayload = User.getBaseMap();

        if (rawPayload.get("fbAccessToken").equals("") || rawPayload.get("refId").equals("") || rawPayload.get("fbid").equals("")) {
            Log.i("DTC", "Not yet ready to fetch ps friends");
            return;
        }
    }

    /**
     * The file is reloaded before the list is replaced, so unsaved in-memory values give way to
     * stored ones. A missing "data" array throws before lastUpdate moves.
     */
    public static void updateInvitableFriends(JSONObject response) {
        // response holds a "data" array of friends, each with a "name" and a "picture.data.url"
        try {
            if (friends == null) {
                friends = get();
            }
            if (friends == null) {
                return;
            }
            friends.load();

            friends.invitableFriends = response.getJSONArray("data");
            Log.i("DTC", "Invitable friends:" + friends.invitableFriends.length());
            friends.lastUpdate = PSUtil.getCurrentTimestamp();
            friends.save();

            Log.i("DTC", "DEBUG:: Friends fetched:" + friends.invitableFriends.length() + ";" + friends.playingFriends.length());

        } catch (Exception e) {
            Analytics.logException(e);
        }


    }


    /**
     * If the response has no "data" array, the exception skips both the save and the request for
     * invitable friends.
     */
    public static void updatePlayingFriends(JSONObject response) {
        try {
            if (friends == null) {
                try {
                    friends = get();
                } catch (Exception e) {
                    Analytics.logException(e);
                    return;
                }
            }
            friends.load();
            friends.playingFriends = response.getJSONArray("data");
            friends.save();
            FacebookWrapper.getInvitableFriends();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public String getFbPicUrl(String fbid) {
        return "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=200&height=200&access_token=" + FacebookWrapper.getAccessToken();
    }

    /**
     * Writes the static instance's fields rather than this object's, under the same eight keys
     * load requires. Returns false after logging a failure.
     */
    public boolean save() {
        JSONObject json = new JSONObject();
        try {
            json.put("playingFriends", friends.playingFriends);
            json.put("invitableFriends", friends.invitableFriends);
            json.put("psFriends", friends.psFriends);
            json.put("lastUpdate", friends.lastUpdate);
            json.put("lastPsUpdate", friends.lastPsUpdate);
            json.put("lastReqTo", friends.lastReqTo);
            json.put("lastInviteTo", friends.lastInviteTo);
            json.put("sentAtMap", friends.sentAtMap);
            GameSpecific.saveToLocalStorage("wc_friends.json", json.toString());
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
        return true;
    }
}
