/*
 * Tests the OpenRTB native adapter plug-in against the local server. Before each test the plug-in
 * is registered. Each test builds native-ad JSON whose trackers and images point at that server
 * and turns it into an ad through NativeAd.load. The tests cover the loaded texts and image size,
 * the impression and click trackers, the browser launch on a click, the order of work on the
 * controller's handler thread, a failed image with and without the required flag, and which
 * content gets an adapter at all. Tracker hits are read back from LocalServer.requests by their
 * line prefix.
 */
package com.pelvatix.ads.nativeopenrtbnativeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.widget.TextView;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Plugin;
import com.pelvatix.ads.nativeplacement.NativeAd;
import com.pelvatix.ads.nativeplacement.NativeAdAdapter;
import com.pelvatix.ads.nativeplacement.NativeComponentBundle;
import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NativeOpenRTBNativeAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String server;

    @Before
    public void registerPlugin() throws Exception {
        // start returns the server's base URL, which content puts in front of every tracker and
        // image path.
        server = LocalServer.start();
        Plugin.register(new NativeOpenRTBNativeAdapterPlugin(app));
    }

    /** An OpenRTB native ad as an ad server sends it; its trackers and main image are on the local server, named by tag. */
    private String content(String tag, String mainImage, int mainImageRequired) {
        // The JSON is written in the lenient form, with unquoted keys and single quotes. Read as
        // the first test reads them, the four assets are the title, the body, the call to action
        // and the main image. Only the image path and its required flag vary between tests.
        return "{native:{ver:'1.1',link:{url:'https://advertiser.example/" + tag + "',clicktrackers:['" + server + "/click/" + tag + "']},"
                + "imptrackers:['" + server + "/imp/" + tag + "/a','" + server + "/imp/" + tag + "/b'],assets:["
                + "{id:100100100,required:1,title:{text:'Crossword Pro'}},{id:100101100,data:{value:'A puzzle a day'}},"
                + "{id:100104100,data:{value:'Install'}},"
                + "{id:100103100,required:" + mainImageRequired + ",img:{url:'" + server + mainImage + "',w:300}}]}}";
    }

    /** The native ad that the SDK stand-in makes of the content through the registered plug-in. */
    private static NativeAd load(String content) {
        return NativeAd.load(new AdContent(content, new HashMap<>()));
    }

    private static ErrorInfo loadComponents(NativeAdAdapter adapter) throws Exception {
        // The callback receives null when the load succeeds. The one-minute bound on get makes a
        // callback that never comes fail the test instead of hanging it.
        CompletableFuture<ErrorInfo> done = new CompletableFuture<>();
        adapter.loadComponents(5000, done::complete);
        return done.get(1, TimeUnit.MINUTES);
    }

    /** The requests the server got whose line starts with prefix, once count of them came (or a minute passed). */
    private static List<String> requests(String prefix, int count) throws InterruptedException {
        // Polls every 100 ms for up to 600 rounds, about a minute. It copies the matching lines
        // while holding the list's lock, because the server adds to that list from its own
        // threads. A count of 0 returns at once with whatever has arrived so far.
        for (int i = 0; ; i++) {
            List<String> got;
            synchronized (LocalServer.requests) {
                got = LocalServer.requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
            }
            if (got.size() >= count || i == 600) return got;
            Thread.sleep(100);
        }
    }

    /** The handler thread of the newest native controller. */
    private static HandlerThread newestControllerThread() {
        // Java hands out thread ids in increasing order, so the highest id among threads named
        // after the controller class is the one created last. If no such thread exists,
        // orElseThrow fails the test.
        return (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(OpenRTBNativeController.class.getName()))
                .max(Comparator.comparingLong(Thread::getId)).orElseThrow();
    }

    @Test
    public void loadsShowsAndTracksANativeAd() throws Exception {
        NativeAd ad = load(content("job", "/images/120x80/3366cc.png", 1));
        NativeAdAdapter adapter = ad.adapter;
        assertNull(loadComponents(adapter));

        TextView title = adapter.getText(ad, app, "title");
        assertEquals("Crossword Pro", title.getText().toString());
        assertEquals("A puzzle a day", adapter.getText(ad, app, "body").getText().toString());
        assertEquals("Install", adapter.getText(ad, app, "callToAction").getText().toString());
        VASDisplayMediaView image = adapter.getDisplayMedia(ad, app, "mainImage");
        // The width 300 is the asset's w. The content gives no h, so the height of 80 does not
        // come from the asset.
        assertEquals(300, image.getLayoutParams().width);
        assertEquals(80, image.getLayoutParams().height);

        adapter.fireImpression();
        // The list is compared in arrival order, so the two impression trackers must be hit in the
        // order they are listed.
        assertEquals(List.of("GET /imp/job/a", "GET /imp/job/b"), requests("GET /imp/job/", 2));

        List<String> heard = new ArrayList<>();
        adapter.setListener(new NativeAdAdapter.NativeAdAdapterListener() {
            @Override
            public void onAdLeftApplication() {
                heard.add("left application");
            }

            @Override
            public void onClicked(NativeComponentBundle bundle) {
                heard.add("clicked");
            }
        });
        // A resolvable browser is registered for the ad's link, so the click's VIEW intent finds
        // an activity and Robolectric records it as started.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://advertiser.example/job"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        // Clicking the title fires the click tracker and opens the link. It sends no further
        // impression, since the count is still 2. The listener hears that the app was left before
        // it hears the click.
        title.performClick();
        assertEquals(List.of("GET /click/job"), requests("GET /click/job", 1));
        assertEquals(2, requests("GET /imp/job/", 0).size());
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(List.of("left application", "clicked"), heard);
        adapter.release();
    }

    @Test
    public void trackersQueuedBehindTheEndOfALoadStillFireAndReleaseEndsTheThread() throws Exception {
        NativeAdAdapter adapter = load(content("queue", "/images/10x10/ffffff.png", 1)).adapter;
        HandlerThread thread = newestControllerThread();
        ShadowLooper looper = shadowOf(thread.getLooper());
        ShadowPausedMessageQueue queue = Shadow.extract(thread.getLooper().getQueue());
        List<ErrorInfo> completed = new ArrayList<>();

        // a load that completes: the impression is queued behind its completion
        looper.pause();
        // A timeout of 0 is passed. On the paused looper, the first task runs by hand; the test
        // then waits until four more messages sit on the queue and runs exactly those four. That
        // leaves the impression, posted next, queued behind the load's remaining work.
        adapter.loadComponents(0, completed::add);
        looper.runOneTask();
        // The load posts its messages from other threads, so the test polls, up to 600 times at
        // 100 ms each, instead of counting on them being there.
        for (int i = 0; i < 600 && queue.internalGetSize() < 4; i++) {
            Thread.sleep(100);
        }
        for (int asset = 0; asset < 4; asset++) {
            looper.runOneTask();
        }
        adapter.fireImpression();
        looper.unPause();
        assertEquals(2, requests("GET /imp/queue/", 2).size());
        assertEquals(1, completed.size());
        assertNull(completed.get(0));

        // a load that is aborted: the impression is queued behind the abort
        looper.pause();
        // The abort comes before the looper runs anything, yet the impression still fires,
        // bringing the total to four hits. The completed list still holds one entry at the end, so
        // the aborted load never called its callback.
        adapter.loadComponents(0, completed::add);
        adapter.abortLoadComponents();
        adapter.fireImpression();
        looper.unPause();
        assertEquals(4, requests("GET /imp/queue/", 4).size());

        adapter.release();
        // The join is bounded at five seconds. A thread still alive after that means release did
        // not end the controller's handler thread.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(1, completed.size());
    }

    @Test
    public void aFailedImageFailsTheLoadOnlyWhenRequired() throws Exception {
        // The test expects the image at this path to fail to load. Because the image is required,
        // the whole load fails with the controller's asset-loading error code.
        NativeAdAdapter required = load(content("required", "/images/none.png", 1)).adapter;
        assertTrue(loadComponents(required).toString().contains("code=" + OpenRTBNativeController.ERROR_LOADING_ASSET));
        required.release();

        // With the same image marked optional, the load succeeds with no error. The title is
        // loaded, but the main image is not, and its display media is null.
        NativeAd ad = load(content("optional", "/images/none.png", 0));
        assertNull(loadComponents(ad.adapter));
        assertTrue(ad.adapter.isComponentLoaded("title"));
        assertFalse(ad.adapter.isComponentLoaded("mainImage"));
        assertNull(ad.adapter.getDisplayMedia(ad, app, "mainImage"));
        ad.adapter.release();
    }

    @Test
    public void onlySupportedNativeContentGetsTheAdapter() {
        // load returns null when the registered plug-in does not take the content. That is the
        // case here for version '2' and for content without a link.
        assertNull(load(content("v2", "/images/1x1/000000.png", 1).replace("'1.1'", "'2'")));
        assertNull(load("{native:{ver:'1.1',assets:[{id:100100100,title:{text:'No link'}}]}}"));
    }
}
