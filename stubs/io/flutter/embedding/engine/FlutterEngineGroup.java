/*
 * Stand-in for the Flutter engine: makes engines and starts each one's Dart entrypoint.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    public FlutterEngineGroup(Context context) {
    }

    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint entrypoint) {
        FlutterEngine engine = new FlutterEngine();
        engine.getDartExecutor().executeDartEntrypoint(entrypoint);
        return engine;
    }
}
