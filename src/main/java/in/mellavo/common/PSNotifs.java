package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import in.mellavo.Util;

public class PSNotifs {
    private static boolean hasTriggerFromPushNotif = false;
    private static String notifType = "";
    private static Activity activity;

    public static void init(Activity activity) {
        setActivity(activity);
        getFirebaseInstanceId();
    }

    private static void getFirebaseInstanceId() {
        String msg = "Firebase : Firebase token received as: psNotif" + Util.getParseId();
        Log.d("DTC", msg);
    }

    public static void setActivity(Activity activity) {
        PSNotifs.activity = activity;
    }

    /**
     * Read-and-clear: returns true at most once for each time the flag is set.
     */
    public static boolean checkIfTriggerFromPushNotif() {
        if (hasTriggerFromPushNotif) {
            hasTriggerFromPushNotif = false;
            return true;
        }
        return false;
    }

    public static String getPushNotifType() {
        return notifType;
    }

    public static void onNewIntent(Intent intent) {
    }
}
