/*
 * Opens the TV pack from Home and checks its list of puzzles. Choosing the second row starts
 * MainActivity on that puzzle, and BACK from the puzzle returns to the pack screen.
 */
package in.crossy.daily_crossword;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class packInfoActivityTest {
    @Test
    public void packListsItsPuzzlesAndOpensTheOneChosen() {
        HomeActivity home = HomeActivityTest.startHome();
        home.findViewById(R.id.tv).performClick();
        packInfoActivity pack = Robolectric.buildActivity(packInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The pack screen uses a ListView as its content, so the list is the first child of the
        // content frame.
        ListView list = (ListView) ((ViewGroup) pack.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Puzzle 2", list.getAdapter().getItem(1));

        // Position 1 is the second row, "Puzzle 2". Its id is the TV pack's type, 000005, followed
        // by 02.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(pack).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("00000502", MainActivity.puzzleToShow);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, play).setup().get();
        assertEquals("Wild animal that howls", MainActivity.clueText.getText().toString().trim());
        HomeActivityTest.click(main, "BACK");
        // Opened from a pack, BACK leads to the pack screen, where MainActivityTest sees it lead
        // to Home.
        assertEquals(packInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
