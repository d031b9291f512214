/*
 * Stand-in for Play Core's in-app updates (com.google.android.play.core.appupdate). There is no
 * store here, so the installed version is the newest one: no update is ever available.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
