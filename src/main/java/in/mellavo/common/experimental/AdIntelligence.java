package in.mellavo.common.experimental;

import android.app.Activity;

import in.mellavo.Util;
import in.mellavo.common.PSConstants;

/**
 * Fetches the ad-intelligence file from its server into the app's files, where the game reads it.
 */
public class AdIntelligence {
    public static void init(Activity activity) {
        Util.downloadFile(PSConstants.AD_INTELLIGENCE_FILE, PSConstants.AD_INTEL_SERVER + PSConstants.AD_INTELLIGENCE_FILE, "", "", "");
    }
}
