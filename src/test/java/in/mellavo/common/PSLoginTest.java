/*
 * Exercises the native sign-in paths under Robolectric. Each test starts a sign-in, answers the
 * account picker the app launched through answer(), and then checks what reached JavaScript,
 * Firebase or the login getters. start() puts a fake Google account in a system property before
 * launching the app, marks JS as ready, and records how many JS strings were already evaluated so
 * each test inspects only its own. stop() clears the property and then takes the activity through
 * pause, stop and destroy.
 */
package in.mellavo.common;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;

@RunWith(RobolectricTestRunner.class)
public class PSLoginTest {
    /**
     * Controller for the launched game activity, kept so stop() can drive it through its teardown.
     */
    private ActivityController<AppActivity> app;
    /**
     * Count of JS strings evaluated before the test body; Dart.jsFrom(jsBefore) returns only the
     * ones evaluated after it.
     */
    private int jsBefore;

    @Before
    public void start() throws Exception {
        // Set before launch so the sign-in sees this account; its id, photoUrl and other fields
        // reappear in the JS payload and the getters checked below.
        System.setProperty("crossy.google.account",
                "{\"id\":\"g-77\",\"email\":\"ana@example.com\",\"name\":\"Ana\",\"photoUrl\":\"https://example.com/ana.png\"}");
        app = StartApp.launch();
        Util.initJSComplete();
        jsBefore = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
    }

    @After
    public void stop() {
        System.clearProperty("crossy.google.account");
        app.pause().stop().destroy();
    }

    /** The account picker that the app started hands back its result (data) through the activity. */
    private int answer(int resultCode, Intent data) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        // A null data argument sends the original request intent back as the result data; settle
        // then lets the result handling run before the caller checks anything.
        shadowOf(app.get()).receiveResult(started.intent, resultCode, data == null ? started.intent : data);
        StartApp.settle(Duration.ofMillis(200));
        return started.requestCode;
    }

    @Test
    public void googleSignInSendsTheAccountToJs() throws Exception {
        PSLogin.signInWithGoogle();
        // answer returns the request code the sign-in was started with, so this pins the code the
        // Google sign-in uses.
        assertEquals(10001, answer(Activity.RESULT_OK, null));

        // The payload is escaped twice, once as JSON and once as a JS string argument, so the
        // photo URL's slashes show as JSON-escaped slashes; the account's id appears as googleId
        // and type google is added.
        assertThat(Dart.jsFrom(jsBefore), hasItem("userObj.loginSuccessActions(\"{\\\"googleId\\\":\\\"g-77\\\",\\\"email\\\":\\\"ana@example.com\\\","
                + "\\\"name\\\":\\\"Ana\\\",\\\"photoUrl\\\":\\\"https:\\\\/\\\\/example.com\\\\/ana.png\\\",\\\"type\\\":\\\"google\\\"}\")"));
        assertTrue(PSLogin.isGoogleLoggedIn());
        assertEquals("g-77", PSLogin.getGoogleId());
        assertEquals("https://example.com/ana.png", PSLogin.getPhotoUrl());
    }

    @Test
    public void playGamesSignInSignsIntoFirebase() throws Exception {
        // Captured first so the check below proves a new Firebase user was signed in rather than a
        // leftover one.
        FirebaseUser before = FirebaseAuth.getInstance().getCurrentUser();
        PSLogin.signInWithPlayGames();
        assertEquals(10002, answer(Activity.RESULT_OK, null));

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotSame(before, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void cancelledGoogleSignInIsTrackedAsAFailure() throws Exception {
        PSLogin.signInWithGoogle();
        // An empty, non-null Intent is passed so the cancelled result carries no account data.
        answer(Activity.RESULT_CANCELED, new Intent());

        // A cancel must report a fail status to the login tracker and must not run the success
        // actions.
        assertThat(Dart.jsFrom(jsBefore).toString(), containsString("psLoginObj.fireStatusChangeTracking(\"{\\\"status\\\":\\\"fail\\\""));
        assertThat(Dart.jsFrom(jsBefore).toString(), not(containsString("userObj.loginSuccessActions")));
    }
}
