package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import in.mellavo.AdmobCustomEvent;
import in.mellavo.FacebookCustomEvent;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.PSNotifPermAndroid;
import in.mellavo.common.PSNotifs;
import in.mellavo.common.PSUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity, where the Cocos2d-x engine runs the JS game. It hands itself to the native
 * side (GameSpecific, the banner custom events, then PSUtil), forwards every lifecycle step, result
 * and new intent to PSUtil, and passes the extras of a notification that opened it to the click
 * handlers.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * When the app last went to the background, in seconds; 0 once it is back without a restart.
     */
    private static long backGroundTime = 0;
    private static final int NOTIF_PERMISSION_REQUEST = 3225;

    public static long getBackGroundTime() {
        return backGroundTime;
    }

    public static void setBackGroundTime(long time) {
        backGroundTime = time;
    }

    /**
     * Read-and-clear: true once after the app was opened from a push notification.
     */
    public static boolean checkIfTriggerFromPushNotif() {
        return PSNotifs.checkIfTriggerFromPushNotif();
    }

    public FrameLayout getmFrameLayout() {
        return mFrameLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameSpecific.setActivity(this);
        AdmobCustomEvent.init(this);
        FacebookCustomEvent.init(this);
        PSUtil.init(this);
        PSUtil.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A notification's extras go to the click handlers; a deep link goes to GameSpecific and PSUtil.
     */
    private void handleIntent(Intent intent) {
        PSNotifs.onNewIntent(intent);
        GameSpecific.checkAndSetLocalNotifClickStates(intent.getExtras());
        PSUtil.handleNotifClick(intent.getExtras());
        if (intent.getData() != null) {
            GameSpecific.setDynamicLinkData(intent.getData());
            PSUtil.handleNewIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PSUtil.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PSUtil.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PSUtil.setCurrentActivity(this);
        PSUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PSUtil.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setBackGroundTime(Util.getCurrentTimestamp());
        PSUtil.onStop();
    }

    @Override
    protected void onDestroy() {
        PSUtil.onDestroy();
        super.onDestroy();
    }

    /**
     * The JS game handles the back key; the native side is only told.
     */
    @Override
    public void onBackPressed() {
        PSUtil.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PSUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIF_PERMISSION_REQUEST) {
            PSNotifPermAndroid.callBackOnRequestPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
