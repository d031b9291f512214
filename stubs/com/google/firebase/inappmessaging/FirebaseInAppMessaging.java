/*
 * Stand-in for Firebase In-App Messaging: campaigns come from the Firebase console, which this build
 * cannot reach, so a triggered event finds no campaign to show. Each event is logged (tag FIAM).
 */
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.i("FIAM", "event " + eventName + ": no campaign");
    }
}
