/*
 * Stand-in for a Tapjoy placement: requested content is ready at once, and shown content is
 * reported shown and then dismissed.
 */
package com.tapjoy;

public class TJPlacement {
    private static TJPlacement shownPlacement;
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        Tapjoy.post(() -> {
            listener.onRequestSuccess(this);
            contentReady = true;
            listener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) return;
        contentReady = false;
        Tapjoy.post(() -> {
            shownPlacement = this;
            listener.onContentShow(this);
        });
        // Dismissal follows the show with no user action here; in Tapjoy, content stays up until
        // the user closes it.
        Tapjoy.post(TJPlacement::dismissContent);
    }

    public static void dismissContent() {
        TJPlacement placement = shownPlacement;
        shownPlacement = null;
        if (placement != null) placement.listener.onContentDismiss(placement);
    }
}
