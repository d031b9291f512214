package in.mellavo.common.flutter;

import in.mellavo.common.PSUtil;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Base of the Flutter screens. It keeps the two flags the game side reads: a Flutter screen start
 * is pending from the moment the operator launches it until the screen resumes (Mediation reads it
 * to tell a switch to Flutter from a minimize), and the app is "moving to Flutter" from the
 * screen's resume to its stop (PSUtil combines it with its own moving-to-game flag).
 */
public abstract class FlutterBaseActivity extends FlutterActivity {
    private static boolean isMovingToFlutter = false;
    private static boolean isFlutterActivityStartPending = false;

    public static boolean getIsMovingToFlutter() {
        return isMovingToFlutter;
    }

    public static boolean getIsFlutterActivityStartPending() {
        return isFlutterActivityStartPending;
    }

    public static void setIsFlutterActivityStartPending(boolean pending) {
        isFlutterActivityStartPending = pending;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PSUtil.setCurrentActivity(this);
        isMovingToFlutter = true;
        isFlutterActivityStartPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isMovingToFlutter = false;
    }
}
