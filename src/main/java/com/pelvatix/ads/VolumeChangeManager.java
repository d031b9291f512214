package com.pelvatix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the volume change events throughout the application.
 */
public class VolumeChangeManager {

    /**
     * Interface that allows consumers to get notified when the device volume changes.
     */
    public interface VolumeChangeListener {

        /**
         * Called when the volume changed. If the current volume remains the same before or after the
         * volume change is pressed, this method will not be called.
         *
         * @param oldVolume The old device volume.
         * @param newVolume The new device volume.
         * @param maxVolume The maximum volume for the current audio stream.
         */
        void onVolumeChange(int oldVolume,int newVolume, int maxVolume);
    }

    /**
     * Listeners live for the life of the process and are kept until removeListener is called.
     */
    private static final Logger logger = Logger.getInstance(VolumeChangeManager.class);
    private static volatile boolean initialized = false;
    private static volatile boolean started = false;
    /**
     * Copy-on-write, so dispatch iterates a snapshot: a listener may add or remove listeners
     * inside its callback without a ConcurrentModificationException. Duplicates are kept, so a
     * listener added twice is called twice per change.
     */
    private static final List<VolumeChangeListener> listeners = new CopyOnWriteArrayList<>();


    /**
     * Obtains the current music output volume for the device.
     *
     * @param context An Android context.
     * @return The music output volume level as a percentage. May return null if the volume could not
     * be obtained.
     */
    public static Float getCurrentVolume(final Context context) {

        if (null == context) {
            return null;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (null == audioManager) {
            logger.w("Unable to get a reference to the AudioManager.");
            return null;
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: a current volume of 7 with a maximum of 15 gives 0.4667, returned as about
        // 46.67.
        float percentile = (float) currentVolume / maxVolume;
        return 100.0f * percentile;
    }

    /**
     * Callback from the content observer to notify listeners of a change in volume.
     *
     * @param oldVolume The previous volume level.
     * @param newVolume The new volume level.
     * @param maxVolume The maximum volume level for the current audio stream.
     */
    static void dispatchVolumeChange(int oldVolume, int newVolume, int maxVolume) {
        // Listeners run one after another on the calling thread, so a slow listener delays the
        // rest. The service calls this from its VolumeChangeDispatcher handler thread.
        for (VolumeChangeListener listener : listeners) {
            listener.onVolumeChange(oldVolume,
                                    newVolume,
                                    maxVolume);
        }
    }

    /**
     * Registers an observer with the provided {@link ActivityStateManager} that starts the
     * {@link VolumeChangeService} whenever an activity is resumed. Only the first call has an effect.
     *
     * @param application The Android application.
     * @param manager An activity state manager.
     */
    public static synchronized void initialize(Application application, ActivityStateManager manager) {
        // Checked under the class lock, so concurrent first calls register only one observer.
        if (initialized) {
            return;
        }
        initialized = true;
        manager.registerActivityObserver(null, new ActivityStateManager.ActivityObserver() {
            @Override
            protected void onResumed(Activity activity) {
                super.onResumed(activity);
                // Runs on every resume. Once the service exists, later starts reach onStartCommand
                // of the same instance rather than creating a new one.
                VolumeChangeManager.start(activity);
            }
        });

    }

    /**
     * Indicates whether the {@link VolumeChangeService} was started.
     *
     * @return A flag indicating if the service was started.
     */
    public static synchronized boolean isStarted() {
        return started;
    }

    /**
     * Registers a volume change listener.
     *
     * @param listener An implementation of {@link VolumeChangeListener}
     */
    public static void registerListener(VolumeChangeListener listener) {
        if (null == listener) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Removes a volume change listener. If the same listener instance was registered more than once,
     * this will only remove one of them.
     *
     * @param listener An implementation of {@link VolumeChangeListener}
     */
    public static void removeListener(VolumeChangeListener listener) {
        if (null == listener) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Starts the {@link VolumeChangeService} so it can begin monitoring for changes in device
     * volume.
     *
     * @param context An Android context.
     */
    public static synchronized void start(Context context) {
        // Set before startService so that onCreate of the service sees isStarted() as true;
        // otherwise it stops itself at once.
        started = true;

        Intent intent = new Intent(context, VolumeChangeService.class);

        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Starting a service while the app is in the background can throw here. The failure is
            // only logged, started stays true, and the next resume tries again.
            logger.d("VolumeChangeService failed to start");
        }
    }
}
