// Stand-in for Google Mobile Ads' VersionInfo: the version an adapter reports (major, minor, micro), which
// nothing here reads.
package com.google.android.gms.ads;

public class VersionInfo {
    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
    }
}
