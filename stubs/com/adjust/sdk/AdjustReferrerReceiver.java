/*
 * Stand-in for the Adjust SDK's (v4) AdjustReferrerReceiver: the install referrer of an INSTALL_REFERRER broadcast
 * is written to the log (tag "Adjust"), not sent.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Adjust", "install referrer " + intent.getStringExtra("referrer"));
    }
}
