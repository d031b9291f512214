/* Stand-in for the Adjust SDK's AdjustDeeplink: the URI the app was opened with. */
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    final Uri deeplink;

    public AdjustDeeplink(Uri deeplink) {
        this.deeplink = deeplink;
    }
}
