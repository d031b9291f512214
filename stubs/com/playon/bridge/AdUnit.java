/*
 * Stand-in for the PlayOn bridge's audio ad unit (the Oblatec audio logo ad), with no network: it
 * loads as soon as it is made and says so; showAd reports the ad shown and its impression, and after
 * the ad's length reports it closed and loads the next. The app's pause and resume
 * (OblatecSDK.onPause/onResume) pause and resume a showing ad. A released unit reports nothing.
 */
package com.playon.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.oblatec.sdk.OblatecSDK;
import io.oblatec.sdk.callbackData.AdData;
import io.oblatec.sdk.callbackData.ImpressionData;

import java.util.Locale;

public class AdUnit implements io.oblatec.sdk.AdUnit {
    public enum AdUnitType { AudioLogoAd }

    public enum Position { TopLeft, TopRight, CenterLeft, CenterRight }

    public enum ActionButtonType { Mute }

    /** The eCPM of every ad, and how long one plays. */
    public static final double ECPM = 2.0;
    public static final long AD_LENGTH_MS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdUnitType type;
    private final PlayOnManager.AdListener listener;
    private boolean available, showing, released;
    private final Runnable finish = () -> close(CloseReason.Completed);

    public AdUnit(Activity activity, AdUnitType type, PlayOnManager.AdListener listener) {
        this.type = type;
        this.listener = listener;
        OblatecSDK.adUnits.add(this);
        load();
    }

    private void load() {
        handler.post(() -> {
            if (released) return;
            available = true;
            listener.onAvailabilityChanged(true, new AdData(ECPM));
        });
    }

    public boolean isAdAvailable() {
        return available && !showing && !released;
    }

    public void showAd() {
        if (!isAdAvailable()) {
            ErrorShowReason reason = released ? ErrorShowReason.Released : showing ? ErrorShowReason.AdIsShowing : ErrorShowReason.NoAd;
            listener.onShowFailed(type.name(), reason, "no ad to show");
            return;
        }
        available = false;
        showing = true;
        listener.onShow();
        listener.onImpression(new ImpressionData(type, Locale.getDefault().getCountry(), type.name(), ECPM / 1000, OblatecSDK.getSessionId()));
        if (!OblatecSDK.isPaused()) handler.postDelayed(finish, AD_LENGTH_MS);
    }

    public void closeAd() {
        if (showing) close(CloseReason.ClosedByApp);
    }

    private void close(CloseReason reason) {
        handler.removeCallbacks(finish);
        showing = false;
        listener.onClose(reason);
        load();
    }

    public void release() {
        released = true;
        available = false;
        showing = false;
        handler.removeCallbacks(finish);
        OblatecSDK.adUnits.remove(this);
    }

    public void setLogo(Position position, int xOffset, int yOffset, int size) {
    }

    public void setActionButton(ActionButtonType actionButton, int delay) {
    }

    /** The app went to the background: a showing ad stops playing. */
    public void onAppPaused() {
        if (!showing) return;
        handler.removeCallbacks(finish);
        listener.onPause(StateChangeReason.AppInBackground);
    }

    /** The app came back: a showing ad plays on. */
    public void onAppResumed() {
        if (!showing) return;
        handler.postDelayed(finish, AD_LENGTH_MS);
        listener.onResume(StateChangeReason.AppInForeground);
    }
}
