/*
 * Checks the profile bridge. sendDataToFlutter opens the Flutter profile with its info, and Dart's
 * handleFlutterToCocosCall is routed by pathName to the game's JS. openSettings goes to
 * handleRedirection, while the other paths go to sendDataToCocos with every pair except the
 * action. The two login paths also start their sign-in activities, which the test reads back
 * newest first.
 */
package in.mellavo.common;

import static in.mellavo.common.flutter.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileRelaysBothWaysAndLogsInThroughTheSignIns() throws Exception {
        Activity game = StartApp.launch().get();
        Util.initJSComplete();
        int from = StartApp.dartMessages().size();
        Profile.sendDataToFlutter("avatar");
        assertEquals(List.of("{\"route\":\"Profile\",\"action\":\"openProfile\",\"info\":\"avatar\"}"), Dart.messagesFrom(from));

        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // The "a" pair selects the handler and is dropped; pathName and any other pairs form the
        // JSON sent on.
        assertEquals("success true", Dart.call("Profile", args("a", "handleFlutterToCocosCall", "pathName", "editProfileName", "name", "Bob")));
        Dart.call("Profile", args("a", "handleFlutterToCocosCall", "pathName", "openSettings"));
        Dart.call("Profile", args("a", "handleFlutterToCocosCall", "pathName", "fbLogin"));
        Dart.call("Profile", args("a", "handleFlutterToCocosCall", "pathName", "googleLogin"));
        assertEquals(List.of("profileObj.sendDataToCocos(\"{\\\"pathName\\\":\\\"editProfileName\\\",\\\"name\\\":\\\"Bob\\\"}\")",
                "profileObj.handleRedirection(\"{\\\"pathName\\\":\\\"openSettings\\\"}\")",
                "profileObj.sendDataToCocos(\"{\\\"pathName\\\":\\\"fbLogin\\\"}\")",
                "profileObj.sendDataToCocos(\"{\\\"pathName\\\":\\\"googleLogin\\\"}\")"), Dart.jsFrom(js));

        ShadowActivity.IntentForResult google = shadowOf(game).getNextStartedActivityForResult(); // the latest first
        // The Google request uses 10001, the same code the Google sign-in in PSLoginTest starts
        // with.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.getAction());
        assertEquals(10001, google.requestCode);
        ShadowActivity.IntentForResult facebook = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", facebook.intent.getAction());
        // The fbLogin path requests the public_profile and email permissions, in that order.
        assertEquals(List.of("public_profile", "email"), facebook.intent.getStringArrayListExtra("permissions"));
    }
}
