/*
 * Catches MediaPlayer errors and posts a runnable to the controller's activity UI thread to handle
 * them.
 */
package com.draratix.android.sdk.activity;

import android.media.MediaPlayer;

final class DraraTixVastViewController$7
  implements MediaPlayer.OnErrorListener
{
  final DraraTixVastViewController controller;
  
  DraraTixVastViewController$7(DraraTixVastViewController controller)
  {
    this.controller = controller;
  }
  
  public final boolean onError(MediaPlayer player, int what, int extra)
  {
    this.controller.activity.runOnUiThread(new DraraTixVastViewController$7$1(this));
    // Returning true marks the error handled, so MediaPlayer skips its completion listener.
    return true;
  }
}
