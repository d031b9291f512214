/*
 * Stand-in for the DraraTix SDK's runnable that its VAST video error listener posts to the UI
 * thread: the video can't play, so the player's activity is closed.
 */
package com.draratix.android.sdk.activity;

final class DraraTixVastViewController$7$1 implements Runnable {
    private final DraraTixVastViewController$7 listener;

    DraraTixVastViewController$7$1(DraraTixVastViewController$7 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.controller.activity.finish();
    }
}
