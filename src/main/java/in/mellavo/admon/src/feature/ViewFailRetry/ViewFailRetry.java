package in.mellavo.admon.src.feature.ViewFailRetry;

import io.flutter.plugin.common.MethodCall;

import java.util.Objects;

/**
 * One retry of a failed interstitial or rewarded show, when Dart turns the switch on. The counts
 * say whether a retry is pending; a display clears them.
 */
public class ViewFailRetry {
    private boolean viewFailItRetrySwitch = false;
    private boolean viewFailRvRetrySwitch = false;
    private int itRetryCount = 0;
    private int rvRetryCount = 0;

    public boolean getViewFailItRetrySwitch() {
        return viewFailItRetrySwitch;
    }

    public boolean getViewFailRvRetrySwitch() {
        return viewFailRvRetrySwitch;
    }

    public int getItRetryCount() {
        return itRetryCount;
    }

    public void setItRetryCount(int itRetryCount) {
        this.itRetryCount = itRetryCount;
    }

    public int getRvRetryCount() {
        return rvRetryCount;
    }

    public void setRvRetryCount(int rvRetryCount) {
        this.rvRetryCount = rvRetryCount;
    }

    // Only the exact string "1" turns a switch on.
    public void setViewFailRetryParameters(MethodCall call) {
        viewFailItRetrySwitch = Objects.equals(call.argument("itRetrySwitch"), "1");
        viewFailRvRetrySwitch = Objects.equals(call.argument("rvRetrySwitch"), "1");
    }
}
