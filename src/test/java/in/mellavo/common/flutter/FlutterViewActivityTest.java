/*
 * Opens FlutterViewActivity as a Dart message that asks for a screen does, then follows its
 * lifecycle. On setup the pending-start flag clears and the moving-to-Flutter flag sets. A banner
 * sits as the content view's last child, and its visibility follows showOrHideFlutterBanner.
 * Stopping clears the moving flag. After the mark, the main engine's messages are the open message
 * followed by one psUtil message per lifecycle step.
 */
package in.mellavo.common.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;

import org.cocos2dx.javascript.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlutterViewActivityTest {

    @Test
    public void screenOpensWithItsParamsReportsItsLifecycleAndShowsTheBanner() throws Exception {
        StartApp.launch();
        Dart.call("mediation", Dart.args("a", "initMediationSdkDefault"));
        int from = StartApp.dartMessages().size();
        FlutterBridge.sendDataToFlutterModule("{\"route\":\"Boggle\",\"action\":\"open\"}", true, false, true);
        assertTrue(FlutterBaseActivity.getIsFlutterActivityStartPending());

        // setup runs create, start and resume, which produce the onStart and onResume messages
        // checked at the end.
        ActivityController<FlutterViewActivity> screen = Robolectric.buildActivity(FlutterViewActivity.class).setup();
        assertFalse(FlutterBaseActivity.getIsFlutterActivityStartPending());
        assertTrue(FlutterBaseActivity.getIsMovingToFlutter());
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // The banner is taken as the last child added to the content view.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof MaxAdView);

        Dart.call("showOrHideFlutterBanner", Dart.args("showBanner", false));
        // The visibility is read after settling for 100 ms, not straight after the call.
        StartApp.settle(Duration.ofMillis(100));
        assertEquals(View.GONE, banner.getVisibility());
        Dart.call("showOrHideFlutterBanner", Dart.args("showBanner", true));
        StartApp.settle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Pause and stop add the onPause and onStop messages and clear the moving flag.
        screen.pause().stop();
        assertFalse(FlutterBaseActivity.getIsMovingToFlutter());
        assertEquals(List.of("{\"route\":\"Boggle\",\"action\":\"open\"}",
                "{\"route\":\"psUtil\",\"action\":\"onStart\",\"appActive\":true}",
                "{\"route\":\"psUtil\",\"action\":\"onResume\",\"appActive\":true}",
                "{\"route\":\"psUtil\",\"action\":\"onPause\",\"appActive\":true}",
                "{\"route\":\"psUtil\",\"action\":\"onStop\",\"appActive\":true}"), Dart.messagesFrom(from));
    }
}
