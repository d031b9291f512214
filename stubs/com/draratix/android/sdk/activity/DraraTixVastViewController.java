/*
 * Stand-in for the DraraTix SDK's VAST video view controller, which is not in the tree: it holds the
 * activity of the video, which its player's error listener, DraraTixVastViewController$7 (a
 * first-commit file), closes. The stand-in has no anonymous classes, so no compiled name of its own
 * clashes with that file's.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;

public class DraraTixVastViewController {
    Activity activity;
}
