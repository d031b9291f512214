/*
 * Robolectric tests that play puzzles in MainActivity through its static state. That state is the
 * puzzle id puzzleToShow, the cursor cell gridPosition, the cell views textv, the clue and timer
 * views, and gridNumbers. The open helper clears or keeps the puzzle's saved progress, which lives
 * in static maps on HomeActivity, and then builds the activity. The type, tap and cells helpers
 * then act on the last opened activity in `main`. Cells are numbered 0 to 15, row by row, on a 4x4
 * grid. The tests cover cursor movement, clue order, hints, the almost-there and solved popups,
 * the timer, and restoring progress.
 */
package in.crossy.daily_crossword;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Puzzle 00001401 reads, row by row: .DUG CAPE ATOM RAN. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each open call and read by every other helper, which is why it is static like them.
     */
    static MainActivity main;

    /** Opens the puzzle as Home and the pack screen do; fresh drops the progress kept for it. */
    static ActivityController<MainActivity> open(String id, boolean fresh) {
        if (fresh) {
            // These eight maps hold a puzzle's saved progress, keyed by puzzle id, so removing the
            // id from each one makes the puzzle start fresh.
            for (HashMap<String, ?> kept : List.of(HomeActivity.textStored, HomeActivity.fixedTiles, HomeActivity.seeWrong, HomeActivity.puzzleState,
                    HomeActivity.puzzleTime, HomeActivity.lettersFilledInWords, HomeActivity.totalLetters, HomeActivity.almostThereShown)) {
                kept.remove(id);
            }
        }
        MainActivity.puzzleToShow = id;
        // -1 clears any cursor left by an earlier activity, so the activity picks the start cell
        // itself, for example cell 1 in 00001401, where cell 0 is black.
        MainActivity.gridPosition = -1;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main = controller.get();
        return controller;
    }

    /** Taps keys on the on-screen keyboard; '-' is the erase key. */
    static void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Each key is found by its tag: the letter itself, or the empty string for erase.
            main.findViewById(R.id.keyboard).findViewWithTag(key == '-' ? "" : String.valueOf(key)).performClick();
        }
    }

    static void tap(int cell) {
        GridView grid = main.findViewById(R.id.gridview);
        // The position is the cell index, and no view is passed because the click handler is
        // reached through the position.
        grid.performItemClick(null, cell, 0);
    }

    /** The letters in the cells, row by row, '_' for an empty one. */
    static String cells() {
        StringBuilder s = new StringBuilder();
        for (TextView cell : MainActivity.textv) {
            // Black cells have no text, so they show as '_' too: after DUG the grid reads
            // "_DUG____________".
            s.append(cell.getText().length() == 0 ? "_" : cell.getText());
        }
        return s.toString();
    }

    static String clue() {
        return MainActivity.clueText.getText().toString().trim();
    }

    static int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void playingFillsTheGridMovesAlongCluesAndSolves() {
        open("00001401", true);
        // Cell 0 is black, so the cursor starts on cell 1, the first cell of 1 across.
        assertEquals(1, MainActivity.gridPosition);
        assertEquals("Made a hole with a spade", clue());
        type("DUG");
        assertEquals("_DUG____________", cells());
        // After G fills cell 3, the last cell of the word, the cursor stays there.
        assertEquals(3, MainActivity.gridPosition);
        main.findViewById(R.id.nextClue).performClick();
        assertEquals(4, MainActivity.gridPosition);
        assertEquals("Superhero's flowing garment", clue());
        type("CAPE");
        // Cell 9 is in 5 across (ATOM) and 1 down (DATA). The first tap keeps the across
        // direction, and tapping the same cell again switches to the down word.
        tap(9);
        assertEquals("Smallest particle of an element", clue());
        tap(9);
        assertEquals("Facts and figures", clue());
        // Tapping the clue bar switches direction back to the across word.
        main.findViewById(R.id.clue).performClick();
        assertEquals("Smallest particle of an element", clue());
        tap(8);
        type("ATOM");
        tap(12);
        type("RAN");
        // The last letter completes the grid, which shows the solved popup and stores state 2 for
        // the puzzle.
        assertEquals(View.VISIBLE, visibility(R.id.had_fun_popup));
        assertEquals(2, (int) HomeActivity.puzzleState.get("00001401"));
    }

    @Test
    public void gridAndClueNumbersFollowTheBlackCells() {
        // 00000601 reads LAB. ORAL WERE .ANT
        open("00000601", true);
        // gridNumbers holds [down, across] for each cell, with null on black cells. Cell 7, for
        // example, is in 4 across and 5 down.
        StringBuilder across = new StringBuilder(), down = new StringBuilder();
        for (Integer[] numbers : MainActivity.gridNumbers) {
            across.append(numbers[1] == null ? "." : numbers[1]);
            down.append(numbers[0] == null ? "." : numbers[0]);
        }
        // A word's number is the one given to its first cell in reading order: 1 at cell 0, 4 at
        // 4, 6 at 8 and 7 at 13.
        assertEquals("111.44446666.777", across.toString());
        assertEquals("123.12351235.235", down.toString());
        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(16, grid.getAdapter().getCount());
        assertEquals(R.drawable.black_square, shadowOf(((ImageView) grid.getAdapter().getView(3, null, grid)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.white_square, shadowOf(((ImageView) grid.getAdapter().getView(7, null, grid)).getDrawable()).getCreatedFromResId());
        // Cell 7 gives ORAL, "Spoken", then on a second tap LET, "Allow".
        tap(7);
        assertEquals("Spoken", clue());
        tap(7);
        assertEquals("Allow", clue());
        // The direction stays down after the last tap, so cell 13 gives its column's word, AREA.
        tap(13);
        assertEquals("Region", clue());
    }

    @Test
    public void keysMoveTheCursorAlongTheWordOnly() {
        open("00000601", true);
        assertEquals(0, MainActivity.gridPosition);
        type("LAB");
        assertEquals(2, MainActivity.gridPosition); // the black cell after the word stops it
        // Erase clears the cursor cell (the B in cell 2) and steps back one cell.
        type("-");
        assertEquals("LA______________", cells());
        assertEquals(1, MainActivity.gridPosition);
        tap(4);
        type("ORAL");
        assertEquals(7, MainActivity.gridPosition); // not on to the next row
        // A second tap on cell 7 switches to the down word LET in cells 7, 11 and 15. Typing over
        // cell 7 replaces its L with the same letter.
        tap(7);
        type("LET");
        assertEquals("LA__ORAL___E___T", cells());
        assertEquals(15, MainActivity.gridPosition);
        // Each erase clears a cell and steps back up the column: 15 and then 11 are emptied. Cell
        // 7 keeps its L and the cursor ends there.
        type("--");
        assertEquals(7, MainActivity.gridPosition);
        assertEquals("LA__ORAL________", cells());
    }

    @Test
    public void nextAndPreviousClueWrapAndSkipFilledWords() {
        open("00001401", true);
        // Clues run 1, 4, 5, 6 across and then 1, 2, 3, 4 down, so previous from the first clue
        // wraps to the last one, 4 down at cell 4.
        main.findViewById(R.id.prevClue).performClick();
        assertEquals("Vehicle with four wheels", clue());
        assertEquals(4, MainActivity.gridPosition);
        // Next from the last clue wraps back to 1 across.
        main.findViewById(R.id.nextClue).performClick();
        assertEquals("Made a hole with a spade", clue());
        tap(4);
        type("CA");
        tap(1);
        main.findViewById(R.id.nextClue).performClick();
        assertEquals(6, MainActivity.gridPosition); // the first empty cell of 4 across
        type("PE");
        tap(1);
        main.findViewById(R.id.nextClue).performClick();
        assertEquals(8, MainActivity.gridPosition); // 4 across is full
        // Previous skips the full 4 across as well, landing on 1 across, which is still empty.
        main.findViewById(R.id.prevClue).performClick();
        assertEquals(1, MainActivity.gridPosition);
    }

    @Test
    public void hintsMarkWrongLettersAndReveal() {
        open("00001401", true);
        // X is wrong at cell 1, where the answer is D, and U is right at cell 2.
        type("XU");
        TextView x = MainActivity.textv[1], u = MainActivity.textv[2];
        assertEquals(Color.BLACK, x.getCurrentTextColor());
        // The first click turns on marking: wrong letters turn red and right ones stay black.
        main.findViewById(R.id.seeWrong).performClick();
        assertEquals(Color.RED, x.getCurrentTextColor());
        assertEquals(Color.BLACK, u.getCurrentTextColor());
        // While marking is on, a new wrong letter (Z where G belongs) is red as soon as it is
        // typed.
        type("Z");
        assertEquals(Color.RED, MainActivity.textv[3].getCurrentTextColor());
        main.findViewById(R.id.seeWrong).performClick();
        assertEquals(Color.BLACK, x.getCurrentTextColor());

        // Show word replaces the letters of the current word with the answer and moves the cursor
        // to the next clue, 4 across at cell 4.
        main.findViewById(R.id.showWord).performClick();
        assertEquals("_DUG____________", cells());
        assertEquals(4, MainActivity.gridPosition);
        tap(1);
        type("Q");
        assertEquals("_DUG____________", cells()); // revealed cells are locked

        main.findViewById(R.id.showLetters).performClick();
        String after = cells();
        // Only the count is pinned, going from 3 filled cells to 8, and the loop checks every
        // filled cell against the answer.
        assertEquals(8, after.replace("_", "").length());
        String answer = ".DUGCAPEATOMRAN.";
        for (int i = 0; i < 16; i++) {
            assertTrue(after.charAt(i) == '_' || after.charAt(i) == answer.charAt(i));
        }
    }

    @Test
    public void aFullWrongGridSaysAlmostThereOnceAndOnlyWithSeeWrongOff() {
        open("00001401", true);
        // Marking is switched on before the grid is filled with one wrong letter in cell 1, and
        // the popup stays hidden.
        main.findViewById(R.id.seeWrong).performClick();
        type("XUG");
        tap(4);
        type("CAPE");
        tap(8);
        type("ATOM");
        tap(12);
        type("RAN");
        assertEquals(View.GONE, visibility(R.id.almostThere));
        // With marking off, replacing the wrong letter with another wrong one shows the
        // almost-there popup, not the solved one.
        main.findViewById(R.id.seeWrong).performClick();
        tap(1);
        type("Y");
        assertEquals(View.VISIBLE, visibility(R.id.almostThere));
        assertEquals(View.GONE, visibility(R.id.had_fun_popup));
        main.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.almostThere));
        // The popup is not shown again for another wrong letter, and the state stays 1, unsolved,
        // until the grid is right.
        tap(1);
        type("Z");
        assertEquals(View.GONE, visibility(R.id.almostThere));
        assertEquals(1, (int) HomeActivity.puzzleState.get("00001401"));
        tap(1);
        type("D");
        assertEquals(View.VISIBLE, visibility(R.id.had_fun_popup));
    }

    @Test
    public void timerCountsOnlyWhileShownAndProgressIsKeptOnReopen() {
        ActivityController<MainActivity> controller = open("00001401", true);
        // Idling the main looper for 65 seconds advances the timer, which shows minutes:seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("1:05", MainActivity.timerText.getText().toString());
        type("DUG");
        // Pausing stores the 65 seconds in puzzleTime and stops the count, so the 30 paused
        // seconds are not added.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(65, (int) HomeActivity.puzzleTime.get("00001401"));
        controller.resume();
        HomeActivityTest.click(main, "BACK");
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // Reopening without fresh keeps the saved letters and time, and the cursor returns to cell
        // 1.
        open("00001401", false);
        assertEquals("_DUG____________", cells());
        assertEquals(1, MainActivity.gridPosition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The timer goes on from the saved 65 seconds, so one more second shows 1:06.
        assertEquals("1:06", MainActivity.timerText.getText().toString());
    }
}
