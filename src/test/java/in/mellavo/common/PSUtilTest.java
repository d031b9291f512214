/*
 * Covers PSUtil and Util helpers under Robolectric: the force-update decision, in-app review
 * tracking, haptics, alerts, toasts, sharing, opening URLs, launching another game, and the
 * contact-us route to the Flutter help centre. Most checks read what a helper leaves behind, such
 * as the started intent, the latest dialog or toast, or the JS strings evaluated after a recorded
 * count. The force-update test offers a store version through a system property, and its finally
 * block clears that property and the pending-update flag so later tests see neither.
 */
package in.mellavo.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;
import android.widget.TextView;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import in.mellavo.Util;
import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.common.flutter.Dart;
import in.mellavo.common.flutter.FlutterViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PSUtilTest {
    @Test
    public void forceUpdateStartsTheOfferedUpdateOrResumesTheGame() throws Exception {
        StartApp.launch();
        int before = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // With no newer store build offered, exactly two of these four calls resume the main scene
        // flow; only the count is checked, not which calls.
        PSUtil.forceUpdate("0", true);
        PSUtil.forceUpdate("1", false);
        PSUtil.forceUpdate("2", false);
        PSUtil.forceUpdate("1", true);
        assertEquals(2, Dart.jsFrom(before).stream().filter(js -> js.equals("psUpdateInfraObj.resumeMainSceneFlow(\"\")")).count());

        // the store offers a newer build: the soft update downloads and installs, the hard one opens the store
        Util.initJSComplete();
        // The current version code plus one makes the store look like it has a newer build.
        System.setProperty("crossy.store.versionCode", "" + (PSUtil.getVersionCode() + 1));
        try {
            int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
            PSUtil.forceUpdate("1", true);
            // The soft path reports the click and the install success through tracking and does
            // not resume the scene; await polls until the install result has been tracked.
            AdmonMediationTest.await(() -> Dart.jsFrom(js).contains("trackObj.processNativeTracking(\"dialog:::force_update:install_success:soft:::\")"));
            assertTrue(Dart.jsFrom(js).contains("trackObj.processNativeTracking(\"dialog:::force_update:update_click:soft:::\")"));
            assertFalse(Dart.jsFrom(js).contains("psUpdateInfraObj.resumeMainSceneFlow(\"\")"));

            // The hard path instead opens the app's store page with request code 1.
            PSUtil.forceUpdate("2", false);
            ShadowActivity.IntentForResult store = shadowOf(PSUtil.getActivity()).getNextStartedActivityForResult();
            assertEquals(1, store.requestCode);
            assertEquals("market://details?id=in.crossy.daily_crossword", store.intent.getDataString());
        } finally {
            System.clearProperty("crossy.store.versionCode");
            PSUtil.setForcedUpdatePending(false);
        }
    }

    @Test
    public void reviewHapticsAlertsAndToasts() throws Exception {
        StartApp.launch();
        Application app = RuntimeEnvironment.getApplication();
        Util.initJSComplete();
        int js = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        // Under the test the review flow completes at once and reports flow_completed with the
        // given source.
        Util.openInAppReview("store");
        assertTrue(Dart.jsFrom(js).contains("trackObj.processNativeTracking(\"local:::in_app_review:flow_completed:store:::\")"));

        // The first argument becomes the vibration length in milliseconds; the second is not
        // checked here.
        PSHaptics.triggerHapticFeedback("40", "50");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        Util.showAlert("Title", "Message");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The second argument lands in the dialog's message view; PSUtil.showAlert below behaves
        // the same way.
        assertEquals("Message", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        PSUtil.showAlert("Notice", "Saved");
        assertEquals("Saved", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        // An empty message still shows a toast, with empty text.
        Util.showMessage("");
        assertEquals("", ShadowToast.getTextOfLatestToast().toString());
        PSUtil.showMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpenUrlLaunchAppAndContactUs() throws Exception {
        StartApp.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Sharing wraps a send intent that carries the text in a chooser and returns true.
        assertTrue(Util.shareAnywhere("Play this"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play this", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        PSUtil.openUrl("https://example.com/help");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        // With no launcher activity registered for the package, the launch returns false; after
        // one is registered, that activity is started.
        assertFalse(Util.launchAnotherGame("in.other.game"));
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "in.other.game";
        game.activityInfo.name = "in.other.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("in.other.game"), game);
        assertTrue(Util.launchAnotherGame("in.other.game"));
        assertEquals("in.other.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        int sent = StartApp.dartMessages().size();
        Util.contactUs("bug", "home", "android", "my issue");
        // the help centre is a Flutter screen: its activity hands the route to Dart when it comes up
        Robolectric.buildActivity(FlutterViewActivity.class).setup();
        JSONObject help = new JSONObject(Dart.messagesFrom(sent).stream().filter(m -> m.toString().contains("helpCenter")).findFirst().get().toString());
        assertEquals("my issue", help.getString("issue"));
        // g and v come from the app rather than from the contactUs arguments; g matches the host
        // game id seen elsewhere in these tests.
        assertEquals("8", help.getString("g"));
        assertEquals("2", help.getString("v"));
    }
}
