/*
 * Stand-in for the Flutter engine: the activity that shows a Flutter engine. On create it takes the
 * engine that provideFlutterEngine gives (a new one when that is null) and hands it to
 * configureFlutterEngine, as the host does once the engine is attached.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine engine = provideFlutterEngine(this);
        configureFlutterEngine(engine != null ? engine : new FlutterEngine());
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
