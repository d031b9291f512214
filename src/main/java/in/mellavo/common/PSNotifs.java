/*
 * Keeps, in static fields, whether the app was opened from a push notification and which
 * notification type it carried. onNewIntent sets both from an incoming intent, and
 * checkIfTriggerFromPushNotif reports the flag once and then clears it. The type is not cleared,
 * so it holds until the next push intent.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import in.mellavo.Util;

public class PSNotifs {
    /**
     * Set by onNewIntent and reset by the first checkIfTriggerFromPushNotif call that finds it
     * true.
     */
    private static boolean hasTriggerFromPushNotif = false;
    private static String notifType = "";
    private static Activity activity;

    public static void init(Activity activity) {
        setActivity(activity);
        getFirebaseInstanceId();
    }

    private static void getFirebaseInstanceId() {
        // Builds a debug log line from Util.getParseId(); nothing is returned or stored.
        String msg = "Firebase : Firebase token received as: psNotif" + Util.getParseId();
        Log.d("DTC", msg);
    }

    public static void setActivity(Activity activity) {
        PSNotifs.activity = activity;
    }

    /**
     * Read-and-clear: returns true at most once per push launch, and a later call without a new
     * push intent returns false.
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

    /**
     * Sets the push-launch flags when the activity is opened from a push notification, whose
     * intent carries "key_push_notif" and the message's "notif_type".
     */
    public static void onNewIntent(Intent intent) {
        if (intent != null && intent.hasExtra("key_push_notif")) {
            hasTriggerFromPushNotif = true;
            // Falls back to an empty string when the extra is absent, so notifType is not null
            // after this line.
            notifType = intent.getExtras().getString("notif_type", "");
        }
    }
}
