/*
 * Stand-in for the zenlaren secure-signals SDK's version helper (scrambled G5.o_2 in the decompiled
 * plug-in): parses "major.minor.micro" into Google Mobile Ads' VersionInfo (scrambled G5.n_2).
 */
package com.zenlaren.securesignals.gma;

import com.google.android.gms.ads.VersionInfo;

public final class VersionParser {
    public static VersionInfo parseVersion(String version) {
        String[] parts = version.split("\\.");
        return new VersionInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
}
