package in.mellavo.crux;

import android.app.Activity;
import android.content.Context;

/**
 * The consent (compliance) layer's hold on the game: ComplianceBridge shows the consent screens over
 * the activity kept here.
 */
public class Crux {
    private static Activity activity;
    private static Context context;

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Activity getActivity() {
        return activity;
    }
}
