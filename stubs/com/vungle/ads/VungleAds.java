// Stand-in for the Vungle SDK's first-party data, which it sends with each ad request.
package com.vungle.ads;

import java.util.HashMap;
import java.util.Map;

public class VungleAds {
    public static final FirstPartyData firstPartyData = new FirstPartyData();

    public static class FirstPartyData {
        private final Map<String, String> customData = new HashMap<>();

        public Map<String, String> getCustomData() {
            return customData;
        }
    }
}
