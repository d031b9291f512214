/*
 * Lazily creates two Flutter engines from one FlutterEngineGroup: "main" runs the default Dart
 * entrypoint and "popup" runs the entrypoint "popupMain" from the app bundle. Each engine is
 * stored in the global FlutterEngineCache under its id and wrapped in a FlutterEngineInfo that is
 * kept for reuse. getEngineInfo chooses by id and returns null for any other id, including null.
 */
package in.mellavo.common.flutter;

import android.app.Activity;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineProvider {
    public static final String MAIN_ENGINE = "main";
    public static final String POPUP_ENGINE = "popup";
    private final Activity activity;
    private final FlutterEngineGroup engineGroup;
    private FlutterEngineInfo main;
    private FlutterEngineInfo popup;


    public FlutterEngineProvider(Activity activity) {
        this.activity = activity;
        this.engineGroup = new FlutterEngineGroup(activity);
    }

    private FlutterEngineInfo getMainEngineInfo() {
        if (main == null) {
            // createAndRunEngine starts Dart right away. This runs only on the first request, and
            // later calls return the stored info.
            FlutterEngine engine = engineGroup.createAndRunEngine(activity, DartExecutor.DartEntrypoint.createDefault());
            FlutterEngineCache.getInstance().put(MAIN_ENGINE, engine);
            main = new FlutterEngineInfo(engine, MAIN_ENGINE, MAIN_ENGINE);
        }
        return main;
    }

    private FlutterEngineInfo getPopupEngineInfo() {
        if (popup == null) {
            // The entrypoint name is POPUP_ENGINE + "Main", i.e. "popupMain", looked up in the
            // bundle path the Flutter loader reports; the same name is stored in the info.
            FlutterEngine engine = engineGroup.createAndRunEngine(activity, new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), POPUP_ENGINE + "Main"));
            FlutterEngineCache.getInstance().put(POPUP_ENGINE, engine);
            popup = new FlutterEngineInfo(engine, POPUP_ENGINE, POPUP_ENGINE + "Main");
        }
        return popup;
    }

    public FlutterEngineInfo getEngineInfo(String engineId) {
        if (MAIN_ENGINE.equals(engineId)) {
            return getMainEngineInfo();
        } else if (POPUP_ENGINE.equals(engineId)) {
            return getPopupEngineInfo();
        }
        return null;
    }
}
