/*
 * Stand-in for the PlayOn audio-ad bridge's manager: its ad listener, through which an ad unit
 * reports what happens to its ad.
 */
package com.playon.bridge;

import io.oblatec.sdk.AdUnit.CloseReason;
import io.oblatec.sdk.AdUnit.ErrorShowReason;
import io.oblatec.sdk.AdUnit.StateChangeReason;
import io.oblatec.sdk.callbackData.AdData;
import io.oblatec.sdk.callbackData.ImpressionData;

public class PlayOnManager {
    public interface AdListener {
        void onAvailabilityChanged(boolean isAvailable, AdData adData);

        void onClick();

        void onClose(CloseReason closeReason);

        void onImpression(ImpressionData impressionData);

        void onMute(boolean isMuted);

        void onPause(StateChangeReason stateChangeReason);

        void onResume(StateChangeReason stateChangeReason);

        void onReward(float rewardValue);

        void onRewardedPopupAppear();

        void onRewardedPopupClosed(CloseReason closeReason);

        void onShow();

        void onShowFailed(String placementName, ErrorShowReason showReason, String errorMessage);
    }
}
