package in.mellavo.common;

import android.app.Application;

import in.mellavo.GameSpecific;

/**
 * The app's Application: it hands itself to the game layer's SDK set-up when the process starts.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GameSpecific.initializePubnativeSDK(this);
    }
}
