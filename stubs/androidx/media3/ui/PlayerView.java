/*
 * Stand-in for media3-ui's PlayerView: a plain view that holds the player it shows. The real view
 * inflates its controls from media3-ui's resources, which need androidx.core's resources; Debian's
 * aapt (API 29 framework) can't build those (they use android:lStar of API 31), and they clash with
 * the support library's resources that the crossword screens use. The audio ads show no video, so
 * nothing more of the view is used; ExoPlayer itself is the real media3 package.
 */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
