package com.pelvatix.ads;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

/**
 * This IntentService maintains a ContentObserver to observe changes in the volume setting and
 * dispatches to a registered VolumeChangeListener.
 */
public class VolumeChangeService extends IntentService {

    /** This content observer observes changes to the device's volume setting */
    private class VolumeChangeContentObserver extends ContentObserver {

        private Handler handler;
        private HandlerThread handlerThread;

        /** Starts a handler thread to execute the callback events on. */
        VolumeChangeContentObserver() {
            // With a null handler, onChange runs on a binder thread, so listener dispatch is moved
            // to the dedicated handler thread below.
            super(null);
            handlerThread = new HandlerThread("VolumeChangeDispatcher");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        /**
         * Obtains the current volume level and dispatches it to registered listeners if the volume
         * level has changed.
         *
         * @param ignoreLastVolume Flag indicating whether to ignore the last volume level when making
         *                         a comparison. Setting this to true will cause the volume level to
         *                         be dispatched to the {@link VolumeChangeManager} without regard to
         *                         whether the volume actually changed.
         */
        @SuppressLint("DefaultLocale")
        void dispatchIfChanged(boolean ignoreLastVolume) {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (null == audioManager) {
                logger.w("Unable to obtain a reference to the AudioManager.");
                return;
            }

            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (ignoreLastVolume) {
                // A stream volume is never -1, so the check below always passes and listeners
                // receive -1 as the old volume.
                lastVolume = -1;
            }

            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Current volume vol = %d, last vol = %d", volume, lastVolume));
            }

            if (volume != lastVolume) {
                int oldVolume = lastVolume;
                lastVolume = volume;
                if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                    logger.d(String.format("Dispatching volume change old vol = %d, new vol = %d",
                            oldVolume, volume));
                }

                // oldVolume and volume are fixed when the runnable is posted, so a later change
                // cannot alter what it dispatches. maxVolume is read only when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VolumeChangeManager.dispatchVolumeChange(oldVolume, volume, maxVolume);
                    }
                });
            }
        }

        void stopHandlerThread() {
            if (null != handlerThread) {
                // quit drops messages not yet handled, so dispatches still pending at that moment
                // are never delivered.
                handlerThread.quit();
                handlerThread = null;
            }
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onChange(boolean selfChange, Uri uri) {

            if (null == uri) {
                return;
            }
            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Setting changed for URI = %s", uri));
            }

            // The observer watches every system setting, descendants included, so only the
            // music-stream volume keys are acted on.
            if (uri.toString().startsWith("content://settings/system/volume_music_")) {
                dispatchIfChanged(false);
            }
        }
    }

    private static final Logger logger = Logger.getInstance(VolumeChangeService.class);

    /** The content observer that observes changes to the device's volume. */
    private VolumeChangeContentObserver contentObserver;

    /** The last known volume level. */
    private int lastVolume;

    /** The maximum volume of the device. */
    private int maxVolume;

    /** Instantiates a new instance of this class. */
    public VolumeChangeService() {
        super("VolumeChangeService");
    }

    /**
     * Registers a content observer to monitor for changes in the volume settings.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate() {
        super.onCreate();

        logger.d("VolumeChangeService created.");

        // Only observe volume changes once the manager has been started.
        if (VolumeChangeManager.isStarted()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (null != audioManager) {
                lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            } else {
                // Without an AudioManager, lastVolume and maxVolume stay 0 and the initial
                // dispatch below returns without notifying anyone.
                logger.w("Unable to get a reference to the AudioManager.");
            }

            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("VolumeChangeService created with initial vol = %d, max vol = %d",
                                       lastVolume, maxVolume));
            }

            contentObserver = new VolumeChangeContentObserver();
            // Sends the current volume once, with -1 as the old value, before any setting changes,
            // so listeners learn the starting level.
            contentObserver.dispatchIfChanged(true);

            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                                                         true,
                                                         contentObserver);
        } else {
            logger.d("VolumeChangeManager has not been started; shutting down until needed.");
            // If the process is recreated for this sticky service, the static started flag is
            // false again, so the new instance ends up here and stops.
            stopSelf();
        }
    }

    /** Unregisters the service's content observer. */
    @Override
    public void onDestroy() {
        logger.d("VolumeChangeService destroyed.");
        if (null != contentObserver) {
            contentObserver.stopHandlerThread();
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    /** This is a no-op. */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Indicates this service should be sticky.
     *
     * @param intent  An intent.
     * @param flags   Flags associated with the start invocation.
     * @param startId A unique integer representing this specific request to start.
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because super is not called, IntentService never queues intents for onHandleIntent and
        // never stops itself. The service keeps running until stopSelf or stopService, and
        // START_STICKY asks the system to recreate it after it is killed.
        return START_STICKY;
    }
}
