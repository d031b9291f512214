/*
 * Stand-in for the Flutter engine (io.flutter): the injector that hands out the loader of the app
 * bundle. The Dart module is not rebuilt; see README "Stand-ins".
 */
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return loader;
    }
}
