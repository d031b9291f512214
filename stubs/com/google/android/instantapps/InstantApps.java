/*
 * Stand-in for Google Instant Apps. There is no Play Store here: the install prompt opens the
 * store page of this app, with the referrer, for the request code given.
 */
package com.google.android.instantapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class InstantApps {
    public static void showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
        Uri page = Uri.parse("market://details?id=" + activity.getPackageName() + "&referrer=" + Uri.encode(referrer));
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), requestCode);
    }
}
