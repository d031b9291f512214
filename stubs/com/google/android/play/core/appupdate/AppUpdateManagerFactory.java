/*
 * Stand-in for Play Core's in-app updates (com.google.android.play.core.appupdate): makes the
 * manager, which answers from the version code the store offers (see AppUpdateManager).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
