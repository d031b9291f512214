/*
 * Stand-in for Google Analytics' (v4) CampaignTrackingReceiver: the campaign referrer of an INSTALL_REFERRER
 * broadcast is written to the log (tag "GAv4"), not sent.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GAv4", "campaign referrer " + intent.getStringExtra("referrer"));
    }
}
