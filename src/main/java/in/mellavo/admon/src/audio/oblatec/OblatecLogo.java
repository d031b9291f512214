/*
 * Manages one audio logo AdUnit for an activity. initLogoAds creates the unit once, places it
 * through the held OblatecGamePosition and adds a mute button. destroyAd closes and releases the
 * unit and clears the flag so that initialization can run again. The eCPM value is only stored
 * here and handed back.
 */
package in.mellavo.admon.src.audio.oblatec;

import android.app.Activity;

import com.playon.bridge.AdUnit;
import com.playon.bridge.PlayOnManager;

import in.mellavo.common.Analytics;

public class OblatecLogo {
    private boolean _isInitialized;
    private AdUnit _adUnit;
    private final OblatecGamePosition _oblatecGamePosition = new OblatecGamePosition();
    /** The eCPM of the logo ad that is available, as the SDK last told it. */
    private double _eCpm;

    public OblatecLogo() {
    }

    /**
     * Returns false when there is no unit. If closeAd or release throws, the exception is logged,
     * the unit reference and the flag stay as they were, and false is returned.
     */
    public boolean destroyAd() {
        if (_adUnit == null)
            return false;
        try {
            _adUnit.closeAd();
            _adUnit.release();
            _adUnit = null;
            _isInitialized = false;
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
    }

    /**
     * Dereferences the unit without a check, so it needs initLogoAds to have run with no destroyAd
     * since. showAd has the same requirement.
     */
    public void forceCloseAd() {
        _adUnit.closeAd();
    }

    public boolean getIsInitialized() {
        return _isInitialized;
    }

    public void initLogoAds(Activity activity, PlayOnManager.AdListener audioAdListener, int layoutId, int layoutDirection) {
        if (_isInitialized)
            return;
        // The flag is set before the unit is built, so a second call returns at the check above.
        _isInitialized = true;
        _adUnit = new AdUnit(activity, AdUnit.AdUnitType.AudioLogoAd, audioAdListener);
        _oblatecGamePosition.setLogoPosition(_adUnit, layoutId, layoutDirection);
        _adUnit.setActionButton(AdUnit.ActionButtonType.Mute, 5);
    }

    public boolean isAdAvailable() {
        if (_adUnit == null)
            return false;
        return _adUnit.isAdAvailable();
    }

    public void showAd() {
        _adUnit.showAd();
    }

    public double getECpm() {
        return _eCpm;
    }

    public void setECpm(double eCpm) {
        _eCpm = eCpm;
    }

    /**
     * Moves the logo to the place of the layout and direction; does nothing when no unit exists.
     */
    public void updateLogoPosition(int layoutId, int layoutDirection) {
        if (_adUnit != null)
            _oblatecGamePosition.setLogoPosition(_adUnit, layoutId, layoutDirection);
    }
}
