/*
 * Holds two tunables for the init delay: nValue (default 2), which is subtracted from the start
 * puzzle, and pspnFlow (default 1). Both are updated from a colon-separated "n:flow" string.
 */
package in.mellavo.admon.src.feature.adsSdkInitDelay;

import android.util.Log;

import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class AdsSdkInitDelayRuntime {
    protected int nValue;
    protected int pspnFlow;

    public AdsSdkInitDelayRuntime() {
       nValue = 2;
       pspnFlow = 1;
    }


    /**
     * Example: "3:0" sets nValue 3 and pspnFlow 0. Input with fewer than two parts, such as "3:",
     * which split reduces to one part, changes nothing.
     */
    public void loadRuntime(String runtime) {

        if (runtime == null || runtime.isEmpty()) {
            return;
        }

        try {
            String[] listOfRuntime = runtime.split(":");

            if (listOfRuntime.length < 2) {
                return;
            }

            // A field rejected by MediationUtil.isStringValid keeps its previous value. If field 1
            // fails to parse after field 0 was set, the new nValue stays.
            if (MediationUtil.isStringValid(listOfRuntime[0])) {
                int nValue = Integer.parseInt(listOfRuntime[0]);
                this.nValue = nValue;
            }

            if (MediationUtil.isStringValid(listOfRuntime[1])) {
                int pspnFlow = Integer.parseInt(listOfRuntime[1]);
                this.pspnFlow = pspnFlow;
            }

            Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: runtime: nValue: " + nValue);
            Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: runtime: pspnFlow: " + pspnFlow);
        }
        catch (Exception e) {
            Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: runtime: exception while parsing runtime " + e.getMessage());

            Analytics.logException(e);
        }
    }
}
