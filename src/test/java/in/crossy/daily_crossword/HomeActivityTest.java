/*
 * Robolectric tests that open HomeActivity the way the system opens a link to the site, then check
 * what it shows and what its taps start. A puzzle's progress is kept in the static
 * HomeActivity.puzzleState, and it decides whether Home shows the Play button or the stars. Play
 * and the pack buttons pass their choice through static fields on MainActivity and
 * packInfoActivity, so the tests read those fields rather than intent extras. The settings overlay
 * leads to the privacy page, the store page and the Flutter help centre, and back closes the
 * overlay. The startHome and click helpers are also used by the other daily_crossword test
 * classes.
 */
package in.crossy.daily_crossword;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import org.cocos2dx.javascript.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import in.mellavo.common.flutter.Dart;
import in.mellavo.common.flutter.FlutterBaseActivity;
import in.mellavo.common.flutter.FlutterViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** Opens the Home screen as the OS does for a link to the studio's site: the manifest's app-link filter resolves it. */
    static HomeActivity startHome() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/")).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY resolves the way a plain startActivity would. If no filter matches,
        // the call returns null and the test fails here with a NullPointerException before the
        // asserts run.
        ActivityInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(HomeActivity.class.getName(), resolved.name);
        assertTrue(resolved.exported);
        // setClassName makes the intent explicit, so Robolectric builds the activity the resolver
        // chose, while the VIEW action and the data stay on the intent for the activity to read.
        return Robolectric.buildActivity(HomeActivity.class, link.setClassName(resolved.packageName, resolved.name)).setup().get();
    }

    /** Clicks the view showing the given text, as a tap on it does. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the search string, ignoring
        // case, and the first match is the one used. No match makes get(0) throw.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // performClick returns true only when a click listener ran, so a label that shows the text
        // but does nothing fails the assert.
        assertTrue(found.get(0).performClick());
    }

    @Test
    public void homeShowsPlayOrStarsAndOpensThePuzzleAndThePacks() {
        // puzzleState is static and outlives earlier tests, so the entry is dropped to make the
        // puzzle unplayed and get the Play button.
        HomeActivity.puzzleState.remove("00001401");
        HomeActivity home = startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.playBtn).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.starsImg).getVisibility());

        home.findViewById(R.id.playBtn).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("00001401", MainActivity.puzzleToShow);
        // Building MainActivity from the started intent shows the puzzle really loads: its first
        // clue is the one for 1 across.
        Robolectric.buildActivity(MainActivity.class, play).setup();
        assertEquals("Made a hole with a spade", MainActivity.clueText.getText().toString().trim());

        // The two arrays pair up by index: for example R.id.holiday at index 1 must set the type
        // "000009".
        int[] packs = {R.id.tv, R.id.holiday, R.id.classic};
        String[] types = {"000005", "000009", "000006"};
        for (int i = 0; i < packs.length; i++) {
            home.findViewById(packs[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees the activity
            // its own click started.
            assertEquals(packInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertEquals(types[i], packInfoActivity.puzzleType);
        }

        // 2 is the state a solved puzzle reaches in MainActivityTest. Home reads the state when it
        // is created, so a new Home is started to see the stars.
        HomeActivity.puzzleState.put("00001401", 2);
        home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.playBtn).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.starsImg).getVisibility());
    }

    @Test
    public void settingsPrivacyFeedbackAndInstallOpen() throws Exception {
        StartApp.launch();
        HomeActivity home = startHome();
        // The dimming layer and the panel are both checked, once after opening and once after
        // back.
        View layer = home.findViewById(R.id.black_layer), settings = home.findViewById(R.id.settings);
        click(home, "SETTINGS");
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        click(home, "PRIVACY POLICY");
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://studio.example/privacy", privacy.getDataString());
        // the app link is the site's root alone: the privacy page goes to the browser, not back to Home
        assertNull(home.getPackageManager().resolveActivity(privacy, PackageManager.MATCH_DEFAULT_ONLY));

        home.findViewById(R.id.installConstraintLayout).performClick();
        // The install button opens the store page of this package through the market scheme, with
        // a referrer parameter.
        assertEquals("market://details?id=in.crossy.daily_crossword&referrer=ref", shadowOf(home).getNextStartedActivity().getDataString());

        // feedback opens the help centre, a Flutter screen, with the support details
        FlutterBaseActivity.setIsFlutterActivityStartPending(false);
        // The pending flag was cleared just before, so its true value here comes from this click
        // alone.
        click(home, "FEEDBACK");
        assertTrue(FlutterBaseActivity.getIsFlutterActivityStartPending());
        // The count taken before the Flutter screen starts lets the search look only at Dart
        // messages sent after it.
        int before = StartApp.dartMessages().size();
        Robolectric.buildActivity(FlutterViewActivity.class).setup();
        // One second of settled time lets the Flutter screen send its route message.
        StartApp.settle(Duration.ofSeconds(1));
        assertTrue(Dart.messagesFrom(before).toString().contains("\"route\":\"helpCenter\""));

        // With the overlay open, back closes the layer and the panel instead of leaving Home.
        home.onBackPressed();
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(View.GONE, settings.getVisibility());
    }
}
