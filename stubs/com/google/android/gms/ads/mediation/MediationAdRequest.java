// Stand-in for Google Mobile Ads' mediation ad request, which a custom event is handed (its members are not used).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
