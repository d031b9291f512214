/*
 * Stand-in for the Oblatec SDK's ad unit type: the reasons that an ad unit's events carry. The
 * PlayOn bridge's AdUnit is the one that plays.
 */
package io.oblatec.sdk;

public interface AdUnit {
    enum CloseReason { Completed, ClosedByApp }

    enum StateChangeReason { AppInBackground, AppInForeground }

    enum ErrorShowReason { NoAd, AdIsShowing, Released }
}
