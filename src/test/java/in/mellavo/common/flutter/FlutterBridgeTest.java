/*
 * Checks how Dart messages leave the game. Launching the app builds the cached "main" engine,
 * whose first message is a config. A message sent with false goes straight out, while one sent
 * with true is held until FlutterViewActivity is created. The second test drives
 * FlutterEngineOperator with its own queue and fresh engines, showing that queued entries follow
 * the config and are replayed to one engine only.
 */
package in.mellavo.common.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.cocos2dx.javascript.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeTest {

    @Test
    public void startMakesTheEngineThatCarriesMessagesAndOpensTheScreen() throws Exception {
        StartApp.launch();
        FlutterEngine engine = FlutterEngineCache.getInstance().get("main");
        assertEquals("main", engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        assertTrue(StartApp.dartMessages().get(0).toString().startsWith("{\"route\":\"config\",\"g\":\"8\""));

        // Marks the message count now, so only the messages caused by the two calls below are
        // compared.
        int from = StartApp.dartMessages().size();
        FlutterBridge.sendDataToFlutterModule("{\"route\":\"Profile\",\"action\":\"openProfile\"}", false);
        FlutterBridge.sendDataToFlutterModule("{\"route\":\"helpCenter\"}", true);
        // Only the message sent with false has gone out; the one sent with true is not yet among
        // the main engine's messages.
        assertEquals(List.of("{\"route\":\"Profile\",\"action\":\"openProfile\"}"), Dart.messagesFrom(from));

        // Sending with true leaves a screen start pending, and creating the activity is what lets
        // the held message out, second after the mark.
        assertTrue(FlutterBaseActivity.getIsFlutterActivityStartPending());
        Robolectric.buildActivity(FlutterViewActivity.class).create();
        assertEquals("{\"route\":\"helpCenter\"}", Dart.messagesFrom(from).get(1));
    }

    @Test
    public void messagesQueuedBeforeTheEngineFollowItsConfig() throws Exception {
        Activity game = StartApp.launch().get();
        FlutterChannelCriticalQueue queue = new FlutterChannelCriticalQueue();
        queue.addToQueue("{\"route\":\"privacy\"}", false, false);
        queue.addToQueue("{\"route\":\"store\"}", true, false);
        FlutterEngine engine = new FlutterEngine();
        new FlutterEngineOperator(game, new FlutterEngineInfo(engine, "main", "main"), queue, FlutterViewActivity.class);

        // Of the two queued entries, only the one added with false reaches this engine, right
        // after the config. The entry added with true is not among the sent messages, and the
        // operator starts FlutterViewActivity from the game activity.
        List<Object> sent = engine.getDartExecutor().getSentMessages("in.mellavo.flutter.message");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).toString().startsWith("{\"route\":\"config\""));
        assertEquals("{\"route\":\"privacy\"}", sent.get(1));
        assertEquals(FlutterViewActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Replayed once: the queue is empty afterwards.
        FlutterEngine next = new FlutterEngine();
        new FlutterEngineOperator(game, new FlutterEngineInfo(next, "main", "main"), queue, FlutterViewActivity.class);
        assertEquals(1, next.getDartExecutor().getSentMessages("in.mellavo.flutter.message").size());
    }
}
