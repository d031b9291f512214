/*
 * Hands FCM-style intents to PSFirebaseMessagingService and checks the notification it posts, the
 * intent that reopens the game, the push state saved for the game, and how a new token is
 * forwarded to JS. Images come from the local server: a working big image gives custom views,
 * while a failing or absent one gives a text-only notification. Each test launches the game, marks
 * it inactive and clears notifications. posted() reads notification id 1, and each push here
 * replaces it.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

import in.mellavo.Game;
import in.mellavo.Util;
import in.mellavo.admon.AdmonMediationTest;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PSFirebaseMessagingServiceTest {
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<AppActivity> game;

    @Before
    public void launch() throws Exception {
        game = StartApp.launch();
        // A push is not posted while the game is active (see the second test), so each test starts
        // inactive.
        Game.setIsGameActive(false);
        notifications.cancelAll();
    }

    /** FCM hands the message to the service. */
    private static void push(Intent message) throws InterruptedException {
        // Builds the service with the message, runs it with flags 0 and start id 1, then lets
        // background work run for a second.
        Robolectric.buildService(PSFirebaseMessagingService.class, message).create().startCommand(0, 1);
        StartApp.settle(Duration.ofSeconds(1));
    }

    private Notification posted() {
        // Returns null until something is posted under id 1.
        return shadowOf(notifications).getNotification(1);
    }

    /**
     * All extras are always present. bigImage may be null, which gives a message with no usable
     * big image.
     */
    private static Intent message(String bigImage) {
        return new Intent().putExtra("title", "New quest").putExtra("body", "Solve the space quest").putExtra("notif_type", "1")
                .putExtra("quest_id", "7").putExtra("quest_name", "space").putExtra("deep_link", "quests")
                .putExtra("schedule_name", "s1").putExtra("redirect", "home")
                .putExtra("image_big", bigImage).putExtra("image_small", LocalServer.url() + "/images/64x64/ff8800.png");
    }

    @Test
    public void pushWithImagesPostsTheImageNotificationThatOpensTheGame() throws Exception {
        push(message(LocalServer.url() + "/images/256x128/3366ff.png"));
        AdmonMediationTest.await(() -> posted() != null);

        Notification notification = posted();
        assertEquals("New quest", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Solve the space quest", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.contentView);
        assertNotNull(notification.bigContentView);
        assertTrue(LocalServer.requests.contains("GET /images/256x128/3366ff.png"));
        // The saved string joins type, quest id, deep link, quest name, schedule name, redirect
        // and title with colons, giving "1:7:quests:space:s1:home:New quest".
        assertEquals("1:7:quests:space:s1:home:New quest", Util.getNotifString());
        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences("pushNotifPref", 0).getString("quest_id", ""));
        assertEquals(186, Util.getScreenVal());

        // A tap is simulated by handing the notification's saved content intent to the running
        // activity as a new intent.
        game.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(Util.isTriggeredFromPushNotif());
        // The first read also clears the flag, so a second read is false.
        assertFalse("read and cleared", Util.isTriggeredFromPushNotif());
        assertEquals("1", PSNotifs.getPushNotifType());

        // The type-2 push replaces id 1. The test waits until a different notification object is
        // posted, then taps that one's intent to see which type it carries.
        push(message(LocalServer.url() + "/images/256x128/3366ff.png").putExtra("notif_type", "2"));
        AdmonMediationTest.await(() -> posted() != notification);
        game.newIntent(shadowOf(posted().contentIntent).getSavedIntent());
        assertEquals("the coin push tapped, not the quest push before it", "2", PSNotifs.getPushNotifType());
    }

    @Test
    public void pushIsSkippedInGameAndPostedAsTextWhenAnImageFails() throws Exception {
        Game.setIsGameActive(true);
        push(message(LocalServer.url() + "/images/256x128/3366ff.png"));
        // The push's one-second settle has already passed, so nothing was posted while the game
        // was active.
        assertNull(posted());

        Game.setIsGameActive(false);
        // The image request is still made, but when it fails the notification falls back to plain
        // text with no content view.
        push(message(LocalServer.url() + "/images/none.png"));
        AdmonMediationTest.await(() -> posted() != null);
        assertTrue(LocalServer.requests.contains("GET /images/none.png"));
        Notification notification = posted();
        assertNull("no image views", notification.contentView);
        assertEquals("Solve the space quest", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushWithoutBigImageLeavesNoUrlForTheNextPush() throws Exception {
        // The controller is kept so that the same service instance gets a second start (id 2). A
        // text-only first push must not stop the image push after it from getting image views.
        ServiceController<PSFirebaseMessagingService> service = Robolectric.buildService(PSFirebaseMessagingService.class, message(null)).create().startCommand(0, 1);
        AdmonMediationTest.await(() -> posted() != null);
        assertNull("posted as text", posted().contentView);

        service.withIntent(message(LocalServer.url() + "/images/256x128/3366ff.png")).startCommand(0, 2);
        AdmonMediationTest.await(() -> posted() != null && posted().contentView != null);
    }

    @Test
    public void newTokenReachesTheGame() {
        // JS is marked ready first. The token then goes out as a gameObj.setParseId call whose
        // argument is the JSON {"token":...} escaped as a JS string, and it is read with no settle
        // in between.
        Util.initJSComplete();
        Robolectric.buildService(PSFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t0k3n")).create().startCommand(0, 1);
        List<String> js = Cocos2dxJavascriptJavaBridge.getEvaluated();
        assertEquals("gameObj.setParseId(\"{\\\"token\\\":\\\"t0k3n\\\"}\")", js.get(js.size() - 1));
    }
}
