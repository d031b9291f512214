/*
 * Checks the privacy flow. Dart's data_privacy call passes its JSON on to the game's JS, a
 * delete-request check travels from native code to Dart with its refId and gid, and
 * showSecondLayer both notifies JS and shows a "Privacy settings" dialog. Clicking that dialog's
 * negative button is expected to log DENY_ALL under the CruxSDK tag.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;

@RunWith(RobolectricTestRunner.class)
public class PSPrivacyTest {

    @Test
    public void privacyStatesReachTheGameAndTheSecondLayerOpens() throws Exception {
        StartApp.launch();
        Util.initJSComplete();
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // Dart gets "success 1" back, and the JSON argument reaches JS unchanged.
        assertEquals("success 1", Dart.call("data_privacy", "{\"deleteRequest\":\"pending\"}"));
        int from = StartApp.dartMessages().size();
        PSPrivacy.checkAndCancelDeleteRequestOnLogin("r1", "8");
        assertEquals(List.of("{\"route\":\"data_privacy\",\"action\":\"checkAndSendCancelDeletionRequestOnLogin\",\"refId\":\"r1\",\"gid\":\"8\"}"), Dart.messagesFrom(from));

        // A null argument is sent, and the JS callback receives an empty string.
        assertEquals("success true", Dart.call("showSecondLayer", null));
        assertEquals(List.of("psPrivacyObj.updateUserPrivacyDataFromDart(\"{\\\"deleteRequest\\\":\\\"pending\\\"}\")",
                "complianceHandlerObj.checkAndSetGameSpecificFlowsOnSecondLayerCallback(\"\")"), Dart.jsFrom(js));
        AlertDialog layer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(layer.isShowing());
        assertEquals("Privacy settings", shadowOf(layer).getTitle());
        layer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's effects run on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("CruxSDK").stream().anyMatch(log -> log.msg.contains("DENY_ALL")));
    }
}
