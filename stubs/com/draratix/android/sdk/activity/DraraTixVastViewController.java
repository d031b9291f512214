/*
 * Stand-in for the DraraTix SDK's VAST video view controller, which is not in the tree: it plays the
 * video of its activity and hands the player its error listener, DraraTixVastViewController$7 (a
 * first-commit file). The stand-in has no anonymous classes, so no compiled name of its own clashes
 * with that file's.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.media.MediaPlayer;

public class DraraTixVastViewController {
    Activity activity;

    public DraraTixVastViewController(Activity activity) {
        this.activity = activity;
    }

    public void play(MediaPlayer player) {
        player.setOnErrorListener(new DraraTixVastViewController$7(this));
        player.start();
    }
}
