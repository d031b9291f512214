// Stand-in for the AppLovin MAX SDK entry point: one instance per app that keeps the settings and the
// initialization configuration, and reports initialization done on the main thread. No network is used.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkInitializationConfiguration configuration;
    private boolean initialized;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(context);
        return instance;
    }

    /** The context the SDK was first asked for; ad objects built without one use it. */
    public static Context getContext() {
        return instance == null ? null : instance.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        this.configuration = configuration;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration(configuration));
        });
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger: " + (configuration == null ? "not initialized" : configuration.getAdUnitIds()));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
