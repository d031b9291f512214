/*
 * Tests that the volume manager tells its listeners when the music volume changes. Before each
 * test a listener is registered that queues the old, new and max volume together with the name of
 * the calling thread. Each test starts VolumeChangeService, sets the music stream volume, notifies
 * the settings URI and reads back what was heard, one report at a time. After each test the
 * listener is removed and the service, if one was built, is destroyed.
 */
package com.pelvatix.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VolumeChangeManagerTest {
    /**
     * Notifying this URI after a volume change is how the tests make the service read the volume
     * again. Setting the volume alone is not heard.
     */
    private static final Uri MUSIC_VOLUME = Uri.parse("content://settings/system/volume_music_speaker");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    /** What the listener heard: old, new and max volume, and on which thread. */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final VolumeChangeManager.VolumeChangeListener listener = (oldVolume, newVolume, maxVolume) ->
            heard.add(oldVolume + " " + newVolume + " " + maxVolume + " " + Thread.currentThread().getName());
    private ServiceController<VolumeChangeService> service;

    @Before
    public void listen() {
        VolumeChangeManager.registerListener(listener);
    }

    @After
    public void stop() {
        VolumeChangeManager.removeListener(listener);
        if (service != null) service.destroy();
    }

    /**
     * The listener runs on the VolumeChangeDispatcher thread, so the test waits up to five seconds
     * for each report. On a timeout this returns null, and the assertEquals that follows fails.
     */
    private String next() throws InterruptedException {
        return heard.poll(5, TimeUnit.SECONDS);
    }

    private void setMusicVolume(int volume) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        app.getContentResolver().notifyChange(MUSIC_VOLUME, null);
    }

    @Test
    public void listenersHearTheMusicVolumeChange() throws Exception {
        // Once the manager is initialized with an activity state manager, setting up an activity
        // makes it start VolumeChangeService. Robolectric only records that start, so the test
        // builds the service itself from the recorded intent.
        VolumeChangeManager.initialize(app, new ActivityStateManager(app));
        Robolectric.buildActivity(Activity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VolumeChangeService.class.getName(), start.getComponent().getClassName());

        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        service = Robolectric.buildService(VolumeChangeService.class, start).create().startCommand(0, 1);
        // The first report carries -1 as its old volume, because no earlier volume had been read.
        assertEquals("-1 " + volume + " " + max + " VolumeChangeDispatcher", next());
        setMusicVolume(max);
        assertEquals(volume + " " + max + " " + max + " VolumeChangeDispatcher", next());
    }

    @Test
    public void onlyAChangedMusicVolumeIsHeard() throws Exception {
        // This test starts the service through start(app) rather than through an activity. The
        // volume is set to 3 before the service is created, so the first report is -1 3 max.
        VolumeChangeManager.start(app);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        service = Robolectric.buildService(VolumeChangeService.class).create();
        assertEquals("-1 3 " + max, next().replace(" VolumeChangeDispatcher", ""));

        // Setting the volume to 4 without notifying, and notifying only the brightness URI,
        // produce no report. The next report is therefore 3 5 and not 3 4. The second notification
        // at 5 finds the volume unchanged and is not reported, so only the move from 5 to 6
        // follows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        app.getContentResolver().notifyChange(Uri.parse("content://settings/system/screen_brightness"), null);
        setMusicVolume(5);
        setMusicVolume(5);
        setMusicVolume(6);
        assertEquals("3 5 " + max, next().replace(" VolumeChangeDispatcher", ""));
        assertEquals("5 6 " + max, next().replace(" VolumeChangeDispatcher", ""));
    }
}
