/*
 * Stand-in for the Flutter engine: one engine with its Dart executor, through which its channels
 * reach the (absent) Dart side. The Dart module is not rebuilt.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
