package in.mellavo.admon.src.audio;

import static in.mellavo.admon.AdmonMediationTest.useGame;
import static in.mellavo.admon.multiMediation.MultiMediationTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import com.evtavio.sdk.EvtavioPlugin;

import in.crossy.daily_crossword.R;
import in.mellavo.AdsGameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.flutter.Dart;
import io.flutter.plugin.common.MethodCall;
import io.oblatec.sdk.OblatecSDK;
import localserver.EvtavioHandler;
import localserver.LocalServer;

/**
 * The game's audio ads, from the app's start: Dart turns the feature on for the user, and the game
 * asks AudioAdHandler for an ad, shows it and closes it. Job 1 runs first, so it sees EvtaVio start.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioAdHandlerTest {
    private ActivityController<AppActivity> app;
    private int jsFrom;

    /** The game's keys of the audio networks; the app itself ships none. */
    static class AudioKeys extends AdsGameSpecific {
        @Override public String getEvtaVioApiKey() { return "test-evtavio-key"; }
        @Override public String getOblatecAppKey() { return "test-oblatec-key"; }
    }

    /** Holds the audio output past its fourth second until opened (10 s at most), as a slow device would. */
    static class AudioGate implements ShadowAudioTrack.OnAudioDataWrittenListener {
        volatile boolean open;

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            long until = System.currentTimeMillis() + 10000;
            while (!open && track.getPlaybackHeadPosition() > 4 * format.getSampleRate() && System.currentTimeMillis() < until) {
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** An audio call from Dart, its arguments as strings. */
    private static void audioDart(String... args) {
        AudioAdHandler.getAudioAdHandler().handleDartCall(new MethodCall("audioAds", Dart.args((Object[]) args)));
    }

    private static void mediationDart(String action) {
        Dart.call("mediation", Map.of("a", action));
    }

    /** The music volume, of 15, as the device's settings would give every part of the app. */
    private void volume(int level) {
        for (Context context : List.of(RuntimeEnvironment.getApplication(), app.get())) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        }
    }

    /** What the app tracked since the test started. */
    private List<String> tracked() {
        return Dart.jsFrom(jsFrom);
    }

    private boolean tracked(String event) {
        return tracked().stream().anyMatch(js -> js.contains(event));
    }

    /** The ads that the evtavio server was told have started. */
    private static List<String> startedAds() {
        List<String> ids = new ArrayList<>();
        EvtavioHandler.ads.forEach((id, ad) -> {
            if (events(id).contains("\"start\"")) ids.add(id);
        });
        return ids;
    }

    /** The events that the evtavio server has heard of the ad, as text. */
    private static String events(String id) {
        return String.valueOf(EvtavioHandler.ads.get(id).optJSONArray("events"));
    }

    /** Whether the evtavio server has heard the event of an ad that started after the given ones. */
    private static boolean heardOfNewAd(List<String> before, String event) {
        return startedAds().stream().anyMatch(id -> !before.contains(id) && events(id).contains("\"" + event + "\""));
    }

    private static boolean evtaVioAvailable() {
        return EvtavioPlugin.Companion.getInstance().isAdAvailable("skippable_320x50");
    }

    private static boolean oblatecAvailable() {
        return OblatecSDK.adUnits.stream().anyMatch(com.playon.bridge.AdUnit::isAdAvailable);
    }

    /** Starts the app at volume 10 of 15 with the user's consent; Dart makes the user eligible for Oblatec. */
    private void launchEligible() throws Exception {
        app = StartApp.launch();
        Util.initJSComplete();
        Mediation.getInstance().setGameSpecificCallbacks(new AudioKeys());
        volume(10);
        mediationDart("grantAllConsents");
        audioDart("methodName", "updateOblatecAdsEligibilityNative", "isEligible", "true", "uiVariant", "0");
    }

    /**
     * Starts the app as launchEligible does; Dart then turns audio mediation on (Oblatec and
     * EvtaVio, sound limit 20 %, historic CPM 1.0 times the given multiplier). Waits until both
     * networks have an ad.
     */
    private void start(String cpmMultiplier) throws Exception {
        jsFrom = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        launchEligible();
        audioDart("methodName", "historicCPMAverage", "cpmAverage", "1.0");
        audioDart("methodName", "updateMediationStatus", "sdkInitSwitch", "1_1_0", "soundCheckLimit", "20",
                "cpmMultiplier", cpmMultiplier, "destroyCount", "5");
        await(() -> evtaVioAvailable() && oblatecAvailable());
    }

    @Test
    public void job1_initOpensSessionAndPollsAvailability() throws Exception {
        int from = LocalServer.requests.size();
        start("1.5");
        String session = RuntimeEnvironment.getApplication().getSharedPreferences("EVTAVIO_PREFERENCES", Context.MODE_PRIVATE).getString("sessionID", null);
        assertTrue(EvtavioHandler.sessions.containsKey(session));
        List<String> all = new ArrayList<>(LocalServer.requests);
        List<String> sent = all.subList(from, all.size());
        assertTrue(sent.stream().anyMatch(r -> r.startsWith("POST /api/v2/sessions")));
        assertTrue(sent.stream().anyMatch(r -> r.startsWith("POST /api/v2/adRequests") && r.contains("\"session\":{\"id\":\"" + session)));
        assertTrue(tracked("ad_tracking_audio:audio:init_callback:@0:success:audio_mob"));

        StartApp.settle(Duration.ofSeconds(10));
        await(() -> tracked("ad_tracking_audio:audio:load:@0::audio_mob:2.0"));
        assertTrue(tracked("ad_tracking_audio:audio:load:@0::audio_mob:2.0"));
        assertTrue(AudioAdHandler.isAdAvailableNative());
    }

    @Test
    public void job2_showPlaysTheAdAndReportsItsRevenue() throws Exception {
        start("1.5");
        List<String> before = startedAds();
        // Robolectric plays a clip out at once: the ad holds past its fourth second until the server has its
        // impression, as an ad's length allows on a device (the player drops the events that come after its end).
        AudioGate gate = new AudioGate();
        ShadowAudioTrack.addAudioDataListener(gate);
        try {
            AudioAdHandler.showAdNative("home", 3, 0);
            await(() -> heardOfNewAd(before, "impression"));
        } finally {
            gate.open = true;
            ShadowAudioTrack.removeAudioDataListener(gate);
        }
        StartApp.settle(Duration.ofSeconds(3));
        await(() -> tracked("ad_tracking_audio:audio:close:home@3:success:audio_mob")
                && heardOfNewAd(before, "complete"));

        assertTrue(tracked("ad_tracking_audio:audio:view:home@3::audio_mob"));
        assertTrue(tracked("audio_ilrd::audio::audio_mob@home@3::0.002"));
        assertTrue(tracked("ad_tracking_audio:audio:close:home@3:success:audio_mob"));
        List<String> played = startedAds();
        played.removeAll(before);
        assertEquals(1, played.size());
        String events = EvtavioHandler.ads.get(played.get(0)).getJSONArray("events").toString();
        for (String event : List.of("start", "impression", "complete")) assertTrue(events, events.contains("\"" + event + "\""));
    }

    @Test
    public void job3_lifecycleVolumeClickAndForceCloseControlThePlayingAd() throws Exception {
        start("1.5");
        AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        AudioGate gate = new AudioGate();
        ShadowAudioTrack.addAudioDataListener(gate);
        try {
            AudioAdHandler.showAdNative("home", 4, 0);
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> tracked("ad_tracking_audio:audio:view:home@4::audio_mob"));
            assertTrue(tracked("ad_tracking_audio:audio:view:home@4::audio_mob"));
            assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

            app.pause();
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> tracked("ad_tracking_audio:audio:pause:home@4:AppInBackground:audio_mob"));
            assertTrue(tracked("ad_tracking_audio:audio:pause:home@4:AppInBackground:audio_mob"));
            assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
            app.resume();
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> tracked("ad_tracking_audio:audio:resume:home@4::audio_mob"));
            assertTrue(tracked("ad_tracking_audio:audio:resume:home@4::audio_mob"));

            ViewGroup banner = app.get().findViewById(R.id.evtavio_ad_rectangle);
            banner.getChildAt(0).performClick();
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> shadowOf(app.get()).peekNextStartedActivity() != null);
            Intent page = shadowOf(app.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            String id = page.getData().getPathSegments().get(3);
            assertEquals("redirect_token=" + EvtavioHandler.ads.get(id).getString("token"), page.getData().getQuery());
            await(() -> events(id).contains("clickthrough"));
            assertTrue(EvtavioHandler.ads.get(id).getJSONArray("events").toString().contains("clickthrough"));

            gate.open = true;
            AudioAdHandler.forceCloseAdNative();
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> tracked("ad_tracking_audio:audio:stopped:home@4::audio_mob"));
            assertTrue(tracked("ad_tracking_audio:audio:stopped:home@4::audio_mob"));

            // The user turns the sound down under an ad paused in the background: a skippable ad is skipped.
            await(AudioAdHandlerTest::evtaVioAvailable);
            gate.open = false;
            AudioAdHandler.showAdNative("home", 5, 0);
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> tracked("ad_tracking_audio:audio:view:home@5::audio_mob"));
            app.pause();
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            app.get().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
            shadowOf(Looper.getMainLooper()).idle();
            gate.open = true;
            StartApp.settle(Duration.ofSeconds(1));
            await(() -> tracked("ad_tracking_audio:audio:skipped:home@5::audio_mob"));
            assertTrue(tracked("ad_tracking_audio:audio:skipped:home@5::audio_mob"));
            app.resume();
        } finally {
            gate.open = true;
            ShadowAudioTrack.removeAudioDataListener(gate);
        }
    }

    @Test
    public void job4_volumeAndCpmPickTheNetwork() throws Exception {
        // EvtaVio's eCPM 2.0 is below the historic 1.0 times 3: Oblatec shows, and Dart hears its impression.
        start("3");
        int dart = StartApp.dartMessages().size();
        AudioAdHandler.showAdNative("home", 6, 0);
        StartApp.settle(Duration.ofSeconds(1));
        assertTrue(tracked("ad_tracking_audio:audio:show_audio_cpm:true@true:66:oblatec@audio_mob:3.0@2.0"));
        assertTrue(tracked("ad_tracking_audio:audio:view_request:home@6::oblatec"));
        assertFalse(tracked("view_request:home@6::audio_mob"));
        assertTrue(Dart.messagesFrom(dart).stream().anyMatch(m -> m.toString()
                .contains("\"action\":\"onImpressionReceived\"") && m.toString().contains("oblatec")));
        AudioAdHandler.forceCloseAdNative();

        // At 1.5 times, EvtaVio's eCPM wins; but with the sound at 13 %, under the limit, only Oblatec may show.
        audioDart("methodName", "updateMediationStatus", "sdkInitSwitch", "1_1_0", "soundCheckLimit", "20", "cpmMultiplier", "1.5", "destroyCount", "5");
        StartApp.settle(Duration.ofSeconds(1));
        volume(2);
        AudioAdHandler.showAdNative("home", 7, 0);
        StartApp.settle(Duration.ofSeconds(1));
        assertTrue(tracked("ad_tracking_audio:audio:view_request:home@7::oblatec"));
        AudioAdHandler.forceCloseAdNative();
        StartApp.settle(Duration.ofSeconds(1));

        volume(10);
        AudioAdHandler.showAdNative("home", 8, 0);
        StartApp.settle(Duration.ofSeconds(1));
        assertTrue(tracked("ad_tracking_audio:audio:view_request:home@8::audio_mob"));
    }

    /**
     * EvtaVio's Kotlin layer starts once a process, on the activity that the ads SDK's start saw, so this job has a
     * sandbox of its own (the extra instrumented package only sets it apart).
     */
    @Test
    @Config(instrumentedPackages = "in.mellavo.admon.audio.evtaVioAds")
    public void job5_cachedEvtaVioUnitShowsThroughTheMultiMediationDecisionMaker() throws Exception {
        cachedEvtaVioUnitStartsAnAdOn(() -> AudioAdHandler.showAdNative("home", 9, 0));
    }

    /**
     * Audio caching on: Dart's status starts EvtaVio's Kotlin layer, whose cached unit the decision maker shows when
     * the given show call comes.
     */
    private void cachedEvtaVioUnitStartsAnAdOn(Runnable show) throws Exception {
        jsFrom = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
        app = StartApp.launch();
        Util.initJSComplete();
        volume(10);
        useGame(Map.of("getEvtaVioApiKey", "test-evtavio-key", "getIsAudioAdsCachingFeatureEnabled", true,
                "getRuntimeData:admon_audio_ads_caching", "AMSK1_1.0_0:0_0:0"));
        try {
            mediationDart("grantAllConsents");
            audioDart("methodName", "updateOblatecAdsEligibilityNative", "isEligible", "true", "uiVariant", "0");
            audioDart("methodName", "sendNoMediationStatus");
            await(() -> tracked(":load:AMSK1:"));
            List<String> before = startedAds();
            show.run();
            await(() -> startedAds().size() > before.size());
        } finally {
            useGame(null);
        }
    }

    /**
     * Dart turns mediation on without the networks' switches: the user's eligibility still reaches Oblatec, and the
     * public update does not throw. The job has a sandbox of its own, so no earlier job has left switches behind.
     */
    @Test
    @Config(instrumentedPackages = "in.mellavo.admon.src.audio.model")
    public void job6_mediationStatusWithoutSwitchesStillStartsOblatec() throws Exception {
        launchEligible();
        audioDart("methodName", "updateMediationStatus", "soundCheckLimit", "20", "cpmMultiplier", "1.5", "destroyCount", "5");
        AudioAdHandler.getAudioAdHandler().updateAdsEligibility();
        await(AudioAdHandlerTest::oblatecAvailable);
    }

    /** With audio caching on, a show from Dart without a UI switch keeps the stored variant and shows the cached unit. */
    @Test
    @Config(instrumentedPackages = "in.mellavo.admon.audio.oblatec")
    public void job7_cachedShowWithoutUiSwitchStillShows() throws Exception {
        cachedEvtaVioUnitStartsAnAdOn(() -> audioDart("methodName", "showAd", "screenName", "home", "puzzleNum", "10"));
    }
}
