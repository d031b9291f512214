/* Stand-in for Play Core's AppUpdateInfo: what the store says of the app's version. */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;
    private final int availableVersionCode;

    AppUpdateInfo(int updateAvailability, int installStatus, int availableVersionCode) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.availableVersionCode = availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    /** Either update type is allowed only while an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
