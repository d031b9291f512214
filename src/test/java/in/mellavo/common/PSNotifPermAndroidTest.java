/*
 * Walks the notification permission round trip. requestNotifPermissionPopup requests
 * POST_NOTIFICATIONS with code 3225, and the activity's permission result is forwarded to JS as
 * "1" when granted and "0" when denied. Once the permission is actually held, asking again shows
 * no popup and returns false.
 */
package in.mellavo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PSNotifPermAndroidTest {

    /**
     * Returns the most recently evaluated JS string; it throws if none exists, so it is only
     * called after a result has been delivered.
     */
    private static String lastJs() {
        List<String> js = Cocos2dxJavascriptJavaBridge.getEvaluated();
        return js.get(js.size() - 1);
    }

    @Test
    public void permissionPopupAsksForNotificationsAndTheAnswerReachesTheGame() throws Exception {
        AppActivity game = StartApp.launch().get();
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};

        // True means a request was made because the permission is not yet held.
        assertTrue(PSNotifPermAndroid.requestNotifPermissionPopup());
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(3225, request.requestCode);
        assertArrayEquals(notifications, request.requestedPermissions);

        // A denial only sends "0"; the shadow still lacks the permission.
        game.onRequestPermissionsResult(3225, notifications, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("notifPermAndroidObj.callBackOnRequestPermissionResult(\"0\")", lastJs());
        // The permission is granted in the shadow first because the result callback alone does not
        // make it held, and the final check relies on it being held.
        shadowOf(game).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        game.onRequestPermissionsResult(3225, notifications, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("notifPermAndroidObj.callBackOnRequestPermissionResult(\"1\")", lastJs());
        assertFalse("granted: no popup", PSNotifPermAndroid.requestNotifPermissionPopup());
    }
}
