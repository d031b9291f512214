/*
 * Stand-in for media3-ui's PlayerControlView (see PlayerView for why): only its listener of the
 * playback position.
 */
package androidx.media3.ui;

public class PlayerControlView {
    public interface ProgressUpdateListener {
        void onProgressUpdate(long position, long bufferedPosition);
    }
}
