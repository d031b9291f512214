package in.crossy.daily_crossword;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * On-screen keyboard of the puzzle screen: the letters A to Z and an erase key. A letter goes into
 * the cursor cell through MainActivity.changeText and moves the cursor to the next cell of the
 * word; erase clears the cell and moves back one. Every key is also sent to the hidden text field
 * whose input connection MainActivity hands over.
 */
public class MyKeyboard extends LinearLayout implements View.OnClickListener {
    private static final String[] ROWS = {"QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
    private InputConnection inputConnection;

    public MyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int r = 0; r < ROWS.length; r++) {
            LinearLayout row = new LinearLayout(context);
            for (char letter : ROWS[r].toCharArray()) {
                addKey(row, String.valueOf(letter));
            }
            if (r == ROWS.length - 1) {
                addKey(row, ""); // the erase key
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private void addKey(LinearLayout row, String letter) {
        Button key = new Button(getContext());
        key.setText(letter.isEmpty() ? getContext().getString(R.string.crossword_erase) : letter);
        key.setTag(letter);
        key.setMinWidth(0);
        key.setMinHeight(0);
        key.setPadding(0, 0, 0, 0);
        key.setOnClickListener(this);
        row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, letter.isEmpty() ? 2 : 1));
    }

    public void setInputConnection(InputConnection ic) {
        inputConnection = ic;
    }

    @Override
    public void onClick(View v) {
        String letter = (String) v.getTag();
        if (inputConnection != null) {
            if (letter.isEmpty()) {
                inputConnection.deleteSurroundingText(1, 0);
            } else {
                inputConnection.commitText(letter, 1);
            }
        }
        MainActivity.changeText(letter);

        // The next cell of the word is one to the right across, one row down down; erase goes back.
        int n = MainActivity.gridColoums;
        int step = (MainActivity.across == 1 ? 1 : n) * (letter.isEmpty() ? -1 : 1);
        int next = MainActivity.gridPosition + step;
        boolean inWord = next >= 0 && next < MainActivity.dimesions
                && (MainActivity.across == 0 || next / n == MainActivity.gridPosition / n)
                && MainActivity.grid[next / n][next % n] != '.';
        if (inWord) {
            MainActivity.setSelectedGrid(next);
        }
        if (!letter.isEmpty()) {
            try {
                MainActivity.get().checkPuzzleSolved();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
