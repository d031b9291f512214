/*
 * Runs the crossword app's home screen. onCreate gives this activity to the helper classes as
 * their context, picks a static display scale and uses it to size the banner image. The static
 * maps hold per-puzzle progress keyed by puzzle id, and onResume reads one puzzle's state to
 * choose between the play button and the stars. Click handlers open or close the settings popup,
 * whose flag lets the back button close it. Other handlers start MainActivity or packInfoActivity
 * after setting their static fields, or show a dialog that leads to the instant app install
 * prompt.
 */
package in.crossy.daily_crossword;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.instantapps.InstantApps;

import in.mellavo.Controller;
import in.mellavo.Track;
import in.mellavo.Util;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class HomeActivity extends AppCompatActivity {
    /**
     * Chosen in onCreate from the screen height, aspect ratio and density; it is then used to
     * scale the banner image.
     */
    public static float scale;
    private static Context context;
    /**
     * 1 while the settings popup is shown and 0 once it is closed; onBackPressed reads it.
     */
    public static int popupOpenHome;

    /**
     * Progress maps keyed by puzzle id strings and shared across activities; in this class only
     * puzzleState is read.
     */
    public static HashMap<String, String[][]> textStored = new HashMap<String, String[][]>();
    public static HashMap<String, Integer[][]> fixedTiles = new HashMap<String, Integer[][]>();
    public static HashMap<String, Integer> seeWrong = new HashMap<String, Integer>();
    public static HashMap<String, Integer> puzzleState = new HashMap<String, Integer>(); // state 2 shows the stars instead of the play button
    public static HashMap<String, Integer> puzzleTime = new HashMap<String, Integer>();
    public static HashMap<String, Integer> lettersFilledInWords = new HashMap<String, Integer>();
    public static HashMap<String, Integer> totalLetters = new HashMap<String, Integer>();
    public static HashMap<String, Integer> almostThereShown = new HashMap<String, Integer>();
    private static HomeActivity homeActivityObj = null;

    /**
     * Throws until setContext has been called. Otherwise it creates the instance on the first call
     * and returns that same object on every later call.
     */
    public static HomeActivity get() throws Exception {
        if (context == null) {
            throw new Exception("Home context must be initialized before asking for home object.");
        }

        if (homeActivityObj == null) {
            homeActivityObj = new HomeActivity();
        }
        return homeActivityObj;
    }

    public static void setContext(Context c) {
        context = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_home);
        // These helpers get this activity as their context before anything uses them. Controller
        // builds its request queue from it, and get() throws until setContext has run.
        Util.setActivity(HomeActivity.this);
        Track.setContext(HomeActivity.this);
        Controller.setContext(HomeActivity.this);
        MainActivity.setContext(HomeActivity.this);
        setContext(HomeActivity.this);

        Util.getDeviceWidth();

        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.backgroundConstraint);
        layout.setBackgroundColor((Color.parseColor("#ffd92c")));

        // ad banner
        Toolbar adBanner = (Toolbar) findViewById(R.id.app_bar);
        adBanner.setBackgroundColor(Color.parseColor("#29415B"));

        // The cast to float avoids integer division, so a 1920 by 1080 screen gives 1.78 rather
        // than 1.
        float aspRatio = (float) Util.getDeviceHeight() / Util.getDeviceWidth();
        Log.i("DTC", "this is aspRation " + aspRatio);

        // Screens taller than 1800 px use at least 3.5: height 1920 with density 3.0 gives 3.5,
        // and with density 4.0 gives 4.0. A shorter screen with a ratio below 1.6, such as 1024 by
        // 768 (1.33), gets 3.5. Any other screen uses its density.
        if (Util.getDeviceHeight() > 1800) {
            scale = Math.max(3.5f, getResources().getDisplayMetrics().density);
        } else if (aspRatio < 1.6) {
            scale = 3.5f;
        } else
            scale = getResources().getDisplayMetrics().density;

        ImageView imageView = new ImageView(HomeActivity.this);
        ConstraintLayout.LayoutParams layoutP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutP);
        imageView.setImageResource(R.drawable.ad_banner_place_holder);
        imageView.setForegroundGravity(Gravity.CENTER);
        // The banner shrinks with the scale: a scale of 3.5 gives 3.5 / 3 * 0.6 = 0.7, and 2.0
        // gives 0.4.
        imageView.setScaleX((scale / 3) * 0.6f);
        imageView.setScaleY((scale / 3) * 0.6f);
        adBanner.addView(imageView);

        final ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.outerConstraint);
        float dimen = scale;

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The null check is needed because get returns null for a puzzle with no recorded state,
        // and unboxing that null to compare with 2 would throw. Running in onResume refreshes the
        // buttons when the user comes back from the game.
        if (puzzleState.get("00001401") != null && puzzleState.get("00001401") == 2) {
            (findViewById(R.id.playBtn)).setVisibility(View.GONE);
            (findViewById(R.id.starsImg)).setVisibility(View.VISIBLE);
        } else {
            (findViewById(R.id.playBtn)).setVisibility(View.VISIBLE);
            (findViewById(R.id.starsImg)).setVisibility(View.GONE);
        }
    }

    public void installPrompt(View view) {
        // get() throws while no context is set; the prompt is then skipped and only the stack
        // trace is printed.
        try {
            get();
            setContext(HomeActivity.this);
            // The install prompt gets no post-install intent, request code 0 and the referrer
            // "ref".
            InstantApps.showInstallPrompt(HomeActivity.this, null, 0, "ref");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openSettingsPopup(View view) {

        ConstraintLayout blackLayer = (ConstraintLayout) findViewById(R.id.black_layer);
        ConstraintLayout settings = (ConstraintLayout) findViewById(R.id.settings);
        blackLayer.setVisibility(View.VISIBLE);
        settings.setVisibility(View.VISIBLE);
        // Lets onBackPressed close this popup instead of doing nothing.
        popupOpenHome = 1;

    }

    public void popupClose(View view) {

        ConstraintLayout blackLayer = (ConstraintLayout) findViewById(R.id.black_layer);
        ConstraintLayout settings = (ConstraintLayout) findViewById(R.id.settings);

        blackLayer.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);

        popupOpenHome = 0;

    }

    public void openPrivacyPolicy(View view) {
        Log.i("DTC", "this is privacy policy");
        Util.openUrl("https://studio.example/privacy");
    }

    public void openFeedBack(View view) {
        Util.contactUs("", "", "", "");

    }

    public void alertDialog(View view) {
        // Builds on the static context, which onCreate set to this activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setMessage("Download the game to play the full pack");
        dialog.setCancelable(true);

        dialog.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // installPrompt does not use its view argument, so the looked-up layout
                        // only satisfies the signature.
                        ConstraintLayout c = (ConstraintLayout) findViewById(R.id.installConstraintLayout);
                        installPrompt(c);
                        dialog.cancel();
                    }
                });

        dialog.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    public void openGame(View v) {


        // MainActivity reads these static fields, so they must be set before startActivity. The
        // puzzle id matches the one onResume checks.
        MainActivity.puzzleToShow = "00001401";
        Intent i = new Intent(HomeActivity.this, MainActivity.class);
        MainActivity.gridPosition = -1; // -1 marks a direct entry from home
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never leaves the home screen; it only closes an open
        // settings popup.
        if (popupOpenHome == 1) {
            popupClose(findViewById(R.id.button3));
        }
    }


    // opens the pack matching the clicked view
    public void openPackActivity(View v) {

        // Views other than the two named ones, including ids not listed here, all open the
        // "000006" pack.
        if (v.getId() == R.id.tv) {
            packInfoActivity.puzzleType = "000005";
        } else if (v.getId() == R.id.holiday) {
            packInfoActivity.puzzleType = "000009";
        } else {
            packInfoActivity.puzzleType = "000006";
        }
        startActivity(new Intent(HomeActivity.this, packInfoActivity.class));
    }

    // click handler that intentionally does nothing
    public void doNothing(View v) {

    }

}
