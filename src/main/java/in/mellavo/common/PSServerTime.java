/*
 * Estimates the server's clock by pairing the last server timestamp with the device's since-boot
 * clock at the moment it arrived. A successful ping stores both in memory and in
 * SharedPreferences, and getCurrentTime reloads them on first use and adds the seconds elapsed
 * since that sync. init must supply the context before any method that touches preferences.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class PSServerTime {
    /**
     * -1 means not yet loaded from preferences, while 0 means no usable sync, so the local
     * timestamp is used instead.
     */
    private static long lastServerSyncTime = -1;
    private static long lastSyncedElapseTime = -1;
    private static boolean fetched = false;
    private static Context context;

    public static void init(Context context) {
        PSServerTime.context = context;
    }

    public static long getCurrentTime() {
        if (lastServerSyncTime == -1 || lastSyncedElapseTime == -1){
            SharedPreferences settings = context.getSharedPreferences("in.crossy.daily_crossword.serverTimePrefs", Context.MODE_PRIVATE);
            lastServerSyncTime = settings.getLong("last_synced_server_time", 0);
            lastSyncedElapseTime = settings.getLong("last_synced_elapsed_time", 0);
            sanitizeServerTime();
        }

        if (lastServerSyncTime == 0) {
            return PSUtil.getCurrentTimestamp();
        }

        // Each millisecond reading is truncated to seconds before subtracting; a sync of ts 1000
        // at 5,900 ms with the clock now at 65,100 ms gives 1000 + (65 - 5) = 1060.
        long curTime = lastServerSyncTime + ((SystemClock.elapsedRealtime()/1000) - (lastSyncedElapseTime/1000));
        return curTime;
    }


    public static void fetchServerTime() {
        // fetched turns true only in onSuccess, so a failed or unparsable ping leaves later calls
        // free to retry, while after one success no further pings are sent.
        if(!fetched) {
            try {
                HashMap<String, String> map = new HashMap<String, String> ();
                JSONObject obj = new JSONObject();
                obj.put("c", "user");
                obj.put("a", "ping");
                map.put("data", obj.toString());
                Controller controller = new Controller(PSConstants.LOGIN_SERVER);
                Controller.setContext(PSServerTime.context);
                controller.setServerRespHandlerObject(new PSServerTimeResponseHandler());
                controller.sendHttpRequest("user", "ping", map);
            } catch(Exception e) {
                e.printStackTrace();
                Log.e("DTC", "Server Time Error Logs: " + e.toString());
            }
        }

    }

    /**
     * Writes zeros rather than -1, so getCurrentTime won't reload and returns the local timestamp
     * until the next successful ping.
     */
    public static void resetTime() {
        lastServerSyncTime = 0;
        lastSyncedElapseTime = 0;

        SharedPreferences settings = context.getSharedPreferences("in.crossy.daily_crossword.serverTimePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.putLong("last_synced_server_time", lastServerSyncTime);
        editor.putLong("last_synced_elapsed_time", lastSyncedElapseTime);
        editor.apply();
    }

    private static void sanitizeServerTime() {
        // A stored elapsed time later than the current one means the boot clock restarted after
        // the sync, so the pair no longer lines up and is discarded.
        if (lastServerSyncTime != -1 && lastSyncedElapseTime != -1 && lastSyncedElapseTime > SystemClock.elapsedRealtime()) {
            resetTime();
        }
    }

    public static class PSServerTimeResponseHandler extends Controller.ServerResponseHandler {

        /**
         * Expects a JSON body whose "ts" is a numeric string; the elapsed time is taken when the
         * response arrives.
         */
        @Override
        void onSuccess(String resString) {
            try {
                JSONObject output = new JSONObject(resString);
                lastServerSyncTime = Long.parseLong(output.getString("ts"));
                lastSyncedElapseTime = SystemClock.elapsedRealtime();

                SharedPreferences settings = context.getSharedPreferences("in.crossy.daily_crossword.serverTimePrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.putLong("last_synced_server_time", lastServerSyncTime);
                editor.putLong("last_synced_elapsed_time", lastSyncedElapseTime);
                editor.apply();

                fetched = true;
            } catch(Exception e) {
                e.printStackTrace();
                Log.e("DTC", "Server Time Error Logs: " + e.toString());
            }
        }

        @Override
        void onFailure(VolleyError error) {

        }
    }

}
