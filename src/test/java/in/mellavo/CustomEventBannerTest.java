/*
 * Tests the two custom banner events through CustomEventBannerLoader.requestBanner. Each request
 * adds a child, built on the launched AppActivity, to the game's frame layout from
 * AdsGameSpecific, and then idles the main looper so the load callbacks run. Heard records the
 * callbacks in the order they arrive. A good server parameter yields a loaded AdView with no
 * parent, and clicks on it are passed on. An empty parameter fails with code 0.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerLoader;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomEventBannerTest {
    private AppActivity activity;

    /** What mediation heard from a custom event. */
    private static class Heard implements CustomEventBannerListener {
        /**
         * Kept in arrival order so the tests can compare whole lists.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The last view handed to onAdLoaded.
         */
        View view;

        @Override
        public void onAdLoaded(View view) {
            this.view = view;
            events.add("loaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            events.add("failed " + errorCode);
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }
    }

    /** The start hands the activity to the custom events. */
    @Before
    public void launch() throws Exception {
        activity = StartApp.launch().get();
    }

    /** Has the AdMob stand-in load the named custom event with the server parameter, as a mediation line does. */
    private Heard request(Class<?> customEvent, String serverParameter) throws Exception {
        Heard heard = new Heard();
        FrameLayout frame = AdsGameSpecific.getFrameLayout();
        // The count taken before the request gives the index of the child it adds.
        int children = frame.getChildCount();
        CustomEventBannerLoader.requestBanner(frame.getContext(), customEvent.getName(), serverParameter, AdSize.SMART_BANNER, heard);
        assertEquals(children + 1, frame.getChildCount());
        assertSame(activity, frame.getChildAt(children).getContext());
        // The load callbacks are posted to the main looper, so they run here before the listener
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void bannersLoadInTheGameLayoutAndReachMediation() throws Exception {
        Heard admob = request(AdmobCustomEvent.class, "ca-app-pub-0000/1111");
        assertEquals(List.of("loaded"), admob.events);
        assertTrue(admob.view instanceof com.google.android.gms.ads.AdView);
        // The banner reaches mediation detached, since a view that already has a parent cannot be
        // added to another layout.
        assertNull(admob.view.getParent());

        Heard facebook = request(FacebookCustomEvent.class, "1234_5678");
        assertTrue(facebook.view instanceof com.facebook.ads.AdView);
        assertNull(facebook.view.getParent());
        // A click on the banner reaches the listener as onAdClicked, after the load event.
        facebook.view.performClick();
        assertEquals(List.of("loaded", "clicked"), facebook.events);
    }

    @Test
    public void failuresReachMediationAsCodeZero() throws Exception {
        // Both events turn an empty server parameter into a failure with code 0.
        assertEquals(List.of("failed 0"), request(AdmobCustomEvent.class, "").events);
        assertEquals(List.of("failed 0"), request(FacebookCustomEvent.class, "").events);
    }
}
