// Stand-in for Mintegral's revenue manager, without network: logs each revenue report it is given.
package com.mbridge.msdk.out.reveue;

import android.content.Context;
import android.util.Log;

public class MBridgeRevenueManager {
    public static void track(Context context, MBridgeRevenueParamsEntityForMax entity) {
        Log.i("MBridgeRevenueManager", "revenue tracked: " + entity);
    }
}
