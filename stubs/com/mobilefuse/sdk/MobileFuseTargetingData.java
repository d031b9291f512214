// Stand-in for MobileFuse targeting data: extended user ids kept by source for the next ad request.
package com.mobilefuse.sdk;

import java.util.HashMap;
import java.util.Map;

public class MobileFuseTargetingData {
    static final Map<String, String> extendedUserIds = new HashMap<>();

    public static void setExtendedUserId(String source, String id) {
        extendedUserIds.put(source, id);
    }
}
