/*
 * Runs one crossword screen. onResume reads the puzzle named by puzzleToShow from the bundled
 * puzzles.json and sizes a square grid to the screen. It numbers the clue starts and stacks a
 * GridView of tiles, highlight squares, a cursor image and one TextView per cell in one
 * ConstraintLayout. The model and the views live in static fields, so the static button and
 * keyboard handlers work on whatever onResume last built and must run after it. Per-puzzle
 * progress (letters, locked tiles, see-wrong flag, seconds, solved state, counters) lives in
 * HomeActivity's maps, so reopening a puzzle restores it. A Handler tick updates the clock each
 * second while the screen is resumed, and checkPuzzleSolved picks between the almost-there and
 * had-fun popups.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.instantapps.InstantApps;

import in.mellavo.Controller;
import in.mellavo.Track;
import in.mellavo.Util;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Solution letters indexed [row][column]. A '.' marks a black square; any other entry is the
     * answer letter that typed text is compared with.
     */
    public static char[][] grid; // for the grid of the puzzle
    /**
     * Indexed by cell number row * gridColoums + column. [0] holds the number of the down clue
     * through that cell and [1] the across one; both stay null on black squares.
     */
    public static Integer[][] gridNumbers; // for the map of each grid location with the clue numbers
    /**
     * Row [1] holds across clues and row [0] down clues, each indexed by the number taken from the
     * JSON key, so a key must be below dimesions.
     */
    public static String[][] clueList; // for the clue list indexed by the across and down number
    /**
     * Indexed by clue number. [0] is the start cell of that number's down word and [1] of its
     * across word, or null when the number starts no word that way. Index 0 is never filled
     * because numbering starts at 1.
     */
    public static Integer[][] clueMap; // for the position of the first grid for each clue
    public static int across = 1; // 1 for across and 0 for down
    /**
     * -1 means no cell is chosen yet. onResume sets it to the first white cell in reading order,
     * and installPrompt resets it to -1.
     */
    public static int gridPosition = -1; // for the current grid position of cursor
    /**
     * One square per column, enough to cover the longest possible word. setSelectedGrid moves the
     * first few over the selected word and hides the rest.
     */
    public static ImageView[] imageArr; // for showing white lines when word is selected
    public static ImageView gridCurSpot; // for the current position
    /**
     * Side length squared. It bounds cell numbers and also clue numbers, which wrap modulo this
     * value when stepping through clues.
     */
    public static int dimesions; // this holds no of tiles in grid
    public static int gridColoums; // this holds no of tiles in grid row(will be same in coloumn as puzzle in all are square)
    public static int lock; // for course of lock
    public static TextView clueText; // this is the clue text
    /**
     * Chosen in onResume from the screen height and aspect ratio; it sizes the hint buttons and
     * the clue text.
     */
    public static float scale ; // this is scale of device
    /**
     * Left offset in pixels that centres the square puzzle horizontally; every tile X position
     * adds it.
     */
    public static int dist; // this ios for the centering of the puzzle grid
    /**
     * Added to every tile Y position. Like scale, it depends on the screen height band.
     */
    public static int Ymovement; // vertical offset of the puzzle grid

    /*Some Imp variables*/
    public static TextView[] textv; // these are the text's of the puzzle used for settig and gettingtext

    /**
     * Key of the puzzle in puzzles.json and in every HomeActivity per-puzzle map; it must be set
     * before onResume runs.
     */
    public static String puzzleToShow;
    /**
     * Set by setContext from onCreate; get() refuses to hand out mainObj while this is null.
     */
    private static Context context; // context object for the main activity
    /**
     * Lazily built instance returned by get(). It is made with new, not the activity on screen,
     * but checkPuzzleSolved called on it reaches the visible views through the static fields.
     */
    private static MainActivity mainObj = null;

    /**
     * Side of one tile in pixels. It is the puzzle side divided by gridColoums with integer
     * division, so the drawn grid can be a few pixels smaller than the measured space.
     */
    public static float gridWidth; // this holds width of each grid in pixels
    public static Button nextClue, prevClue, seeWrongButton, showWordButton, showLettersButton; // for the buttons

    /**
     * Uptime in milliseconds shifted back by the saved seconds, so uptime minus this value gives
     * the total time spent on the puzzle.
     */
    public static long startTime; // for storing time of start
    public static Timer timer; //for the timer function
    public static TextView timerText; // for the timer text

    public static ConstraintLayout black_layer; // black popup layer
    public static ConstraintLayout hadFunPopup; // had fun popup
    public static ConstraintLayout almostThere; // almostThere popup

    /**
     * 0 means none open, 1 settings, 2 had fun, 3 almost there. onBackPressed closes whichever
     * popup this names.
     */
    public static int popupOpenMain = 0; // if a popup is opened
    public static int showInstallPrompt; // for storing if installopen prompt

    /**
     * Returns one shared instance, created on the first call. It throws until setContext has run,
     * which onCreate does, so the static helpers that call it catch the Exception and only print
     * it.
     */
    public static MainActivity get() throws Exception {
        if (MainActivity.context == null) {
            // the context has to be set before the object can be handed out
            throw new Exception("MainActivity context must be initialized before asking for mainActivity object.");
        }

        if (mainObj == null) {
            mainObj = new MainActivity();
        }

        return mainObj;
    }

    public static void setContext(Context context) {
        MainActivity.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_main);
        // Hands this activity to the helper classes and to get(). This must run before showWord or
        // showLetters, which reach checkPuzzleSolved through get().
        Util.setActivity(MainActivity.this);
        Log.i("DTC", "this is create");
        Track.setContext(MainActivity.this);
        Controller.setContext(MainActivity.this);
        MainActivity.setContext(MainActivity.this);
        Intent intent = getIntent();

        intent.getAction();
        intent.getData();
    }
    @Override
    public void onResume() {
        // Each resume inflates the layout again and rebuilds the model and every added view, so
        // nothing from an earlier pass stays on screen. Saved progress comes back from the
        // HomeActivity maps.
        super.onResume();
        // this if for resume

        MainActivity.this.setContentView(R.layout.activity_main);
        Log.i("DTC", "this is resume");
        ConstraintLayout clueCon = findViewById(R.id.clueConstraint);

        // Screen height picks the band. Above 2500 px or 1800 px, scale is at least 3.5 and the
        // offset is 75 or 55 units. Smaller screens use 3.5 and a 90 dp offset when height/width
        // is under 1.6, and plain density otherwise. Example: a 2960 px screen at density up to
        // 3.5 gives scale 3.5 and Ymovement 262.
        float asp = (float)Util.getDeviceHeight() / (float)Util.getDeviceWidth();
        Log.i("DTC", "this is aspRation "+asp);
        if (Util.getDeviceHeight() > 2500){
            scale = Math.max(3.5f,this.getResources().getDisplayMetrics().density);
            Ymovement = (int)(scale * 75f);
        }
        else if (Util.getDeviceHeight() > 1800){
            scale = Math.max(3.5f,this.getResources().getDisplayMetrics().density);
            Ymovement = (int)(scale * 55f);
        }else{
            if (asp < 1.6){
                scale = 3.5f;
                Ymovement = (int)(this.getResources().getDisplayMetrics().density * 90f);
            }else{
                scale = this.getResources().getDisplayMetrics().density;
                Ymovement = (int)(scale * 55f);
            }
        }
        Log.d("DTC", "this is device dimensions "+Util.getDeviceHeight()+" "+Util.getDeviceWidth()+" "+scale);

        Log.i("DTC", "this is coming here 2");
        Log.i("DTC", "this is coming here 3");
        ConstraintLayout constraintView = findViewById(R.id.constraintView);
        constraintView.setBackgroundColor(Color.BLACK);
        showInstallPrompt = 0; // set flag to 0 not showing anywhere
        black_layer = (ConstraintLayout) findViewById(R.id.black_layer); // black layer
        hadFunPopup = (ConstraintLayout) findViewById(R.id.had_fun_popup); // had fun popup
        almostThere = (ConstraintLayout) findViewById(R.id.almostThere); // almost there popup
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setBackgroundColor(Color.parseColor("#29415B"));
        ImageView banner = new ImageView(this);
        banner.setLayoutParams(
                new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                )
        );
        banner.setImageResource(R.drawable.ad_banner_place_holder);
        banner.setForegroundGravity(Gravity.CENTER);
        banner.setScaleX(0.6f);
        banner.setScaleY(0.6f);
        toolbar.addView(banner);
        gridCurSpot = findViewById(R.id.gridPos); // base spot image
        try {
            // The asset holds one JSON object keyed by puzzle id. Each puzzle supplies g (grid
            // characters), h (side length), and ac and do (across and down clues keyed by number).
            JSONObject obj = new JSONObject(loadJSONFromAsset(this)).getJSONObject(puzzleToShow); // loadins the json

            char[] gridToshow = obj.getString("g").toCharArray(); // loading the grid to show

            gridColoums = obj.getInt("h");
            imageArr = new ImageView[gridColoums];
            dimesions = gridColoums * gridColoums; // dimensions of grid
            int height = gridColoums; // height of grid
            int width = gridColoums; // width of grid
            grid = new char[height][width]; // initialising the grid
            // Both clue tables are sized by cell count, which is enough for any clue number
            // because each number marks a distinct cell.
            gridNumbers = new Integer[dimesions][2];
            clueMap = new Integer[dimesions][2];
            clueList = new String[2][dimesions];

            clueText = (TextView) findViewById(R.id.clue); // for clue text
            clueText.setTextSize(20);
            clueText.setTextColor(Color.WHITE);

            prevClue = (Button) findViewById(R.id.prevClue); // for prevClue button
            nextClue = (Button) findViewById(R.id.nextClue); // for nextClue button


            // Forces the numbering loop below to place the cursor on the first white cell.
            gridPosition = -1; // reset the cursor position
            across = 1; // start with across

            // scale the extra buttons
            ConstraintLayout buttonCon = findViewById(R.id.buttons);
            // The container and the three hint buttons take their layout widths times scale/3. At
            // scale 3 they keep the layout size; at 3.5 a width of 300 becomes 350.
            ViewGroup.LayoutParams buttonConParam = buttonCon.getLayoutParams();
            buttonConParam.width = (int) (buttonConParam.width * scale / 3f);
            buttonCon.setLayoutParams(buttonConParam);

            seeWrongButton = (Button) buttonCon.findViewById(R.id.seeWrong);
            showWordButton = (Button) buttonCon.findViewById(R.id.showWord);
            showLettersButton = (Button) buttonCon.findViewById(R.id.showLetters);

            Button[] allBtns = new Button[]{seeWrongButton,showWordButton,showLettersButton};
            Log.i("DTC", "this i sbuttonheight"+(float)seeWrongButton.getLayoutParams().height);
            for (int i = 0;i < 3;i++){
                ViewGroup.LayoutParams butParam = allBtns[i].getLayoutParams();
                butParam.width = (int) (butParam.width * (scale)) / 3;
                allBtns[i].setLayoutParams(butParam);
            }
            // Text size follows the same factor: 10 * 3.5 / 3 is about 11.7 sp.
            seeWrongButton.setTextSize((10f * scale)/3f);
            showWordButton.setTextSize((10f * scale)/3f);
            showLettersButton.setTextSize((10f * scale)/3f);


            // timer constraint stuff start
            timerText = (TextView) findViewById(R.id.timerText);
            // timer constraint stuff ends

            int lettersRead = 0; // for no of letters in grid to show
            // Only A-Z and '.' count; other characters are skipped. The n-th counted character
            // goes to grid[n % side][n / side], so the string fills each column top to bottom in
            // turn. On a 3x3 grid, characters 0, 1 and 2 fill column 0 and character 3 starts
            // column 1.
            for(int i=0;i<gridToshow.length;i++){
                if((gridToshow[i] >= 'A' && gridToshow[i] <= 'Z') || gridToshow[i]=='.'){
                    grid[lettersRead % gridColoums][lettersRead / gridColoums] = gridToshow[i];
                    lettersRead++;
                }
            }

            // Across texts go into row 1 and down texts into row 0, matching the value of across.
            JSONObject clueListAcross = obj.getJSONObject("ac");
            Iterator<String> keysAcross = clueListAcross.keys();

            while(keysAcross.hasNext()) { // constrcut the clueList 2D

                String key = keysAcross.next();
                String value = clueListAcross.getString(key);
                clueList[1][Integer.parseInt(key)] = value;
            }

            JSONObject clueListDown = obj.getJSONObject("do");
            Iterator<String> keysDown = clueListDown.keys();

            while(keysDown.hasNext()) { // constrcut the clueList 2D

                String key = keysDown.next();
                String value = clueListDown.getString(key);
                clueList[0][Integer.parseInt(key)] = value;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // First visit to this puzzle. Stored text starts as an empty string in every cell, so the
        // overlay TextViews below always have a value to read.
        if(HomeActivity.textStored.get(puzzleToShow) == null){
            // so first time take a text array which is filled with all ""
            String[][] storeThisGrid = new String[gridColoums][gridColoums];
            for(int i=0;i<gridColoums;i++){
                for(int j=0;j<gridColoums;j++){
                    storeThisGrid[i][j] = "";

                }
            }
            HomeActivity.textStored.put(puzzleToShow,storeThisGrid);
        }


        // get these things and get the positions
        float topCon = clueCon.getLayoutParams().height + seeWrongButton.getLayoutParams().height + findViewById(R.id.keyboard).getLayoutParams().height + (float)90 * this.getResources().getDisplayMetrics().density;
        int extraSpace = (int)(Util.getDeviceHeight() - topCon);
        int wP = Util.getDeviceWidth();

        // Example: a width of 1080 and 900 px spare give a 900 px grid and dist 90. With 15
        // columns, gridWidth is 60.
        int puzzlePixelHeightAndWidth = Math.min(wP, extraSpace);
        dist = (int) ((Util.getDeviceWidth() - puzzlePixelHeightAndWidth) / 2);

        gridWidth = puzzlePixelHeightAndWidth / gridColoums;
        gridCurSpot.setLayoutParams(new ConstraintLayout.LayoutParams((int) gridWidth, (int) gridWidth));

        Log.i("DTC", "this is coming here 1");

        // A missing fixedTiles entry marks a first visit. The other per-puzzle values start with
        // it; puzzleState is 1 at the start and 2 once solved.
        if(HomeActivity.fixedTiles.get(puzzleToShow) == null){
            HomeActivity.fixedTiles.put(puzzleToShow, new Integer[gridColoums][gridColoums]);
            HomeActivity.puzzleState.put(puzzleToShow,1);
            HomeActivity.totalLetters.put(puzzleToShow,0);
            HomeActivity.lettersFilledInWords.put(puzzleToShow,0);
            HomeActivity.puzzleTime.put(puzzleToShow,0);
            HomeActivity.almostThereShown.put(puzzleToShow,0);
            for(int i=0;i<gridColoums;i++){
                for(int j=0;j<gridColoums;j++){
                    HomeActivity.fixedTiles.get(puzzleToShow)[i][j] = 0;
                }
            }
        }

        // Example: 125 saved seconds puts startTime 125000 ms back, so the next tick shows 2:06
        // and the clock continues instead of restarting.
        startTime = SystemClock.uptimeMillis() - HomeActivity.puzzleTime.get(puzzleToShow) * 1000;
        // Posted on every resume and removed on every pause, so one tick runs while the puzzle shows.
        handler.postDelayed(runnable, 1000);

        // The highlight squares are created fresh on each resume, start at the top-left, and are
        // moved over the current word later.
        imageArr = new ImageView[gridColoums]; // image array
        for(int i=0;i<gridColoums;i++){
            // initialise
            ImageView newSquare = new ImageView(this);
            newSquare.setX(0 );
            newSquare.setY(Ymovement+0);
            newSquare.setImageResource(R.drawable.blue_square);
            newSquare.setLayoutParams(new LinearLayout.LayoutParams((int)gridWidth,(int)gridWidth));
            newSquare.setAlpha(100);
            constraintView.addView(newSquare);
            imageArr[i] = newSquare;
        }

        // Drawable for each cell: black_square for '.', white_square otherwise.
        gridVals = new Integer[dimesions];

        textv = new TextView[dimesions];
        // textv over
        int clueNo = 1;
        int totalLetters = 0;
        // Walks the cells in reading order. It counts white cells, puts the cursor on the first
        // one, and numbers each white cell that is in the top row, in the left column, or after a
        // black square above or to the left.
        for(int cur=0;cur<dimesions;cur++){
            int x = cur / gridColoums;
            int y = cur % gridColoums;
            if(grid[x][y] == '.'){
                gridVals[cur] = R.drawable.black_square;
            }else{
                totalLetters++;
                // Runs once, for the first white cell. The highlight covers the white cells to its
                // right while they stay in the top row; the leftover squares are hidden.
                if(gridPosition == -1){
                    final ImageView curSpot = findViewById(R.id.gridPos);
                    curSpot.setX(dist + gridWidth * (cur % gridColoums));
                    curSpot.setY(Ymovement + gridWidth * (cur / gridColoums));
                    gridPosition = cur;
                    int z;
                    for(z=0;z < gridColoums;z++){
                        if(cur + z < gridColoums){
                            int x1 = (cur+z) / gridColoums;
                            int y1 = (cur+z) % gridColoums;
                            if(grid[x1][y1] == '.'){
                                break;
                            }
                        }else{
                            break;
                        }
                        imageArr[z].setX(dist + gridWidth * ((cur+z) % gridColoums));
                    }
                    for(;z < gridColoums;z++){
                        imageArr[z].setVisibility(View.GONE);
                    }
                }

                int x1 = cur / gridColoums;
                int y1 = cur % gridColoums;

                // Short-circuiting keeps the [x1 - 1] and [y1 - 1] reads inside the grid. Example:
                // a top row 'AB.' numbers A as 1, starting across and down, and B as 2, starting
                // only down because its left neighbour is white.
                if(x1 == 0 || y1 == 0 || grid[x1 - 1][y1] == '.' || grid[x1][y1 - 1] == '.'){
                    int curNo = clueNo;
                    TextView t = new TextView(this);
                    t.setWidth(100);
                    t.setHeight(50);

                    t.setTextSize(10);
                    t.setX(dist + gridWidth * y1 + 5);
                    t.setY(Ymovement+gridWidth * x1 );

                    t.setText(String.valueOf(clueNo));
                    t.setTextColor(Color.BLACK);
                    constraintView.addView(t);

                    if(x1==0 || grid[x1 - 1][y1] == '.'){
                        clueMap[curNo][0] = cur;
                    }
                    if(y1==0 || grid[x1][y1 - 1] == '.'){
                        clueMap[curNo][1] = cur;
                    }

                    // Stamps this number as the down clue of each cell until the next black square
                    // or the edge. The null check stops at cells already stamped, so when a number
                    // starts only one direction, the other walk ends at once.
                    int z = x1;
                    while(z < gridColoums && grid[z][y1] != '.' && gridNumbers[z * gridColoums + y1][0] == null){
                        gridNumbers[z * gridColoums + y1][0] = curNo;
                        z++;
                    }

                    z = y1;
                    while(z < gridColoums && grid[x1][z] != '.' && gridNumbers[x1 * gridColoums + z][1] == null){
                        gridNumbers[x1 * gridColoums + z][1] = curNo;
                        z++;
                    }
                    clueNo++;
                }
                gridVals[cur] = R.drawable.white_square;
            }
        }

        // Count of white cells; checkPuzzleSolved compares the number of filled cells with it.
        HomeActivity.totalLetters.put(puzzleToShow,totalLetters);

        for(int i=0;i<dimesions;i++){
            Log.i("DTC", "this is clueMap "+i+" "+clueMap[i][0]+" "+clueMap[i][1]);
        }
        // Needs the gridPosition and gridNumbers set by the loop above.
        setClue();

        // The system keyboard stays closed; MyKeyboard types into this EditText through its input
        // connection. Raw input type 1 is InputType.TYPE_CLASS_TEXT.
        EditText mEdittext = findViewById(R.id.editText);
        mEdittext.setShowSoftInputOnFocus(false);
        MyKeyboard myKeyBoard = findViewById(R.id.keyboard);
        mEdittext.setRawInputType(1);
        myKeyBoard.setInputConnection(mEdittext.onCreateInputConnection(new EditorInfo()));

        // The GridView draws the tiles at the same origin and tile size as the overlays, so a
        // tapped position equals the cell number.
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new ImageAdapter(this));

        gridView.setNumColumns(gridColoums);
        gridView.setColumnWidth((int) gridWidth);
        gridView.setLayoutParams(new ConstraintLayout.LayoutParams(puzzlePixelHeightAndWidth,puzzlePixelHeightAndWidth));
        gridView.setX(dist);
        gridView.setY(Ymovement);

        gridView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping the cell that already has the cursor flips between across and down; any
                // other tap keeps the direction.
                if(gridPosition == position){ // for changing the accross downs
                    across = (across+1) % 2; // toggle
                }
                setSelectedGrid(position);
            }
        });

        // Letter overlays in row-major order; the view id and the textv index both equal row *
        // gridColoums + column. Font size grows with tile size: a 60 px tile gives 9 sp.
        for(int i=0;i<gridColoums;i++){
            for(int j=0;j<gridColoums;j++){
                TextView t = new TextView(this);
                t.setWidth((int) gridWidth);
                t.setHeight((int) gridWidth);
                t.setX(dist + gridWidth * j );
                t.setY(Ymovement + gridWidth * i);
                t.setTextSize((float)30 * gridWidth/200);
                t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                t.setGravity(Gravity.CENTER);
                t.setText(HomeActivity.textStored.get(puzzleToShow)[i][j]);
                t.setId(i * gridColoums + j);
                t.setTextColor(Color.BLACK);
                textv[gridColoums*i+j] = t;
                constraintView.addView(t);
            }
        }
        // showWrong flips the stored flag, so the flag is first set to the opposite of the wanted
        // state. On a first visit, 1 is stored so the flip lands on 0 (off). A saved 1 is set to
        // 0, so the flip restores 1 and repaints wrong letters red. A saved 0 is left as it is.
        if(HomeActivity.seeWrong.get(puzzleToShow) == null){
            HomeActivity.seeWrong.put(puzzleToShow,1);
            showWrong(seeWrongButton); // to set the right color
            seeWrongButton.setText("SEE WRONG\nOFF");
        }else{
            int showWrong = HomeActivity.seeWrong.get(puzzleToShow);
            if (showWrong != 0){
                HomeActivity.seeWrong.put(puzzleToShow,0);
                showWrong(seeWrongButton); // to set the right color
                seeWrongButton.setText("SEE WRONG\nON");
            }
        }
        Log.i("DTC", "Launching instant app");
        // A solved puzzle reopens straight into the had-fun popup.
        if(HomeActivity.puzzleState.get(puzzleToShow) == 2){ // game completed
            openHadFun(); // for open had fuin
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock tick. onResume posts it again, so paused time is not counted.
        handler.removeCallbacks(runnable);
    }

    /**
     * Created on the main thread with the activity, so the tick runs there and may update views.
     */
    private Handler handler = new Handler();
    public Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // A solved puzzle shows the frozen saved time and does not repost, which ends the tick
            // chain. Example: 125 seconds shows 2:05; only the seconds are padded to two digits.
            if(HomeActivity.puzzleState.get(puzzleToShow) == 2){
                int secs = HomeActivity.puzzleTime.get(puzzleToShow);
                String seconds = String.valueOf(secs % 60);
                String minutes = String.valueOf(secs / 60);

                if(seconds.length() == 1){
                    seconds = "0" + seconds;
                }

                timerText.setText(minutes + ":" + seconds);
                return;
            }
            // Elapsed seconds since the shifted startTime. The value is saved on each tick so that
            // leaving the screen keeps the count, and then the tick reposts itself.
            int secs = (int) ((SystemClock.uptimeMillis() - startTime)/1000);
            String seconds = String.valueOf(secs % 60);
            String minutes = String.valueOf(secs / 60);

            if(seconds.length() == 1){
                seconds = "0" + seconds;
            }

            timerText.setText(minutes + ":" + seconds);
            HomeActivity.puzzleTime.put(puzzleToShow,secs); // puzzle to show time

            handler.postDelayed(this, 1000);
        }
    };



    /**
     * Reads the whole asset in one read sized by available() and decodes it as UTF-8. Returns null
     * when the file cannot be opened or read.
     */
    public static String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getResources().getAssets().open("puzzles.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            Log.i("DTC", "json not found");
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Moves to the clue after the current cell's clue in the current direction. If every white
     * cell has a letter, it jumps to the next word's start. Otherwise it goes to the first empty
     * cell of the next word that still has one.
     */
    public static void showNextClue(View v){
        Log.i("DTC", "this is next clue "+v.getId());
        int thisClueNo = gridNumbers[gridPosition][across];
        thisClueNo++;

        boolean allLettersFilled = true;
        // A single empty white cell is enough to switch to the search branch below.
        for(int i=0;i<gridColoums;i++){
            for(int j=0;j<gridColoums;j++){
                if(grid[i][j] != '.' && textv[i * gridColoums + j].getText().length() == 0){
                    allLettersFilled = false;
                }
            }
        }
        if(allLettersFilled){
            // check for the start clue
            while(clueMap[thisClueNo][across] == null){
                thisClueNo++;
                if(thisClueNo/dimesions==1){
                    across = (across+1) % 2; // toggle
                }
                thisClueNo %= dimesions;
            }
            gridPosition = clueMap[thisClueNo][across];
            setSelectedGrid(gridPosition);
        }else {
            boolean got = false;
            // Repeats until it finds a word with an empty cell; the check above ensures at least
            // one white cell is empty.
            while (!got) {
                while (clueMap[thisClueNo][across] == null) {
                    thisClueNo++;
                    if (thisClueNo/dimesions==1){
                        across = (across+1) % 2; // toggle
                    }
                    thisClueNo %= dimesions;
                }
                Log.i("DTC", "this is currentclueNum " + thisClueNo);
                gridPosition = clueMap[thisClueNo][across];


                // Scans from the word's start along the current direction past filled cells.
                // Reaching a black square or the edge means the word is full, so the next number
                // is tried without changing direction.
                int i = gridPosition / gridColoums;
                int j = gridPosition % gridColoums;

                // look for the first empty tile of this clue
                if (across == 0) {
                    // down

                    while (i < gridColoums && grid[i][j] != '.' && textv[i * gridColoums + j].getText().length() != 0) {
                        i++;
                    }
                    if (i == gridColoums || grid[i][j] == '.') {
                        thisClueNo++;
                        thisClueNo %= dimesions;
                    } else {
                        got = true;
                    }
                } else {
                    while (j < gridColoums && grid[i][j] != '.' && textv[i * gridColoums + j].getText().length() != 0) {
                        j++;
                    }
                    if (j == gridColoums || grid[i][j] == '.') {
                        thisClueNo++;
                        thisClueNo %= dimesions;
                    } else {
                        got = true;
                    }
                }

                // The cursor goes to the first empty cell, not to the word's start.
                if (got) {
                    gridPosition = i * gridColoums + j;
                }
            }
            setSelectedGrid(gridPosition);
        }

    }
    /**
     * Mirror of showNextClue, stepping to lower numbers. Leaving number 0 flips the direction and
     * wraps to dimesions - 1, so 0 becomes 224 on a 15x15 grid. Inside the chosen word it still
     * scans forward for the first empty cell.
     */
    public static void showPrevClue(View v){
        Log.i("DTC", "this is prev clue "+v.getId());
        int thisClueNo = gridNumbers[gridPosition][across];
        thisClueNo--;

        boolean allLettersFilled = true;
        for(int i=0;i<gridColoums;i++){
            for(int j=0;j<gridColoums;j++){
                if(grid[i][j] != '.' && textv[i * gridColoums + j].getText().length() == 0){
                    allLettersFilled = false;
                }
            }
        }
        if(allLettersFilled){
            // check for the start clue
            while(clueMap[thisClueNo][across] == null){
                // The flip is tested before decrementing, so it happens exactly when the count
                // passes below 0.
                if(thisClueNo==0){
                    across = (across+1) % 2; // toggle
                }
                thisClueNo--;
                thisClueNo = (thisClueNo + dimesions)%dimesions;
            }
            gridPosition = clueMap[thisClueNo][across];
            setSelectedGrid(gridPosition);
        }else {
            boolean got = false;
            while (!got) {
                while (clueMap[thisClueNo][across] == null) {
                    if (thisClueNo==0){
                        across = (across+1) % 2; // toggle
                    }
                    thisClueNo--;
                    thisClueNo = (thisClueNo + dimesions)%dimesions;
                }
                Log.i("DTC", "this is currentclueNum " + thisClueNo);
                gridPosition = clueMap[thisClueNo][across];


                int i = gridPosition / gridColoums;
                int j = gridPosition % gridColoums;


                if (across == 0) {
                    // down

                    while (i < gridColoums && grid[i][j] != '.' && textv[i * gridColoums + j].getText().length() != 0) {
                        i++;
                    }
                    // A full word moves to the previous number, with wrap, but keeps the
                    // direction.
                    if (i == gridColoums || grid[i][j] == '.') {
                        thisClueNo--;
                        thisClueNo = (thisClueNo + dimesions)%dimesions;
                    } else {
                        got = true;
                    }
                } else {
                    while (j < gridColoums && grid[i][j] != '.' && textv[i * gridColoums + j].getText().length() != 0) {
                        j++;
                    }
                    if (j == gridColoums || grid[i][j] == '.') {
                        thisClueNo--;
                        thisClueNo = (thisClueNo + dimesions)%dimesions;
                    } else {
                        got = true;
                    }
                }

                if (got) {
                    gridPosition = i * gridColoums + j;
                }
            }
            setSelectedGrid(gridPosition);
        }

    }

    /**
     * Shows the clue for the cursor's word in the current direction. Clues over 105 characters
     * wrap at 50 per line and may use the smaller 3.8 size; shorter clues wrap at 35.
     */
    public static void setClue(){

        String[] clueSplitted = {};
        float fontSize = 0;
        if(clueList[across][gridNumbers[gridPosition][across]].length()>105){
            // for long clues
            clueSplitted = splitStringArr(clueList[across][gridNumbers[gridPosition][across]],50);
            fontSize = (float)3.8;
        }else{
            // for small onees
            clueSplitted = splitStringArr(clueList[across][gridNumbers[gridPosition][across]],35);
            fontSize = (float)5;
        }

        // Slots never filled stay empty, so the first empty slot gives the line count. One line
        // gets no padding, two get a small upward pad, and three get a larger pad plus the size
        // chosen above. At most three lines show. Example: at scale 3.5, one- and two-line clues
        // use 17.5 sp.
        String toSet = clueSplitted[0];
        if(clueSplitted[1] == ""){
            // for small clue set padding top to 0
            clueText.setTextSize(5 * scale);
            int paddingTop = (int)(0f * scale);
            clueText.setPadding(0,paddingTop,0,0);
        }else if(clueSplitted[2] == ""){
            // for medium
            clueText.setTextSize(5 * scale);
            int paddingTop = (int)(-3f * scale);
            clueText.setPadding(0,paddingTop,0,0);
            toSet += ("\n"+clueSplitted[1]);
        }else{
            // for large clue
            clueText.setTextSize(fontSize * scale);
            int paddingTop = (int)(-4f * scale);
            clueText.setPadding(0,paddingTop,0,0);
            toSet += ("\n"+clueSplitted[1]+"\n"+clueSplitted[2]);
        }

        clueText.setText(toSet);
    }

    /**
     * Greedy word wrap into four slots: a word joins the current line unless line length plus word
     * length exceeds maxLine. Each word keeps a trailing space, so a line can reach maxLine + 1.
     * Example with maxLine 10 and 'aaaa bbbb cccc': 'aaaa ', then 'aaaa bbbb ' (5 + 4 fits), then
     * 'cccc' starts slot 1 (10 + 4 > 10).
     */
    public static String[] splitStringArr(String allString, int maxLine){
        String[] ret = {"","","",""};

        int count = 0;
        String[] splitIt = allString.split(" ");
        for(int i=0;i<splitIt.length;i++){
            if(ret[count].length()+splitIt[i].length() > maxLine){
                count++;
                ret[count] = "";
            }
            ret[count] += splitIt[i]+" ";
        }
        return ret;
    }


    // drawable of each grid tile
    public static Integer[] gridVals;

    /**
     * Moves the cursor to a white cell and lays highlight squares over the word through it in the
     * current direction. A black cell leaves the cursor where it was. Both paths refresh the clue.
     */
    public static void setSelectedGrid(int position){
        int i = position/gridColoums;
        int j = position%gridColoums;
        if(grid[i][j] == '.'){
            // block was pressed but is is a black block

        }else{
            // normal grid was pressed
            gridPosition = position;
            gridCurSpot.setX((dist + gridWidth * (position%gridColoums)));
            gridCurSpot.setY(Ymovement +  gridWidth * (position/gridColoums));

            int count = 0;

            // Squares are placed from the cell forward to a black square or edge, then backward
            // from the cell before it, so the count never exceeds gridColoums. Example: in row
            // '.ABC.' with B selected, columns 2 and 3 are covered, then column 1, and the other
            // squares are hidden.
            if(across == 1){
                for(int i1=position%gridColoums;i1 < gridColoums;i1++){
                    if (grid[position/gridColoums][i1] == '.'){
                        break;
                    }
                    imageArr[count].setVisibility((View.VISIBLE));
                    imageArr[count].setX((dist + i1 * gridWidth));
                    imageArr[count].setY(Ymovement +  (position/gridColoums) * gridWidth);
                    count++;
                }
                for(int i1=position%gridColoums - 1;i1>=0;i1--){
                    if (grid[position/gridColoums][i1] == '.'){
                        break;
                    }
                    imageArr[count].setVisibility((View.VISIBLE));
                    imageArr[count].setX((dist + i1 * gridWidth ));
                    imageArr[count].setY(Ymovement +  (position/gridColoums) * gridWidth);
                    count++;
                }
            }
            else{
                for(int i1=position/gridColoums;i1 < gridColoums;i1++){
                    if (grid[i1][position%gridColoums] == '.'){
                        break;
                    }
                    imageArr[count].setVisibility((View.VISIBLE));
                    imageArr[count].setX((dist + (position%gridColoums) * gridWidth));
                    imageArr[count].setY(Ymovement +  i1 * gridWidth);
                    count++;
                }
                for(int i1=position/gridColoums - 1;i1>=0;i1--){
                    if (grid[i1][position%gridColoums] == '.'){
                        break;
                    }
                    imageArr[count].setVisibility((View.VISIBLE));
                    imageArr[count].setX((dist + (position%gridColoums) * gridWidth ));
                    imageArr[count].setY(Ymovement +  i1 * gridWidth);
                    count++;
                }
            }

            for(int i1=count;i1 < gridColoums;i1++){
                imageArr[i1].setVisibility((View.GONE));
            }
        }
        setClue();
    }

    public void openAlmostTherePopup(){
        // The dim layer comes to the front first and the popup second, so the popup ends up above
        // the dimming.
        black_layer.bringToFront();
        almostThere.bringToFront();

        black_layer.setVisibility(View.VISIBLE);
        almostThere.setVisibility(View.VISIBLE);
        popupOpenMain = 3; // for almostthere popup opened
    }
    /**
     * popupOpenMain 0 tells onBackPressed that nothing is open.
     */
    public static void almostThereClose(View v){
        black_layer.setVisibility(View.GONE);
        almostThere.setVisibility(View.GONE);
        popupOpenMain = 0;
    }
    /**
     * Flips the see-wrong flag for this puzzle and repaints. When on, each filled cell whose first
     * character differs from the solution turns red and the rest turn black. When off, all filled
     * letters turn black.
     */
    public static void showWrong(View v){
        // setting wrong
        int showWrong = HomeActivity.seeWrong.get(puzzleToShow);
        showWrong = (showWrong + 1) % 2;
        HomeActivity.seeWrong.put(puzzleToShow,showWrong);


        if (showWrong == 1){
            for(int i=0;i<gridColoums;i++){
                for(int j=0;j<gridColoums;j++){
                    // get the text at that
                    if(textv[i * gridColoums + j].getText() == null || textv[i * gridColoums + j].getText().length() == 0){
                        continue;
                    }
                    String gottext = textv[i * gridColoums + j].getText().toString();
                    if(grid[i][j] == '.' || grid[i][j] == gottext.charAt(0)){
                        textv[i * gridColoums + j].setTextColor(Color.BLACK);
                    }else{
                        // for wrong one
                        textv[i * gridColoums + j].setTextColor(Color.RED);
                    }
                }
            }

            seeWrongButton.setText("SEE WRONG\nON");
        }else{
            for(int i=0;i<gridColoums;i++){
                for(int j=0;j<gridColoums;j++){
                    // get the text at that
                    if(textv[i * gridColoums + j].getText() == null || textv[i * gridColoums + j].getText().length() == 0){
                        continue;
                    }
                    textv[i * gridColoums + j].setTextColor(Color.BLACK);
                }
            }
            seeWrongButton.setText("SEE WRONG\nOFF");
        }
    }
    /**
     * Reveals the whole word at the cursor in the current direction. It scans to the word's end,
     * then from the end back to its start. Empty or wrong cells receive the solution and are
     * saved. Every cell of the word is marked fixed, so changeText will not overwrite it.
     */
    public static void showWord(View v){
        int i = gridPosition / gridColoums;
        int j = gridPosition % gridColoums;
        int start=0,end=0;
        if (across == 0){
            // down

            while(i<gridColoums && grid[i][j] != '.'){
                i++;
            }
            end = i-1; // end till done goin to down
            i = end;
            while(i>=0 && grid[i][j] != '.'){
                i--;
            }
            start = i+1;


            for(i=start;i<=end;i++){
                String ans = (textv[i * gridColoums + j]).getText().toString();
                Log.i("DTC", "this is show word "+ans);

                if(ans.isEmpty() || ans==null || ans.charAt(0) != grid[i][j]) {
                    // this is for the word filling
                    ans = "" + grid[i][j];
                    Log.i("DTC", "this is show word1 "+ans);
                    textv[i * gridColoums + j].setText(ans);
                    HomeActivity.textStored.get(puzzleToShow)[i][j] = ans;
                    textv[i * gridColoums + j].setTextColor(Color.BLACK);
                }
                HomeActivity.fixedTiles.get(puzzleToShow)[i][j] = 1;
            }
            i = end;
        }else {

            // across
            while(j<gridColoums && grid[i][j] != '.'){
                Log.i("DTC", "this is start and end "+i+" "+j);
                j++;
            }
            end = j-1; // end till done goin to the right
            j--;
            while(j>=0 && grid[i][j] != '.'){
                Log.i("DTC", "this is start and cccend "+i+" "+j);
            j--;
            }
            start = j+1;


            for(j=start;j<=end;j++){
                String ans = textv[(i * gridColoums + j)].getText().toString();
                Log.i("DTC", "this is show word "+ans);

                if(ans.isEmpty() || ans == null || ans.charAt(0) != grid[i][j]) {
                    // this is for the word filling
                    ans = "" + grid[i][j];
                    Log.i("DTC", "this is show word1 "+ans);
                    textv[i * gridColoums + j].setText(ans);

                    HomeActivity.textStored.get(puzzleToShow)[i][j] = ans;
                    textv[i * gridColoums + j].setTextColor(Color.BLACK);
                }
                HomeActivity.fixedTiles.get(puzzleToShow)[i][j] = 1;
            }
            i = end;
        }
        int lettersFilled = HomeActivity.lettersFilledInWords.get(puzzleToShow);
        // i ends as the word's end, so end - start + 1 (the word length) is added, including cells
        // that were already right.
        lettersFilled = lettersFilled + (i - start) + 1;
        HomeActivity.lettersFilledInWords.put(puzzleToShow,lettersFilled); // store in puzzle Tracking
        // Then it advances to the next clue and checks for a finished puzzle through get().
        showNextClue(nextClue);

        try {
            MainActivity.get().checkPuzzleSolved();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reveals up to five random cells that are empty or wrong. It collects them, shuffles them,
     * then fills and locks the first min(5, count). Example: with 3 such cells, all 3 are filled
     * and 3 is added to the filled counter.
     */
    public static void showLetters(View v){
        int MaxNum = 5; // at most 5 letters are shown
        // pick random 5 letters and fill there answers
        ArrayList<Pair<Integer,Integer>> fillLetters = new ArrayList<Pair<Integer, Integer>>();
        int filerNos = 0;
        for(int i=0;i<gridColoums;i++){
            for(int j=0;j<gridColoums;j++){
                String ans = textv[i * gridColoums + j].getText().toString();
                if(grid[i][j] == '.' || (!ans.isEmpty() && ans.charAt(0) == grid[i][j])){
                    continue;
                }
                filerNos++;
                fillLetters.add(new Pair<Integer, Integer>(i,j));
            }
        }
        Collections.shuffle(fillLetters);
        int itemsToFill = Math.min(MaxNum,filerNos);
        for(int kk=0;kk<itemsToFill;kk++){
            // fill
            String setItem = ""+grid[fillLetters.get(kk).first][fillLetters.get(kk).second];
            textv[fillLetters.get(kk).first * gridColoums + fillLetters.get(kk).second].setText(setItem);
            HomeActivity.textStored.get(puzzleToShow)[fillLetters.get(kk).first][fillLetters.get(kk).second] = setItem;
            textv[fillLetters.get(kk).first * gridColoums + fillLetters.get(kk).second].setTextColor(Color.BLACK);
            HomeActivity.fixedTiles.get(puzzleToShow)[fillLetters.get(kk).first][fillLetters.get(kk).second] = 1;
        }
        int lettersFilled = HomeActivity.lettersFilledInWords.get(puzzleToShow);
        lettersFilled = lettersFilled + itemsToFill;
        HomeActivity.lettersFilledInWords.put(puzzleToShow,lettersFilled); // store in puzzle Tracking
        try {
            MainActivity.get().checkPuzzleSolved();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes a typed letter, or an empty string to clear, into the cursor cell unless showWord or
     * showLetters has locked it. The text is saved to the puzzle's stored grid. With see-wrong on,
     * a wrong letter turns red. The filled counter goes up for any non-empty text and down for an
     * empty one.
     */
    public static void changeText(String replaceText){
        if (HomeActivity.fixedTiles.get(puzzleToShow)[gridPosition / gridColoums][gridPosition%gridColoums] == 1){
            // already filled dont do anything
            return;
        }
        textv[gridPosition].setText(replaceText);
        HomeActivity.textStored.get(puzzleToShow)[gridPosition / gridColoums][gridPosition%gridColoums] = replaceText;

        if(HomeActivity.seeWrong.get(puzzleToShow) == 1 && !replaceText.isEmpty()) {
            // colour the letter red if it is wrong
            if(textv[gridPosition].getText().charAt(0) != grid[gridPosition / gridColoums][gridPosition%gridColoums]){
                // if wrong
                textv[gridPosition].setTextColor(Color.RED);
            }else{
                textv[gridPosition].setTextColor(Color.BLACK);
            }
        }else{
            textv[gridPosition].setTextColor(Color.BLACK);
        }

        int lettersFilled = HomeActivity.lettersFilledInWords.get(puzzleToShow);
        if (replaceText.isEmpty()){
            lettersFilled--;
        }
        else{
            lettersFilled++;
        }
        HomeActivity.lettersFilledInWords.put(puzzleToShow,lettersFilled); // store in puzzle Tracking
    }

    public void checkPuzzleSolved(){
        //  complete puzzle check
        Log.i("DTC", "this is check 1");
            // Solved only when every white cell's first character matches the solution.
            // allLetterFill counts the white cells that hold anything.
            boolean done = true;
            int allLetterFill = 0;
            for(int i=0;i<gridColoums;i++){
                for(int j=0;j<gridColoums;j++){
                    if(grid[i][j] != '.'){
                        String ans = textv[i * gridColoums + j].getText().toString();

                        if(ans.isEmpty() || ans.charAt(0) != grid[i][j]) {
                            done = false;
                        }
                        if(!ans.isEmpty()){
                            // for going through each filled
                            allLetterFill++;
                        }
                    }
                }
            }

            if (!done) {
                // Every cell is filled but some are wrong, see-wrong is off, and the popup has not
                // yet appeared for this puzzle. The almost-there popup is shown once per puzzle.
                if (allLetterFill == HomeActivity.totalLetters.get(puzzleToShow) && HomeActivity.seeWrong.get(puzzleToShow) == 0 && HomeActivity.almostThereShown.get(puzzleToShow) == 0){
                    // for going into almost there
                    openAlmostTherePopup();
                    HomeActivity.almostThereShown.put(puzzleToShow,1);
                }
                return;
            }
            // everything is solved, show the had fun popup
        try {
            // State 2 freezes the clock on its next tick and makes onResume reopen the had-fun
            // popup.
            HomeActivity.puzzleState.put(puzzleToShow,2);
            openHadFun();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openSettingsPopup(View v){
        // Popups sit hidden in the layout. Opening one brings the dim layer and the popup to the
        // front and records its code for onBackPressed.
        ConstraintLayout blackLayer = (ConstraintLayout) findViewById(R.id.black_layer);
        ConstraintLayout settingCon = (ConstraintLayout) findViewById(R.id.settings);
        blackLayer.bringToFront();
        settingCon.bringToFront();
        blackLayer.setVisibility(View.VISIBLE);
        settingCon.setVisibility(View.VISIBLE);
        popupOpenMain = 1;
    }
    public void popupClose(View v){
        ConstraintLayout blackLayer = (ConstraintLayout) findViewById(R.id.black_layer);
        ConstraintLayout settingCon = (ConstraintLayout) findViewById(R.id.settings);
        blackLayer.setVisibility(View.GONE);
        settingCon.setVisibility(View.GONE);
        popupOpenMain = 0;
    }
    public void openPrivacyPolicy(View v){
        // Opens the privacy policy page through Util.
        Util.openUrl("https://gamestudio.example/privacy");
    }
    public void openFeedBack(View v){
        Util.contactUs("", "", "", "");
    }


    public void openHadFun(){
        black_layer.bringToFront();
        hadFunPopup.bringToFront();

        black_layer.setVisibility(View.VISIBLE);
        hadFunPopup.setVisibility(View.VISIBLE);
        popupOpenMain = 2;
    }
    public void closeHadFun(View v){
        // Closing the had-fun popup leaves the puzzle. Puzzle 00001401 returns to HomeActivity and
        // every other puzzle goes to packInfoActivity; onBackPressed and backBtn make the same
        // choice.
        black_layer.setVisibility(View.GONE);
        hadFunPopup.setVisibility(View.GONE);
        popupOpenMain = 0;
        if(!"00001401".equals(puzzleToShow)){
            Intent i = new Intent(MainActivity.this, packInfoActivity.class);
            startActivity(i);
        }else{
            Intent i = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(i);
        }
    }

    /**
     * Empty click handler.
     */
    public void doNothing(View v){

    }
    public void almostThereShowWrong(View v){
        // Closes the almost-there popup and flips see-wrong. That popup only opens with see-wrong
        // off, so the flip normally turns it on.
        black_layer.setVisibility(View.GONE);
        almostThere.setVisibility(View.GONE);
        popupOpenMain = 0;
        showWrong(v);
    }
    public void clueClick(View v){
        // for clue click
        across = (across + 1) % 2;
        setSelectedGrid(gridPosition);
    }

    /**
     * Closes whichever popup popupOpenMain names. With none open, it leaves the puzzle and removes
     * the tick. super is not called, so the default back behaviour does not run.
     */
    @Override
    public void onBackPressed() {
        // back button acyion
        if(popupOpenMain==1){
            popupClose(findViewById(R.id.button3));
        }else if(popupOpenMain==2){
            // for had fun popup open
            closeHadFun(findViewById(R.id.close_had_fun));
        }else if (popupOpenMain == 3){
            almostThereClose(findViewById(R.id.buttonAlmostThere));
        }else{
            if(!"00001401".equals(puzzleToShow)){
                Intent i = new Intent(MainActivity.this, packInfoActivity.class);
                startActivity(i);
            }else{
                Intent i = new Intent(MainActivity.this, HomeActivity.class);
                startActivity(i);
            }
            // Stops the timer when leaving the puzzle.
            handler.removeCallbacks(runnable);
        }
    }

    public void installPrompt(View v){
        // Before the install prompt, HomeActivity gets this activity as its context and the cursor
        // is reset to -1. Errors are only printed.
        try {
            HomeActivity.get();
            HomeActivity.setContext(MainActivity.this);
            MainActivity.gridPosition = -1;
            InstantApps.showInstallPrompt(MainActivity.this,null,0,"ref");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void installPromptWithRedirect(View v){
        installPrompt((ConstraintLayout) findViewById(R.id.installPromptConstraint));
        // Calls the default back handling directly, skipping the override above.
        super.onBackPressed();

    }
    public void backBtn(View v){
        // Starting the next screen pauses this one, and onPause then removes the clock tick.
        if(!"00001401".equals(puzzleToShow)){
            Intent i = new Intent(MainActivity.this, packInfoActivity.class);
            startActivity(i);
        }else{
            Intent i = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(i);
        }
    }
}
