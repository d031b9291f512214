/*
 * Stand-in for the Facebook SDK's FacebookSdk. The local stand-in SDK (login, Graph, dialogs, app events) needs no
 * set-up and reaches no network, so initialising it does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
