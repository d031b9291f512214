/*
 * Wraps Android's POST_NOTIFICATIONS runtime permission: checking it, requesting it, reading the
 * rationale flag and opening the app's notification settings. Everything works through a static
 * activity captured by init, which must run first; until then queries return false and actions do
 * nothing. Exceptions are passed to Analytics.logException rather than thrown.
 */
package in.mellavo.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import in.mellavo.GameSpecific;

import org.cocos2dx.javascript.AppActivity;

public class PSNotifPermAndroid extends AppCompatActivity {
    /**
     * Set only by init. While it is null, every method falls back to false or does nothing.
     */
    private static AppActivity activity;

    /**
     * Passed to GameSpecific so a permission result is reported as "1" or "0".
     */
    private static final String PERMISSION_GRANTED = "1", PERMISSION_DENIED = "0";

    public static void callBackOnRequestPermissionResult(boolean isGranted) {
        GameSpecific.callBackOnRequestPermissionResult(isGranted, PERMISSION_GRANTED, PERMISSION_DENIED);
    }

    /**
     * Returns what shouldShowRequestPermissionRationale reports for POST_NOTIFICATIONS, or false
     * when there is no activity or the call throws.
     */
    public static boolean hasUserTappedOnDontAllowOnNotifPermPopupOnce() {
        try {
            if (activity != null)
                return
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    public static void init() {
        try {
            activity = GameSpecific.getActivity();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static boolean isNotifPermGrantedAndroid() {
        try {
            if (activity != null)
                return (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    public static void redirectToNotifSettings() {
        try {
            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(activity, intent);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Returns false if the permission is already granted or there is no activity. True means only
     * that the request was issued; the user's answer arrives later through the activity's
     * permission-result callback, tagged with request code 3225.
     */
    public static boolean requestNotifPermissionPopup() {
        if (isNotifPermGrantedAndroid())
            return false;
        try {
            if (activity != null) {
                ActivityCompat.requestPermissions(
                    activity,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    3225);
                return true;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Logs the call, then starts the activity. A null intent is skipped silently.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
