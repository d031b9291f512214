package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Speech input. It holds the activity that starts the recognizer; the result comes back to
 * PSUtil.onActivityResult with PSConstants.REQ_CODE_SPEECH_INPUT.
 */
public class Speak {
    private static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }
}
