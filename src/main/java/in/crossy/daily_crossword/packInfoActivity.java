/*
 * Builds the pack's puzzle list from the asset JSON, sorts it and labels each row with its number
 * in the pack; a tap passes the id to MainActivity through its statics and starts it. puzzleType
 * must be set before this screen is created.
 */
package in.crossy.daily_crossword;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Pack screen. A puzzle id is its pack id (puzzleType, such as "000005") followed by the puzzle's
 * number in the pack, so "00000502" is the second puzzle of pack "000005". Lists the pack's
 * puzzles from puzzles.json and opens MainActivity on the one chosen.
 */
public class packInfoActivity extends AppCompatActivity {
    /**
     * Static, so the caller sets it before starting the activity; onCreate uses it both to filter
     * ids and to strip them.
     */
    public static String puzzleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> ids = new ArrayList<String>();
        // A missing or malformed asset is logged and leaves the list empty, so the screen shows no
        // puzzles.
        try {
            Iterator<String> keys = new JSONObject(MainActivity.loadJSONFromAsset(this)).keys();
            while (keys.hasNext()) {
                String id = keys.next();
                if (id.startsWith(puzzleType)) {
                    ids.add(id);
                }
            }
        } catch (Exception e) {
            Log.i("DTC", "pack puzzles not read");
            e.printStackTrace();
        }
        // Ids of one pack share their prefix, so string order is puzzle order while the numbers
        // have equal width: 00000502 sorts before 00000510.
        Collections.sort(ids);

        ArrayList<String> names = new ArrayList<String>();
        for (String id : ids) {
            // With pack "000005", "00000502" leaves "02", which parses to 2; a rest that is not a
            // number throws NumberFormatException.
            names.add(getString(R.string.crossword_puzzle, Integer.parseInt(id.substring(puzzleType.length()))));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // names was built from ids in the same order, so the tapped row's position picks
                // its id.
                MainActivity.puzzleToShow = ids.get(position);
                MainActivity.gridPosition = -1;
                startActivity(new Intent(packInfoActivity.this, MainActivity.class));
            }
        });
        setContentView(list);
    }
}
