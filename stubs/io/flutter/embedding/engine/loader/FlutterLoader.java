/*
 * Stand-in for the Flutter engine: the loader of the app bundle, whose assets lie under
 * "flutter_assets". The Dart module is not rebuilt.
 */
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
