/*
 * Stand-in for the pelvatix ads SDK core's activity state manager: follows the application's
 * activities through its lifecycle callbacks and tells each observer when its activity (or, for an
 * observer registered with a null activity, any activity) is resumed.
 */
package com.pelvatix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityStateManager {
    public static class ActivityObserver {
        /** The activity observed; null for every activity. */
        Activity activity;

        protected void onResumed(Activity activity) {
        }
    }

    private final List<ActivityObserver> observers = new CopyOnWriteArrayList<>();

    public ActivityStateManager(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                for (ActivityObserver observer : observers) {
                    if (observer.activity == null || observer.activity == activity) {
                        observer.onResumed(activity);
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Observes the given activity, or every activity when it is null. */
    public void registerActivityObserver(Activity activity, ActivityObserver observer) {
        observer.activity = activity;
        observers.add(observer);
    }
}
