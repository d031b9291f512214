/*
 * Stand-in for Firebase In-App Messaging: campaigns come from the Firebase console, which this build
 * cannot reach, so a triggered event finds no campaign to show. While messages are suppressed, an
 * event is not even matched. Each event is logged (tag FIAM) with what became of it.
 */
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();
    private boolean messagesSuppressed = false;

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        messagesSuppressed = Boolean.TRUE.equals(suppressed);
    }

    public void triggerEvent(String eventName) {
        Log.i("FIAM", "event " + eventName + (messagesSuppressed ? ": messages suppressed" : ": no campaign"));
    }
}
