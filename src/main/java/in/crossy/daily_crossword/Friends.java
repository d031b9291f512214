/*
 * Keeps one shared record of the player's friend lists (playing, invitable and a separate ps list)
 * with their fetch timestamps and counters, stored as a single JSON string under the
 * "wc_friends.json" key of Cocos2dx local storage. Static entry points create the instance lazily
 * through get(), which loads stored data or writes the current defaults back when loading fails.
 * attemptUpdate starts a FacebookWrapper fetch of playing friends at most once per 86400 timestamp
 * units, and updatePlayingFriends then requests invitable friends. updateInvitableFriends stamps
 * lastUpdate and sets the friends-fetched flag, while the ps list refreshes on its own daily timer
 * through respHandler.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {


    /**
     * Stored by setContext and handed to Track and Game once an invitable list has been saved.
     */
    private static Context context = null;

    public static Controller friendsController = null;

    /**
     * Single shared instance; static methods read and write its fields directly.
     */
    private static Friends friends = null;

    private JSONArray invitableFriends = new JSONArray();
    private JSONArray playingFriends = new JSONArray();
    private JSONArray psFriends = new JSONArray();
    /**
     * Compared against 86400 after subtracting from Util.getCurrentTimestamp, so they share its
     * unit; 0 means never fetched, so the first daily check passes.
     */
    private long lastUpdate = 0, lastPsUpdate = 0;

    private int lastReqTo = 0, lastInviteTo = 0;
    private JSONObject sentAtMap = new JSONObject();

    private Friends() {
    }

    /**
     * friends is assigned before load() runs, so the fallback save() inside load can reach the
     * instance.
     */
    public static Friends get() throws Exception {
        if (friends == null) {
            friends = new Friends();
            friends.load();
        }
        return friends;
    }

    public static void setContext(Context ctxt) {
        context = ctxt;
    }

    /**
     * Unparsable data or any missing key stops reading at that key, so fields read earlier keep
     * their new values and later ones keep their old values, and save() then rewrites storage from
     * this mixed state.
     */
    private boolean load() {
        try {
            String data = Cocos2dxLocalStorage.getItem("wc_friends.json");

            JSONObject friendsObj = new JSONObject(data);
            playingFriends = friendsObj.getJSONArray("playingFriends");
            invitableFriends = friendsObj.getJSONArray("invitableFriends");
            lastUpdate = friendsObj.getLong("lastUpdate");
            lastReqTo = friendsObj.getInt("lastReqTo");
            lastInviteTo = friendsObj.getInt("lastInviteTo");
            sentAtMap = friendsObj.getJSONObject("sentAtMap");

            psFriends = friendsObj.getJSONArray("psFriends");
            lastPsUpdate = friendsObj.getLong("lastPsUpdate");
        } catch (Exception e) {
            friends.save();
            Log.i("DTC", "Exception when reading friends data.");
            return false;
        }

        return true;
    }

    /**
     * Serialises the shared instance's fields rather than this, and reports any failure to
     * Crashlytics before returning false.
     */
    public boolean save() {
        JSONObject friendsObj = new JSONObject();
        try {
            friendsObj.put("playingFriends", friends.playingFriends);
            friendsObj.put("invitableFriends", friends.invitableFriends);
            friendsObj.put("psFriends", friends.psFriends);
            friendsObj.put("lastUpdate", friends.lastUpdate);
            friendsObj.put("lastPsUpdate", friends.lastPsUpdate);
            friendsObj.put("lastReqTo", friends.lastReqTo);
            friendsObj.put("lastInviteTo", friends.lastInviteTo);
            friendsObj.put("sentAtMap", friends.sentAtMap);

            String data = friendsObj.toString();

            Cocos2dxLocalStorage.setItem("wc_friends.json", data);
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }

        return true;
    }

    /**
     * With lastUpdate 0 the difference is the whole current timestamp, so a fetch starts. The ps
     * check below runs whether or not this fetch starts.
     */
    public static void attemptUpdate() {

        if (friends == null) {
            try {
                friends = Friends.get();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }
        }


        Log.i("DTC", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");


        // refetch at most once a day
        long currentTimestamp = Util.getCurrentTimestamp();
        if (currentTimestamp - friends.lastUpdate > 86400L) {
            FacebookWrapper.getPlayingFriends();
        } else {
            Log.i("DTC", "DEBUG:: Unable to fetch friends right now " + friends.lastUpdate);
        }

        attemptPsFriendsUpdate();
    }

    public static void attemptPsFriendsUpdate() {


        if (friends == null) {
            try {
                friends = Friends.get();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }
        }


        Log.i("DTC", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");


        long currentTimestamp = Util.getCurrentTimestamp();
        if (currentTimestamp - friends.lastPsUpdate > 86400L) {
            syncPsFriends();
        } else {
            Log.i("DTC", "DEBUG:: Unable to fetch friends right now ");
        }
    }

    /**
     * Clears memory only; storage keeps the old JSON until the next save(). Needs the instance to
     * exist already.
     */
    public static void reset() {
        Log.d("DTC", "DEBUG:: reset friends called");
        friends.invitableFriends = new JSONArray();
        friends.playingFriends = new JSONArray();
        friends.psFriends = new JSONArray();
        friends.lastUpdate = 0;
        friends.lastPsUpdate = 0;
        friends.lastReqTo = 0;
        friends.lastInviteTo = 0;
        friends.sentAtMap = new JSONObject();

    }

    /**
     * Reloads stored state before replacing the playing list, so other persisted fields are saved
     * back unchanged. lastUpdate is not stamped here, so the daily window waits for the invitable
     * list.
     */
    public static void updatePlayingFriends(JSONObject obj) {
        try {
            if (friends == null) {
                try {
                    friends = Friends.get();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    return;
                }
            }

            friends.load();
            friends.playingFriends = obj.getJSONArray("data");
            friends.save();

            FacebookWrapper.getInvitableFriends();
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Expects obj to hold a "data" array. Stamping lastUpdate here starts the 86400 window only
     * once both lists have been stored.
     */
    public static void updateInvitableFriends(JSONObject obj) {
        try {
            if (friends == null) {
                friends = Friends.get();
            }
            if (friends == null) {
                return;
            }
            friends.load();
            friends.invitableFriends = obj.getJSONArray("data");

            Log.i("DTC", "Invitable friends:" + friends.invitableFriends.length());

            friends.lastUpdate = Util.getCurrentTimestamp();
            friends.save();

            Log.i("DTC", "DEBUG:: Friends fetched:" + friends.invitableFriends.length() + ";" + friends.playingFriends.length());


            Flags flags = Flags.get();
            flags.setFriendsFetched(true);
            flags.save("friends");

            Track.setContext(context);
            Game.setContext(context);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns -2 with no instance and -3 for an empty list. Otherwise the random draw is kept
     * unless it exceeds the list length: with 4 friends a draw of 7 becomes 0.
     */
    public static int getRandomInvitableIndex() {
        if (friends == null) {
            return -2;
        }
        int aLength = friends.invitableFriends.length();
        if (aLength == 0) {
            return -3;
        }
        int index = Util.getRandomIntInRange(0, 10);
        if (index > aLength) {
            index = 0;
        }

        return index;
    }

    /**
     * names and images need room for required entries. Returns -1 on an exception and -4 when a
     * name fails the path check or its JPEG cannot be decoded; otherwise the last index read,
     * which is the start index when required is 0.
     */
    public static int getRandomInvitable(Bitmap[] images, String[] names, int required) {
        int index = getRandomInvitableIndex();
        if(index == -1 || index == -2 || index == -3) {
            return index;
        }

        int aLength = friends.invitableFriends.length();
        int start = index;
        try {
            for (int i = 0; i < required; i++) {
                // only the first 10 invitable friends are considered; offsets step from the start
                // index and wrap within the available friends. Start 2 with 20 friends and
                // required 3 reads 2, 3, 4.
                index = (start + i) % Math.min(aLength, 10);
                names[i] = friends.invitableFriends.getJSONObject(index).getString("name");
                if (!isInFilesDir(names[i])) {
                    index = -4;
                    break;
                }
                String fileName = Util.getFilesDirPath() + "/" + names[i] + ".jpg";
                images[i] = BitmapFactory.decodeFile(fileName);
                if (images[i] == null) {
                    index = -4;
                    break;
                }
            }

        } catch (Exception e) {
            index = -1;
            Crashlytics.logException(e);
        }
        return index;
    }

    /**
     * A failure in User.get() is only logged, and the base map is read anyway.
     */
    public static void syncPsFriends() {
        Log.i("DTC", "Attempting to sync ps friends");

        try {
            User.get();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        HashMap<String, String> baseMap = User.getBaseMap();
        // Returns quietly when token, refId and fbid are all non-empty; otherwise it logs that the
        // fetch is not ready.
        if (!baseMap.get("fbAccessToken").equals("") && !baseMap.get("refId").equals("") && !baseMap.get("fbid").equals("")) {
            return;
        }
        Log.i("DTC", "Not yet ready to fetch ps friends");
    }

    /**
     * Only the "sync" postfix is handled. The ps list arrives as a JSON string inside the
     * "psfriends" field and is parsed a second time to reach its "Friends" array. On failure
     * lastPsUpdate stays old, so the next daily check tries again.
     */
    public static void respHandler(String postFix, JSONObject obj, boolean success) {


        if (postFix.equals("sync")) {
            if (!success) {
                return;
            }
            try {
                String data = obj.getString("psfriends");
                JSONObject Obj = new JSONObject(data);

                friends.psFriends = Obj.getJSONArray("Friends");

                friends.lastPsUpdate = Util.getCurrentTimestamp();
                friends.save();

            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }
        }
    }

    /**
     * K must not exceed the invitable list length, or getJSONObject throws JSONException out of
     * this method.
     */
    public static void downloadTopKInvitableFriends(int K) throws JSONException {
        Log.d("DTC", "starting download top k friends");
        JSONObject obj;
        String data = "";
        for (int i = 0; i < K; i++) {
            obj = friends.invitableFriends.getJSONObject(i);
            if (!isInFilesDir(obj.getString("name"))) {
                continue;
            }
            String fbpicored = obj.getJSONObject("picture").getJSONObject("data").getString("url");
            // data keeps growing as "url,name.jpg;" pairs, so the call for the third friend
            // receives all three pairs.
            data += fbpicored + "," + obj.getString("name") + ".jpg;";
            Util.downloadFile(obj.getString("name"), data, "", "", "");
        }

        Log.d("DTC", "downloading invitable friends " + data);
    }

    /**
     * Resolves both paths canonically and returns true only when name + ".jpg" ends up below the
     * files directory; a name containing ".." that climbs out returns false, as does any
     * IOException.
     */
    private static boolean isInFilesDir(String name) {
        try {
            File base = new File(Util.getFilesDirPath()).getCanonicalFile();
            File target = new File(base, name + ".jpg").getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inserts fbid into the Graph API picture path as given and asks for a 200 by 200 image.
     */
    public String getFbPicUrl(String fbid) {
        return "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=200&height=200";
    }
}
