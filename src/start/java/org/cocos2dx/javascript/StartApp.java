package org.cocos2dx.javascript;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import in.mellavo.Util;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the game's launcher activity in Robolectric, the app's host here.
 * It starts the local stand-in server, creates, starts and resumes AppActivity, lets the loopers and
 * background work run, tells the app that the JS is up (as the game's JS does), then pauses, stops and
 * destroys it, and prints what the app did. Tests start the app through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the server and AppActivity through create, start and resume, and lets the delayed init and the work it starts run. */
    public static ActivityController<AppActivity> launch() throws Exception {
        LocalServer.start();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        settle(Duration.ofSeconds(3));
        return app;
    }

    /**
     * Runs the main looper's work for the given (simulated) time, a tenth at a time, and after each tenth the work
     * that it started on the app's own threads (drain).
     */
    public static void settle(Duration time) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(time.dividedBy(10));
            drain();
        }
    }

    /**
     * Runs the main looper's due work until neither it nor the app's own threads (those started in this sandbox:
     * coroutine workers, executors, HTTP clients and the local server) have any left, as three checks in a row find.
     * Work that waits on a real-time delay is not waited for; only a fault keeps the app busy for a minute.
     */
    public static void drain() throws InterruptedException {
        long until = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread busy = busyThread();
            quiet = busy == null && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            if (System.nanoTime() > until) {
                throw new AssertionError("still busy after a minute: " + (busy == null ? "main looper" : busy.getName()
                        + " " + Arrays.toString(busy.getStackTrace())));
            }
            Thread.sleep(2);
        }
    }

    /** The top frames of threads that run only to wait for a connection or a selector's next event. */
    private static final Set<String> IDLE_WAITS = Set.of("sun.nio.ch.EPoll.wait", "sun.nio.ch.Net.accept");

    /** A thread of this sandbox that runs or waits for a lock, other than this one and those waiting for a connection. */
    private static Thread busyThread() {
        ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread() || thread.getContextClassLoader() != sandbox) continue;
            Thread.State state = thread.getState();
            if (state == Thread.State.BLOCKED) return thread;
            if (state != Thread.State.RUNNABLE) continue;
            StackTraceElement[] stack = entry.getValue();
            String top = stack.length == 0 ? "" : stack[0].getClassName() + "." + stack[0].getMethodName();
            if (!IDLE_WAITS.contains(top)) return thread;
        }
        return null;
    }

    /** What the app sent to Dart on the main engine's message channel, oldest first. */
    public static List<Object> dartMessages() {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("main");
        return engine == null ? List.of() : engine.getDartExecutor().getSentMessages("in.mellavo.flutter.message");
    }

    @Test
    public void run() throws Exception {
        ActivityController<AppActivity> app = launch();
        Util.initJSComplete();
        settle(Duration.ofSeconds(2));
        app.pause().stop().destroy();
        settle(Duration.ofSeconds(1));

        System.out.println("== JS calls through the Cocos bridge");
        Cocos2dxJavascriptJavaBridge.getEvaluated().forEach(js -> System.out.println("  " + js));
        System.out.println("== Messages to Dart");
        dartMessages().forEach(message -> System.out.println("  " + message));
        System.out.println("== Notifications");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("== Requests the server got");
        LocalServer.requests.forEach(request -> System.out.println("  " + request));
    }
}
