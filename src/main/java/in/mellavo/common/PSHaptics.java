/*
 * Checks for and triggers device vibration through the Vibrator service of the activity PSUtil
 * returns. Any exception is logged to Analytics instead of thrown.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class PSHaptics {

    public static boolean doesDeviceSupportsVibration() {
        boolean hasVibrator = false;
        try {
            Vibrator deviceVibrator = (Vibrator) PSUtil.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (null != deviceVibrator && deviceVibrator.hasVibrator()) {
                hasVibrator = true;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return hasVibrator;
    }

    public static void triggerHapticFeedback(String durationInMilliSeconds, String amplitudeInPercentage) {
        // Null or empty arguments return quietly. Text that is not an integer makes parseInt
        // throw, and the catch below logs it.
        if (null == durationInMilliSeconds || null == amplitudeInPercentage || "".equals(durationInMilliSeconds) || "".equals(amplitudeInPercentage)) {
            return;
        }
        try {
            Vibrator deviceVibrator = (Vibrator) PSUtil.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (null != deviceVibrator && deviceVibrator.hasVibrator()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // createOneShot takes amplitude on a 1 to 255 scale, or -1 for the default, so
                    // "50" gives 50 of 255. A value outside that range, or a duration of 0 or
                    // less, throws into the catch.
                    deviceVibrator.vibrate(VibrationEffect.createOneShot(Integer.parseInt(durationInMilliSeconds), Integer.parseInt(amplitudeInPercentage)));
                } else {
                    // Before Android O there is no amplitude, so only the duration is used.
                    deviceVibrator.vibrate(Integer.parseInt(durationInMilliSeconds));
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
