/*
 * Passes each install broadcast first to Adjust's referrer receiver and then to Google's campaign
 * tracking receiver. Each call has its own try block, so a failure in the first is logged and
 * reported without stopping the second from running.
 */
package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        try {
            new AdjustReferrerReceiver().onReceive(context, intent);
        }
        catch (Exception e) {
            Log.i("DTC","Failed to send install tracking to Adjust");
            Analytics.logException(e);
        }

        try {
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
        catch (Exception e) {
            Log.i("DTC","Failed to send install tracking to Google");
            Analytics.logException(e);
        }
    }
}
