/*
 * Drives FacebookWrapper's login, logout, link share, app request and Graph calls, and the friends
 * cache, against a fake account given in a system property, then checks what reached JS and local
 * storage. Each dialog result goes back through the activity's onActivityResult with the SDK's
 * request code, and the test then lets the app settle. lastCall decodes the JSON argument of the
 * newest matching bridge call made after setup. The account's invitable friend has a picture URL
 * on the local server, so that image downloads can be checked.
 */
package in.mellavo.common;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediationTest;
import in.mellavo.common.flutter.Dart;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
    private ActivityController<AppActivity> app;
    private int jsBefore;

    @Before
    public void start() throws Exception {
        // The account is set before the app starts and is cleared after teardown.
        // LocalServer.start returns the base URL that the picture path is appended to.
        System.setProperty("crossy.facebook.account", "{\"id\":\"1001\",\"name\":\"Ana\",\"email\":\"ana@example.com\","
                + "\"friends\":[{\"id\":\"2\",\"name\":\"Bo\"}],\"apprequests\":[{\"id\":\"r1\"}],"
                + "\"invitable_friends\":[{\"id\":\"3\",\"name\":\"Cy\",\"picture\":{\"data\":{\"url\":\""
                + LocalServer.start() + "/images/200x200/33aa55.png\"}}}]}");
        app = StartApp.launch();
        Util.initJSComplete();
        // Records how many JS calls startup produced, so lastCall never returns one of them.
        jsBefore = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
    }

    @After
    public void stop() {
        // Logs out before the property is cleared and the activity destroyed, so no test leaves an
        // access token for the next one.
        FacebookWrapper.logout();
        System.clearProperty("crossy.facebook.account");
        app.pause().stop().destroy();
    }

    /** The login screen that the app started answers with the account it was given, through the activity. */
    private void answerLogin(int resultCode) throws Exception {
        // Precondition: login must have been called first. Otherwise
        // getNextStartedActivityForResult returns null and reading .intent throws.
        answer(LoginManager.REQUEST_CODE, resultCode, shadowOf(app.get()).getNextStartedActivityForResult().intent);
    }

    /** A Facebook screen's result comes back through the activity, as Android delivers it. */
    private void answer(int requestCode, int resultCode, Intent data) throws Exception {
        shadowOf(app.get()).callOnActivityResult(requestCode, resultCode, data);
        // Gives posted work 200 ms to run, so its JS calls exist before the caller reads them.
        StartApp.settle(Duration.ofMillis(200));
    }

    /** The argument of the latest JS call to the function, as JSON. */
    private JSONObject lastCall(String function) throws Exception {
        List<String> js = Cocos2dxJavascriptJavaBridge.getEvaluated();
        // Walks from newest to oldest and stops at jsBefore, so the latest matching call wins and
        // startup calls are skipped.
        for (int i = js.size() - 1; i >= jsBefore; i--) {
            if (js.get(i).startsWith(function + "(\"")) {
                // Drops the function name plus the two characters `("` at the front and `")` at
                // the end. For example, f("{\"a\":1}") leaves {\"a\":1}.
                String arg = js.get(i).substring(function.length() + 2, js.get(i).length() - 2);
                StringBuilder plain = new StringBuilder();
                for (int c = 0; c < arg.length(); c++) {
                    // Each backslash is dropped and the character after it is kept as it is, so \"
                    // becomes " and \\ becomes \. Escapes such as \n would turn into a plain n.
                    plain.append(arg.charAt(c) == '\\' ? arg.charAt(++c) : arg.charAt(c));
                }
                return new JSONObject(plain.toString());
            }
        }
        // When no call was made after setup the result is null, and a getString on it then throws.
        return null;
    }

    @Test
    public void loginSendsTheAccountToJsAndLogoutEndsIt() throws Exception {
        FacebookWrapper.login("public_profile,email");
        answerLogin(Activity.RESULT_OK);

        JSONObject login = lastCall("fbWrapperObj.jsbCallBack");
        assertEquals("login", login.getString("type"));
        // Success is 0 on this path and -1 on the cancelled path below.
        assertEquals(0, login.getInt("success"));
        assertEquals("1001", login.getString("id"));
        assertEquals("Ana", login.getString("name"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), login.getString("accessToken"));
        // The token sent to JS must equal the SDK's current token and also the wrapper's getter.
        assertEquals(login.getString("accessToken"), FacebookWrapper.getAccessToken());

        FacebookWrapper.logout();
        assertFalse(FacebookWrapper.isFacebookLoggedIn());
        assertEquals("", FacebookWrapper.getAccessToken());
    }

    @Test
    public void cancelledLoginTakesTheFailurePath() throws Exception {
        FacebookWrapper.login("public_profile,email");
        answerLogin(Activity.RESULT_CANCELED);

        assertEquals(-1, lastCall("fbWrapperObj.jsbCallBack").getInt("success"));
        // A cancel sends both a failed callback and an error-tracking call carrying the code
        // CANCEL.
        assertEquals("CANCEL", lastCall("fbWrapperObj.handleErrorTracking").getString("code"));
        assertFalse(FacebookWrapper.isFacebookLoggedIn());
    }

    @Test
    public void shareAndAppRequestResultsReachJs() throws Exception {
        FacebookWrapper.shareLink("https://example.com/puzzle");
        // An empty result intent still counts as a successful share.
        answer(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        JSONObject share = lastCall("fbWrapperObj.jsbCallBack");
        assertEquals("linkShare", share.getString("type"));
        assertEquals(0, share.getInt("success"));

        FacebookWrapper.appRequests("{\"to\":\"2,3\",\"message\":\"Play with me\"}");
        // The "to" extra in the result is passed on to JS, and the analytics log shows count=2,
        // matching the two ids in "2,3".
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("to", "2,3"));
        JSONObject request = lastCall("fbWrapperObj.jsbCallBack");
        assertEquals("appRequest", request.getString("type"));
        assertEquals("2,3", request.getString("to"));
        assertThat(ShadowLog.getLogsForTag("FirebaseAnalytics").toString(), containsString("count=2"));
    }

    @Test
    public void graphRepliesAreSavedAndFriendsFetchedOncePerDay() throws Exception {
        FacebookWrapper.login("public_profile,email");
        answerLogin(Activity.RESULT_OK);

        // The last argument, 3, picks the storage file friendsData3.json. The reply is saved
        // there, and JS receives the file name rather than the data itself.
        FacebookWrapper.onApi("/me/apprequests", "GET", "{}", 3);
        StartApp.settle(Duration.ofMillis(200));
        assertEquals("friendsData3.json", lastCall("fbWrapperObj.jsbCallBack").getString("data"));
        assertThat(GameSpecific.loadFromLocalStorage("friendsData3.json"), containsString("\"r1\""));

        // The friends fetch stores playing friends, invitable friends and a lastUpdate time
        // together in wc_friends.json.
        FacebookWrapper.getPlayingFriends();
        StartApp.settle(Duration.ofMillis(300));
        JSONObject saved = new JSONObject(GameSpecific.loadFromLocalStorage("wc_friends.json"));
        assertEquals("Bo", saved.getJSONArray("playingFriends").getJSONObject(0).getString("name"));
        assertEquals("Cy", saved.getJSONArray("invitableFriends").getJSONObject(0).getString("name"));
        assertTrue(saved.getLong("lastUpdate") > 0);

        // Only JS calls made after this point are checked. An update attempt right after a fetch
        // must not request friends again.
        int before = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        Friends.attemptUpdate();
        StartApp.settle(Duration.ofMillis(200));
        assertThat(Dart.jsFrom(before).toString(), not(containsString("friendsData1.json")));

        Friends.downloadTopKInvitableFriends(1);
        StartApp.settle(Duration.ofSeconds(1));
        // Downloads the top invitable friend's picture as a .jpg named after the friend in the
        // files directory. The test waits for the file before reading a random invitable friend
        // back.
        AdmonMediationTest.await(() -> new File(PSUtil.getFilesDirPath(), "Cy.jpg").isFile());
        assertTrue(new File(PSUtil.getFilesDirPath(), "Cy.jpg").isFile());
        String[] names = new String[1];
        assertTrue(Friends.getRandomInvitable(new Bitmap[1], names, 1) >= 0);
        assertEquals("Cy", names[0]);
    }
}
