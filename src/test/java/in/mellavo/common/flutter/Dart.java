package in.mellavo.common.flutter;

import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Test helper: plays the Dart module's part, and reads what the app did after a given point. */
public class Dart {
    /** Calls a method on the main engine's method channel as Dart does; returns the answer as text. */
    public static String call(String method, Object arguments) {
        return call((call, result) -> FlutterEngineCache.getInstance().get("main").getDartExecutor()
                .invokeMethod("in.mellavo.flutter.method", call, result), new MethodCall(method, arguments));
    }

    public static String call(MethodChannel.MethodCallHandler handler, MethodCall call) {
        String[] answer = {"none"};
        handler.onMethodCall(call, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = "success " + result; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        return answer[0];
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /** The JS calls made after the first {@code from}. */
    public static List<String> jsFrom(int from) {
        List<String> all = Cocos2dxJavascriptJavaBridge.getEvaluated();
        return all.subList(from, all.size());
    }

    /** The main engine's messages to Dart after the first {@code from}. */
    public static List<Object> messagesFrom(int from) {
        List<Object> all = StartApp.dartMessages();
        return all.subList(from, all.size());
    }
}
