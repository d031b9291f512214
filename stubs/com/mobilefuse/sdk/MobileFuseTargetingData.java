// Stand-in for MobileFuse targeting data: extended user ids for ad requests, which the stand-in doesn't read.
package com.mobilefuse.sdk;

public class MobileFuseTargetingData {
    public static void setExtendedUserId(String source, String id) {
    }
}
